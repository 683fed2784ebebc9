/*
 * Reply to OTP send; otp_id goes back in VerifyRequest.
 */
package com.fendaria.vendorchat.data

data class SendOtpResponse(
    val otp_id: Long,
    val message: String
)
