/*
 * Follows the same path as the error handler, but chooses the message by whether a fallback result
 * was available.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import kotlin.jvm.internal.Ref

// On timeout, show the decrypted fallback result if there is one, and report the timeout.
internal fun showFallbackOnTimeout(
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    fallbackMaterialName: String,
    fallbackMaterialUnit: String,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>,
    detailErrorMessage: MutableState<String>
) {
    // A null element leaves result, name and unit unchanged.
    decryptedFallback.element?.let {
        detailResult.value = it
        detailMaterialName.value = fallbackMaterialName
        detailMaterialUnit.value = fallbackMaterialUnit
    }
    // The element is checked again here, choosing between two fixed messages: one for when a
    // fallback result is shown, and one for when nothing was available.
    detailErrorMessage.value = if (decryptedFallback.element != null) "识别结果已返回，部分处理超时，已显示识别结果" else "再次识别超时，请重试"
}
