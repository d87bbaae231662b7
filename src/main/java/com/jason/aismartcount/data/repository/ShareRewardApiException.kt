/*
 * Error raised for failed share-reward calls, carrying a status code and optional error code.
 */
package com.jason.aismartcount.data.repository

class ShareRewardApiException(
    val apiCode: Int,
    override val message: String,
    val errorCode: String? = null,
) : Exception(message)
