/*
 * Retrofit declaration of the vendor app's HTTP endpoints: OTP login and logout, group list, read
 * and leave, paged message fetch, multipart send, edit and delete, and push token registration.
 * Each method returns an unstarted Call that the caller must execute or enqueue. Group and message
 * ids go into the URL path.
 */
package com.fendaria.vendorchat.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface VendorApi {

    @POST("api/vendor-app/otp/send")
    fun sendOtp(@Body body: SendOtpRequest): Call<SendOtpResponse>

    @POST("api/vendor-app/otp/verify")
    fun verifyOtp(@Body body: VerifyRequest): Call<VerifyResponse>

    @POST("api/vendor-app/logout")
    fun logout(): Call<Void>

    @GET("api/vendor-app/groups")
    fun groups(): Call<GroupsResponse>

    @POST("api/vendor-app/groups/{id}/read")
    fun markRead(@Path("id") groupId: Long): Call<Void>

    @POST("api/vendor-app/groups/{id}/leave")
    fun leaveGroup(@Path("id") groupId: Long): Call<Void>

    /**
     * A null before or limit is left out of the query string, so a call can pass neither.
     */
    @GET("api/vendor-app/groups/{id}/messages")
    fun messages(
        @Path("id") groupId: Long,
        @Query("before") before: Long? = null,
        @Query("limit") limit: Int? = null
    ): Call<MessagesResponse>

    /**
     * Retrofit leaves out each null part, so one method sends text, photo, audio or a mix of them.
     */
    @Multipart
    @POST("api/vendor-app/groups/{id}/messages")
    fun sendMessage(
        @Path("id") groupId: Long,
        @Part("body") body: RequestBody? = null,
        @Part photo: MultipartBody.Part? = null,
        @Part audio: MultipartBody.Part? = null,
        @Part("audio_duration") audioDuration: RequestBody? = null
    ): Call<MessageResponse>

    @PATCH("api/vendor-app/messages/{id}")
    fun editMessage(
        @Path("id") messageId: Long,
        @Body body: EditRequest
    ): Call<MessageResponse>

    @DELETE("api/vendor-app/messages/{id}")
    fun deleteMessage(@Path("id") messageId: Long): Call<Void>

    @POST("api/vendor-app/push-token")
    fun registerPush(@Body body: PushTokenRequest): Call<Void>

    @HTTP(method = "DELETE", path = "api/vendor-app/push-token", hasBody = true)
    fun removePush(@Body body: PushTokenRequest): Call<Void>
}
