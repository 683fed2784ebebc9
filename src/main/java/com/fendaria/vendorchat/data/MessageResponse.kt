/*
 * Wraps one MessageDto, which Gson reads from the message key.
 */
package com.fendaria.vendorchat.data

data class MessageResponse(val message: MessageDto)
