/*
 * Worker profile in the verify reply; Gson maps the snake_case keys onto the camelCase fields.
 */
package com.fendaria.vendorchat.data

import com.google.gson.annotations.SerializedName

data class WorkerDto(
    val id: Long,
    @SerializedName("registration_id") val registrationId: String?,
    val name: String?,
    @SerializedName("phone_number") val phone: String?
)
