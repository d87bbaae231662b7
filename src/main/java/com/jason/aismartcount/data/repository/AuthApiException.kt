/*
 * IOException that also carries an optional server error code and HTTP status.
 */
package com.jason.aismartcount.data.repository

import java.io.IOException

class AuthApiException(
    val code: String?,
    val httpStatus: Int?,
    message: String
) : IOException(message)
