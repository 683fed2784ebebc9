/*
 * One group entry from the groups list, with snake_case JSON keys mapped through SerializedName.
 */
package com.fendaria.vendorchat.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields reflectively, so a missing name can still arrive null.
 */
data class GroupDto(
    val id: Long,
    val name: String,
    val description: String?,
    val initials: String?,
    @SerializedName("has_photo") val hasPhoto: Boolean,
    @SerializedName("allow_member_posting") val allowMemberPosting: Boolean,
    val unread: Int,
    val preview: String?,
    @SerializedName("last_message_at") val lastMessageAt: String?,
    @SerializedName("joined_at") val joinedAt: String?,
)
