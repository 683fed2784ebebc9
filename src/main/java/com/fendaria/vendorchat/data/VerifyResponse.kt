/*
 * Login result: the API token and the signed-in worker's details.
 */
package com.fendaria.vendorchat.data

data class VerifyResponse(
    val token: String,
    val worker: WorkerDto
)
