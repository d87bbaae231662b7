/*
 * Builds an edit lambda that overwrites CACHE_KEY with the given envelope string.
 */
package com.jason.aismartcount.data.manager

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveCacheEdit(encryptedEnvelope: String): suspend (MutablePreferences) -> Unit = {
    it[RecognitionCacheManager.CACHE_KEY] = encryptedEnvelope
}
