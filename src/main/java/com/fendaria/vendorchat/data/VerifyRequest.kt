/*
 * OTP check body: otp_id from SendOtpResponse plus the entered code.
 */
package com.fendaria.vendorchat.data

import com.google.gson.annotations.SerializedName

data class VerifyRequest(
    val otp_id: Long,
    val code: String,
    @SerializedName("device_name") val deviceName: String? = null
)
