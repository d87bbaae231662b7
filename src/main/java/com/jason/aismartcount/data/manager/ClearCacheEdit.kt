/*
 * Unconditional edit that drops CACHE_KEY, with the same body as clearCacheAndDeleteKeyEdit.
 */
package com.jason.aismartcount.data.manager

import androidx.datastore.preferences.core.MutablePreferences

internal val clearCacheEdit: suspend (MutablePreferences) -> Unit = {
    it.remove(RecognitionCacheManager.CACHE_KEY)
}
