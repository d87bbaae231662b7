/*
 * Wraps the update payload with a status code and message; data may be null.
 */
package com.jason.aismartcount.data.model

data class AppUpdateResponse(
    val code: Int,
    val message: String,
    val data: AppUpdateData?
)
