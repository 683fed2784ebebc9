package com.fendaria.vendorchat.data

import android.content.Context
import com.fendaria.vendorchat.BuildConfig
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Bootstraps the singletons: OkHttp (with auth interceptor), Retrofit, and TokenStore.
 * Call [init] from [VendorChatApp.onCreate] before any other access.
 */
object ApiClient {
    lateinit var tokenStore: TokenStore
        private set

    private val gson = Gson()

    val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    val api: VendorApi by lazy {
        Retrofit.Builder()
            // The trailing slash is required by Retrofit. The system property points the app at
            // another backend, such as the stub backend of the README.
            .baseUrl(System.getProperty("vendorchat.baseUrl") ?: BuildConfig.BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(VendorApi::class.java)
    }

    fun init(context: Context) {
        // Repeat calls keep the first TokenStore.
        if (::tokenStore.isInitialized) return
        // The application context keeps the singleton from holding on to an Activity.
        tokenStore = TokenStore(context.applicationContext)
    }

    /**
     * Reads the token on each request, so a new token applies to the next call without rebuilding
     * the client.
     */
    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val builder = original.newBuilder()
            // The header is added only when a token is stored, and header() replaces any
            // Authorization value already on the request.
            tokenStore.apiToken?.let { builder.header("Authorization", "Bearer $it") }
            builder.header("Accept", "application/json")
            return chain.proceed(builder.build())
        }
    }

    /** Pulls a `message` field out of the API's error JSON, if present. */
    fun errorBodyMessage(raw: String?): String? =
        if (raw.isNullOrBlank()) null
        else try {
            // JSON that is malformed or shaped differently throws, and the catch turns that into
            // null.
            gson.fromJson(raw, ErrorBody::class.java)?.message
        } catch (e: Exception) {
            null
        }
}
