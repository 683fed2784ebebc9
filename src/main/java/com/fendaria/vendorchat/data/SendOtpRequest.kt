/*
 * Request body holding the phone number that OTP send posts.
 */
package com.fendaria.vendorchat.data

data class SendOtpRequest(val phone: String)
