/*
 * Message sender: a type string with optional id and name.
 */
package com.fendaria.vendorchat.data

data class SenderDto(
    val type: String,
    val id: Long?,
    val name: String?
)
