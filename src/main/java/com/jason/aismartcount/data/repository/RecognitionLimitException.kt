package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.model.SharePrompt

/**
 * The server's daily recognition limit (HTTP 402): its message, and the share prompt that may
 * unlock more recognitions.
 */
class RecognitionLimitException(
    override val message: String,
    val sharePrompt: SharePrompt? = null
) : Exception(message) {
    val displayMessage: String get() = message
}
