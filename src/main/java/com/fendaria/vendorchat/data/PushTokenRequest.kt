/*
 * Request body carrying a push token; platform defaults to android.
 */
package com.fendaria.vendorchat.data

data class PushTokenRequest(
    val token: String,
    val platform: String = "android"
)
