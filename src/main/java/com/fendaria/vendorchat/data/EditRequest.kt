/*
 * Single-field payload; Gson writes its text under the key body.
 */
package com.fendaria.vendorchat.data

data class EditRequest(val body: String)
