/*
 * Wraps the group list, which Gson reads from the groups key.
 */
package com.fendaria.vendorchat.data

data class GroupsResponse(val groups: List<GroupDto>)
