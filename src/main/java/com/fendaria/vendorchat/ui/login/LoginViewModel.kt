/*
 * Holds the Compose-observable state for a two-step phone login, where sendOtp and verify each
 * post one request through ApiClient.api. sendOtp sends the trimmed number; on success it stores
 * otpId, moves step from "phone" to "code" and shows the server message. verify then sends that
 * id, the 6-digit code and Build.MODEL; on success it saves the session before calling onSuccess.
 * Both calls set loading while the request runs and put server or network messages into error, and
 * changeNumber returns to the phone step.
 */
package com.fendaria.vendorchat.ui.login

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.SendOtpRequest
import com.fendaria.vendorchat.data.SendOtpResponse
import com.fendaria.vendorchat.data.VerifyRequest
import com.fendaria.vendorchat.data.VerifyResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel : ViewModel() {
    var phone by mutableStateOf("")
    var code by mutableStateOf("")
    /**
     * Holds "phone" or "code"; inside this class only a successful send and changeNumber change
     * it.
     */
    var step by mutableStateOf("phone")
    /**
     * Filled from the send response; verify returns silently with no error while it is null, so a
     * send must succeed first.
     */
    var otpId by mutableStateOf<Long?>(null)
    var status by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)

    fun sendOtp() {
        if (phone.trim().isEmpty()) {
            error = "Enter your phone number."
            return
        }

        loading = true
        error = null
        ApiClient.api.sendOtp(SendOtpRequest(phone.trim())).enqueue(object : Callback<SendOtpResponse> {
            override fun onResponse(call: Call<SendOtpResponse>, response: Response<SendOtpResponse>) {
                loading = false
                if (response.isSuccessful && response.body() != null) {
                    otpId = response.body()?.otp_id
                    step = "code"
                    status = response.body()?.message
                    // Clearing the code means a resend starts with an empty field rather than a
                    // stale entry.
                    code = ""
                } else {
                    // Uses the message that errorBodyMessage reads from the error body, and the
                    // fixed text only when that returns null.
                    error = ApiClient.errorBodyMessage(response.errorBody()?.string()) ?: "We could not send the code right now."
                }
            }

            override fun onFailure(call: Call<SendOtpResponse>, t: Throwable) {
                loading = false
                error = "Network error. Please check your connection."
            }
        })
    }

    fun verify(onSuccess: () -> Unit) {
        val id = otpId ?: return
        // Only the trimmed length is checked: "12345 " trims to five characters and is rejected,
        // while six non-digit characters are still sent.
        if (code.trim().length != 6) {
            error = "Enter the 6-digit code."
            return
        }

        loading = true
        error = null
        ApiClient.api.verifyOtp(VerifyRequest(id, code.trim(), Build.MODEL)).enqueue(object : Callback<VerifyResponse> {
            override fun onResponse(call: Call<VerifyResponse>, response: Response<VerifyResponse>) {
                loading = false
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The session is stored before onSuccess runs, so whatever onSuccess opens can
                    // already read the token and worker details.
                    ApiClient.tokenStore.saveSession(body.token, body.worker.id, body.worker.name, body.worker.registrationId)
                    onSuccess()
                } else {
                    error = ApiClient.errorBodyMessage(response.errorBody()?.string()) ?: "The code was not accepted."
                }
            }

            override fun onFailure(call: Call<VerifyResponse>, t: Throwable) {
                loading = false
                error = "Network error. Please check your connection."
            }
        })
    }

    fun changeNumber() {
        // The phone field is kept, so the user edits the previous number instead of retyping it.
        step = "phone"
        otpId = null
        code = ""
        status = null
        error = null
    }
}
