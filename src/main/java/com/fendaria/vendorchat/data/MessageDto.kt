/*
 * Holds one message's text, HTML, image, audio and sender fields; snake_case keys map through
 * SerializedName, and timestamps stay unparsed strings.
 */
package com.fendaria.vendorchat.data

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: Long,
    val body: String?,
    val html: String?,
    val image: String?,
    val audio: String?,
    @SerializedName("audio_duration") val audioDuration: Int?,
    val deleted: Boolean,
    @SerializedName("edited_at") val editedAt: String?,
    val sender: SenderDto,
    val mine: Boolean,
    @SerializedName("created_at") val createdAt: String,
)
