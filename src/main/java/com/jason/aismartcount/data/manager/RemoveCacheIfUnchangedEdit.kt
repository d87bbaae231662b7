package com.jason.aismartcount.data.manager

import androidx.datastore.preferences.core.MutablePreferences

// Removes the stored envelope only if it is still the one that was read
internal fun removeCacheIfUnchangedEdit(encryptedEnvelope: String): suspend (MutablePreferences) -> Unit = { preferences ->
    if (preferences[RecognitionCacheManager.CACHE_KEY] == encryptedEnvelope) {
        // Compare-and-remove, so an envelope saved after the read is kept.
        preferences.remove(RecognitionCacheManager.CACHE_KEY)
    }
}
