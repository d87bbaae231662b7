/*
 * Error body whose detail and message are both optional and default to null.
 */
package com.jason.aismartcount.data.model

data class RecognitionLimitErrorBody(
    val detail: RecognitionLimitErrorDetail? = null,
    val message: String? = null
)
