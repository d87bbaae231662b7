/*
 * Persists manual count history as one JSON string in a Preferences DataStore, and keeps JPEG
 * source images in a private files directory. Every read decodes the JSON, sets each record's
 * totalCount to its dots count, and sorts by updatedAt, newest first. Every write holds one shared
 * mutex, so read-modify-write edits cannot interleave. Removing a record deletes its image only if
 * the file sits directly in this store's image directory. Clearing drops the key and deletes every
 * plain file in that directory.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import android.graphics.Bitmap
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.net.URI

class ManualCountStore(context: Context) {

    private val appContext = context.applicationContext
    private val dataStore = appContext.manualCountDataStore
    private val gson = Gson()
    private val imageDirectory = File(appContext.filesDir, "manual_count_images")

    /**
     * Emits a freshly decoded and sorted list each time the stored preferences change; a missing,
     * blank or unparsable value yields an empty list.
     */
    val records: Flow<List<ManualCountHistoryRecord>> = dataStore.data.map { preferences ->
        decode(preferences[RECORDS_KEY]).sortedByDescending { it.updatedAt }
    }

    suspend fun getRecords(): List<ManualCountHistoryRecord> {
        return decode(dataStore.data.first()[RECORDS_KEY]).sortedByDescending { it.updatedAt }
    }

    suspend fun recordCount(): Int = getRecords().size

    /**
     * Any stored record with the same id is dropped before the new one is added, so upserting the
     * same id twice keeps one copy. Returns the preferences as they stand after the edit.
     */
    suspend fun upsert(record: ManualCountHistoryRecord): Preferences {
        return writeMutex.withLock {
            dataStore.edit { preferences ->
                val records = decode(preferences[RECORDS_KEY])
                    .filterNot { it.id == record.id }
                    .plus(record)
                    .sortedByDescending { it.updatedAt }
                preferences[RECORDS_KEY] = gson.toJson(records)
            }
        }
    }

    suspend fun remove(id: String) {
        writeMutex.withLock {
            var removedImageUri: String? = null
            dataStore.edit { preferences ->
                val records = decode(preferences[RECORDS_KEY])
                // Captured inside the edit but deleted only after the edit returns, so an edit
                // that throws leaves the image file in place.
                removedImageUri = records.firstOrNull { it.id == id }?.imageUri
                preferences[RECORDS_KEY] = gson.toJson(records.filterNot { it.id == id })
            }
            removedImageUri?.let(::deleteOwnedImage)
        }
    }

    suspend fun clear() {
        writeMutex.withLock {
            dataStore.edit { it.remove(RECORDS_KEY) }
            imageDirectory.listFiles()?.forEach { file ->
                if (file.isFile) file.delete()
            }
        }
    }

    fun saveSourceImage(recordId: String, bitmap: Bitmap): String {
        if (!imageDirectory.exists()) imageDirectory.mkdirs()
        val target = File(imageDirectory, "$recordId.jpg")
        val temp = File(imageDirectory, "$recordId.tmp")
        // Write to a temporary file first, then move it over the target.
        FileOutputStream(temp).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) { "手动点数原图保存失败" }
        }
        // File.renameTo behaves differently across platforms when the destination exists, so the
        // old file is removed first.
        if (target.exists()) target.delete()
        check(temp.renameTo(target)) { "手动点数原图写入失败" }
        // Returns a file: URI string, which imageFile turns back into a File.
        return target.toURI().toString()
    }

    fun imageFile(imageUri: String): File? {
        // Strings starting with file: are parsed as URIs, and a malformed one gives null; any
        // other string is treated as a plain path.
        val file = if (imageUri.startsWith("file:")) {
            runCatching { File(URI(imageUri)) }.getOrNull()
        } else {
            File(imageUri)
        }
        return file?.takeIf { it.exists() && it.isFile }
    }

    private fun deleteOwnedImage(imageUri: String) {
        val file = imageFile(imageUri) ?: return
        // Canonical paths are compared, so a path using .. or a link that resolves outside the
        // image directory is left alone.
        if (file.parentFile?.canonicalPath == imageDirectory.canonicalPath) {
            file.delete()
        }
    }

    private fun decode(raw: String?): List<ManualCountHistoryRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            // For example, a record stored with totalCount 5 but 3 dots comes back with totalCount
            // 3. Any parse failure yields an empty list instead of throwing.
            gson.fromJson<List<ManualCountHistoryRecord>>(raw, recordsType).orEmpty()
                .map { record ->
                    if (record.totalCount == record.dots.size) record
                    else record.copy(totalCount = record.dots.size)
                }
        }.getOrDefault(emptyList())
    }

    private companion object {
        private val Context.manualCountDataStore by preferencesDataStore(name = "manual_count_history")
        private val RECORDS_KEY = stringPreferencesKey("records_json")
        private val recordsType = object : TypeToken<List<ManualCountHistoryRecord>>() {}.type
        /**
         * Lives in the companion object, so every instance of this store in the process shares one
         * lock, just as they share one DataStore.
         */
        private val writeMutex = Mutex()
    }
}
