/*
 * Clears the share-preparing flag by setting the shared state false.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun resetPreparingShare(isPreparingShare: MutableState<Boolean>) {
    isPreparingShare.value = false
}
