/*
 * When a timeout occurs, copies a saved fallback recognition result, with its material name and
 * unit, into the detail state if one exists. The error message then tells the user either that a
 * result is being shown or that they should retry.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import kotlin.jvm.internal.Ref

private fun showPartialResultOnTimeout(
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    fallbackMaterialName: String,
    fallbackMaterialUnit: String,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String?>,
    detailErrorMessage: MutableState<String?>
) {
    val element = decryptedFallback.element
    // With no fallback, the earlier detail result, name and unit stay unchanged.
    if (element != null) {
        detailResult.value = element
        detailMaterialName.value = fallbackMaterialName
        detailMaterialUnit.value = fallbackMaterialUnit
    }
    detailErrorMessage.value =
        if (decryptedFallback.element != null) "识别结果已返回，部分处理超时，已显示识别结果" else "再次识别超时，请重试"
}
