/*
 * Edit lambda removing the CACHE_KEY entry from a MutablePreferences, whatever its value.
 */
package com.jason.aismartcount.data.manager

import androidx.datastore.preferences.core.MutablePreferences

internal val clearCacheAndDeleteKeyEdit: suspend (MutablePreferences) -> Unit = {
    it.remove(RecognitionCacheManager.CACHE_KEY)
}
