/*
 * After a failed retry, shows the saved fallback result, with its material name and unit, if one
 * exists, then reports the exception's message.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import kotlin.jvm.internal.Ref

private fun showRetryErrorWithFallback(
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    error: Exception,
    fallbackMaterialName: String,
    fallbackMaterialUnit: String,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String?>,
    detailErrorMessage: MutableState<String?>
) {
    val element = decryptedFallback.element
    if (element != null) {
        detailResult.value = element
        detailMaterialName.value = fallbackMaterialName
        detailMaterialUnit.value = fallbackMaterialUnit
    }
    // A fixed failure text covers exceptions that have a null message. The error is set whether or
    // not a fallback was shown.
    detailErrorMessage.value = error.message ?: "再次识别失败"
}
