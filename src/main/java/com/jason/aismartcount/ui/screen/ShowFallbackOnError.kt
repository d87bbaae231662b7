/*
 * Applies a failed re-recognition to caller-owned MutableState holders, reading the fallback
 * result from a Ref.ObjectRef whose element may be null.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import kotlin.jvm.internal.Ref

// On failure, show the decrypted fallback result if there is one, and report the error.
internal fun showFallbackOnError(
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    error: Exception,
    fallbackMaterialName: String,
    fallbackMaterialUnit: String,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>,
    detailErrorMessage: MutableState<String>
) {
    // A null element leaves the shown result, name and unit as they were; only the error message
    // changes.
    decryptedFallback.element?.let {
        detailResult.value = it
        detailMaterialName.value = fallbackMaterialName
        detailMaterialUnit.value = fallbackMaterialUnit
    }
    // An exception with no message gets a fixed default text instead.
    detailErrorMessage.value = error.message ?: "再次识别失败"
}
