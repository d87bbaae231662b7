/*
 * Pairs raw captcha image bytes with the id naming that captcha.
 */
package com.jason.aismartcount.data.model

data class CaptchaResponse(
    val imageData: ByteArray,
    val captchaId: String
)
