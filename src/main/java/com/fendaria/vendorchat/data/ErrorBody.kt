/*
 * Target type for errorBodyMessage, whose message stays null when absent.
 */
package com.fendaria.vendorchat.data

data class ErrorBody(val message: String?)
