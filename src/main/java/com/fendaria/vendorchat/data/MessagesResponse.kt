/*
 * Gson-mapped page of group messages, with the can_post and has_more flags.
 */
package com.fendaria.vendorchat.data

import com.google.gson.annotations.SerializedName

data class MessagesResponse(
    val messages: List<MessageDto>,
    @SerializedName("can_post") val canPost: Boolean,
    @SerializedName("has_more") val hasMore: Boolean
)
