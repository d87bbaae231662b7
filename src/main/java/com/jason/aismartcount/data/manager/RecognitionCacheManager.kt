/*
 * Keeps per-countConvertId recognition state (API result, image URL, mask paths, region box,
 * manually edited dots and display style) as one map that is serialized with Gson, encrypted by
 * RecognitionCacheCrypto and stored under a single DataStore preferences key. Every write reads
 * the whole map, changes one entry and writes the whole map back while holding a mutex shared by
 * all instances. Reads call getCache without that lock and decrypt the full map each time. If the
 * stored value cannot be decrypted or parsed, getCache deletes it and returns an empty map.
 * resolveAndCanonicalizeHistoryCache finds entries saved under other keys and moves them to the
 * canonical key.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.security.RecognitionCacheCrypto
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecognitionCacheManager(private val context: Context) {
    
    companion object {
        /**
         * The delegate is declared in the companion, so every instance shares one DataStore for
         * the "recognition_cache" file instead of opening it again.
         */
        private val Context.cacheDataStore: DataStore<Preferences> by preferencesDataStore(name = "recognition_cache")
        /**
         * The whole encrypted map lives under this one key, so any write replaces every entry at
         * once.
         */
        internal val CACHE_KEY = stringPreferencesKey("recognition_results")
        
        // 缓存读改写的并发控制
        private val cacheMutex = Mutex()
    }
    
    /**
     * lazy defers resolving the DataStore until the first read or write.
     */
    private val dataStore by lazy { context.cacheDataStore }
    private val gson = Gson()
    private val cacheCrypto = RecognitionCacheCrypto(gson)
    
    /**
     * 保存识别结果
     * 在锁内对同一 countConvertId 的缓存项整体读改写
     * ⚠️ 注意：不覆盖已保存的 displayStyle 和 editedDots
     */
    suspend fun saveRecognitionResult(
        countConvertId: String,
        result: APIRecognitionResult,
        imageUrl: String?,
        maskPaths: List<MaskPath> = emptyList(),
        regionBox: RegionBox? = null
    ) {
        // This merges with any existing entry. The timestamp from the first save is kept, and
        // displayStyle and editedDots are carried over. An empty maskPaths keeps the old paths,
        // but regionBox is always replaced, so passing null clears it. For example, an existing
        // entry with 3 paths plus a call with no paths still leaves 3 paths.
        cacheMutex.withLock {
            val currentCache = getCache().toMutableMap()
            val existingItem = currentCache[countConvertId]
            
            // 同步保存到缓存项
            currentCache[countConvertId] = RecognitionCacheItem(
                result = result,
                imageUrl = imageUrl,
                timestamp = existingItem?.timestamp ?: System.currentTimeMillis(),
                displayStyle = existingItem?.displayStyle,
                maskPaths = maskPaths.ifEmpty { existingItem?.maskPaths ?: emptyList() },
                regionBox = regionBox,
                // 沿用已有的手动编辑点位
                editedDots = existingItem?.editedDots,
            )
            saveCache(currentCache)
        }
    }
    
    /**
     * 保存完整的编辑状态
     */
    suspend fun saveCompleteEdit(
        countConvertId: String,
        result: APIRecognitionResult,
        editedDots: List<Dot>?,
        imageUrl: String?,
        maskPaths: List<MaskPath>,
        regionBox: RegionBox?,
        displayStyle: DisplayStyle?
    ) {
        cacheMutex.withLock {
            val currentCache = getCache().toMutableMap()
            val existingItem = currentCache[countConvertId]
            
            // Unlike saveRecognitionResult, every field is replaced, so null editedDots or
            // displayStyle clears them. Only imageUrl falls back to the stored value, and
            // result.countConvertId is rewritten to match the key.
            currentCache[countConvertId] = RecognitionCacheItem(
                result = result.copy(countConvertId = countConvertId),
                imageUrl = imageUrl ?: existingItem?.imageUrl,
                timestamp = existingItem?.timestamp ?: System.currentTimeMillis(),
                maskPaths = maskPaths,
                editedDots = editedDots,
                regionBox = regionBox,
                displayStyle = displayStyle,
            )
            
            saveCache(currentCache)
        }
    }

    
    /**
     * 更新蒙版路径（加锁）
     */
    suspend fun updateMaskPaths(countConvertId: String, maskPaths: List<MaskPath>) {
        cacheMutex.withLock {
            val cache = getCache().toMutableMap()
            val existingItem = cache[countConvertId]
            
            // Only maskPaths changes, and all other fields stay as stored.
            if (existingItem != null) {
                val updatedItem = existingItem.copy(
                    maskPaths = maskPaths
                    // editedDots 处理说明：
                    // updateMaskPaths 只负责更新遮罩层，不负责处理车辆点位数据
                    // editedDots 的保存应该由 saveEditedDots 方法单独处理
                    // 这样可以避免在绘制新路径时误覆盖已有的编辑点位
                )
                cache[countConvertId] = updatedItem
                saveCache(cache)
                Log.d("RecognitionCacheManager", "[updateMaskPaths] 更新成功，countConvertId=$countConvertId, paths=${maskPaths.size}")
            } else {
                // 缓存项不存在时，创建新条目保存 maskPaths
                val tempItem = RecognitionCacheItem(
                    result = APIRecognitionResult(
                        totalCount = 0,
                        materialType = "",
                        dots = emptyList(),
                        timestamp = System.currentTimeMillis().toString(),
                        countConvertId = countConvertId,
                    ),
                    imageUrl = null,
                    timestamp = System.currentTimeMillis(),
                    maskPaths = maskPaths,
                    editedDots = null,
                )
                cache[countConvertId] = tempItem
                saveCache(cache)
                Log.d("RecognitionCacheManager", "[updateMaskPaths] 创建新缓存项，countConvertId=$countConvertId, paths=${maskPaths.size}")
            }
        }
    }
    
    /**
     * 保存手动编辑的点位
     */
    suspend fun saveEditedDots(countConvertId: String, editedDots: List<Dot>) {
        cacheMutex.withLock {
            val cache = getCache().toMutableMap()
            val existingItem = cache[countConvertId]
            
            // The return exits saveEditedDots from inside the inline withLock, which still
            // releases the lock. The dots are dropped when no entry exists, whereas
            // updateMaskPaths creates one.
            if (existingItem == null) {
                Log.w("RecognitionCacheManager", "[saveEditedDots] 缓存项不存在，countConvertId=$countConvertId")
                return
            }
            
            val updatedItem = existingItem.copy(
                editedDots = editedDots
            )
            
            cache[countConvertId] = updatedItem
            saveCache(cache)
            Log.d("RecognitionCacheManager", "[saveEditedDots] 保存成功，countConvertId=$countConvertId, dots=${editedDots.size}")
        }
    }
    
    /**
     * 获取蒙版路径
     */
    suspend fun getMaskPaths(countConvertId: String): List<MaskPath> {
        // These getters read an unlocked snapshot, so a write in progress may or may not be
        // visible.
        return getCache()[countConvertId]?.maskPaths ?: emptyList()
    }
    
    /**
     * 获取识别结果
     */
    suspend fun getRecognitionResult(countConvertId: String): APIRecognitionResult? {
        return getCache()[countConvertId]?.result
    }
    
    /**
     * 获取手动编辑的点位
     */
    suspend fun getEditedDots(countConvertId: String): List<Dot>? {
        return getCache()[countConvertId]?.editedDots
    }
    
    /**
     * 获取最终确定的点位列表
     * 优先级：editedDots > result.dots
     */
    suspend fun getFinalDots(countConvertId: String): List<Dot>? {
        val cacheItem = getCache()[countConvertId] ?: return null
        
        // editedDots wins even when it is an empty list. If a user deletes every dot, this returns
        // an empty list instead of falling back to result.dots.
        return cacheItem.editedDots ?:
               cacheItem.result?.dots
    }
    
    /**
     * 获取遮罩框
     */
    suspend fun getRegionBox(countConvertId: String): RegionBox? {
        return getCache()[countConvertId]?.regionBox
    }

    suspend fun getDisplayStyle(countConvertId: String): DisplayStyle? {
        return getCache()[countConvertId]?.displayStyle
    }

    /**
     * 更新显示样式（加锁）；仅在已有该 countConvertId 的缓存项时写入。
     */
    suspend fun updateDisplayStyle(countConvertId: String, displayStyle: DisplayStyle?) {
        cacheMutex.withLock {
            val currentCache = getCache().toMutableMap()
            val existingItem = currentCache[countConvertId]
            
            // This does nothing when the id has no entry.
            if (existingItem != null) {
                val updatedItem = existingItem.copy(displayStyle = displayStyle)
                currentCache[countConvertId] = updatedItem
                saveCache(currentCache)
            }
        }
    }
    
    /**
     * 更新遮罩框（加锁）
     */
    suspend fun updateRegionBox(countConvertId: String, regionBox: RegionBox?) {
        cacheMutex.withLock {
            val currentCache = getCache().toMutableMap()
            val existingItem = currentCache[countConvertId]
            
            if (existingItem != null) {
                val updatedItem = existingItem.copy(regionBox = regionBox)
                currentCache[countConvertId] = updatedItem
                saveCache(currentCache)
            }
        }
    }
    
    /**
     * 获取所有缓存
     */
    suspend fun getAllCache(): Map<String, RecognitionCacheItem> {
        // Each call returns a newly decrypted snapshot. Changing it does not affect stored data.
        return getCache()
    }
    
    /**
     * 按 canonicalId 读取缓存；若不存在，依次按 alternateCountConvertId、imageUrl、result.countConvertId
     * 查找条目，并将其迁移到 canonicalId 键下后返回。
     */
    suspend fun resolveAndCanonicalizeHistoryCache(
        canonicalId: String,
        alternateCountConvertId: String?,
        imageUrl: String?,
    ): RecognitionCacheItem? {
        // This is an unlocked read. An entry already under canonicalId is returned as is, without
        // migration.
        val cache = getCache()
        cache[canonicalId]?.let { return it }

        // A blank alternate id, or one equal to canonicalId, is ignored.
        val alt = alternateCountConvertId?.takeIf { it.isNotBlank() && it != canonicalId }
        alt?.let { k ->
            val item = cache[k]
            if (item != null) {
                migrateCacheEntryToCanonicalKey(k, canonicalId, item)
                // The map is read again because the migration may skip the move if canonicalId was
                // filled in meanwhile. In that case the entry already there is returned.
                return getCache()[canonicalId]
            }
        }

        val byImage: Map.Entry<String, RecognitionCacheItem>? =
            if (!imageUrl.isNullOrBlank()) {
                // The first entry in the map's iteration order with the same imageUrl is used.
                cache.entries.firstOrNull { it.value.imageUrl == imageUrl }
            } else {
                null
            }
        // Matching on result.countConvertId is tried only when no entry matched by image URL.
        val candidate = byImage ?: cache.entries.firstOrNull { e ->
            e.value.result.countConvertId
                ?.takeIf { it.isNotBlank() } == canonicalId
        }
        if (candidate != null) {
            if (candidate.key != canonicalId) {
                migrateCacheEntryToCanonicalKey(candidate.key, canonicalId, candidate.value)
            }
            return getCache()[canonicalId]
        }
        // No entry matched any of the four lookups.
        return null
    }

    private suspend fun migrateCacheEntryToCanonicalKey(
        fromKey: String,
        canonicalId: String,
        item: RecognitionCacheItem,
    ) {
        cacheMutex.withLock {
            // This return leaves the whole function. withLock still releases the lock.
            if (fromKey == canonicalId) return
            val cache = getCache().toMutableMap()
            // An existing canonical entry is never overwritten, so the source entry stays under
            // its old key.
            if (!cache.containsKey(canonicalId)) {
                // The entry as stored now, so an edit saved after the unlocked snapshot is kept.
                val current = cache.remove(fromKey) ?: item
                // Setting result.countConvertId to the new key lets later lookups by result id
                // match the new key.
                cache[canonicalId] = current.copy(
                    result = current.result.copy(countConvertId = canonicalId),
                )
                saveCache(cache)
            } else {
                Log.w(
                    "RecognitionCacheManager",
                    "migrateCacheEntryToCanonicalKey: 目标键已存在，跳过 from=$fromKey to=$canonicalId",
                )
            }
        }
    }

    private suspend fun getCache(): Map<String, RecognitionCacheItem> {
        // first() takes one snapshot of the preferences, not a continuing stream.
        val prefs = dataStore.data.first()
        val storedData = prefs[CACHE_KEY] ?: return emptyMap()
        // Any failure in decryption, UTF-8 decoding or Gson parsing lands in the catch below. Gson
        // returning null for empty JSON becomes an empty map.
        return try {
            val decrypted = cacheCrypto.decrypt(storedData)
            val json = String(decrypted, Charsets.UTF_8)
            val type = object : TypeToken<Map<String, RecognitionCacheItem>>() {}.type
            gson.fromJson<Map<String, RecognitionCacheItem>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            // 解密或解析失败时，若存储值未变则将其清除
            dataStore.edit { prefs ->
                if (prefs[CACHE_KEY] == storedData) {
                    prefs.remove(CACHE_KEY)
                }
            }
            // 不向上抛出异常，返回空缓存
            emptyMap()
        }
    }

    /** 写入前做加解密自检，写入后回读并与预期密文比对。 */
    private suspend fun saveCache(cache: Map<String, RecognitionCacheItem>) {
        // This is only called inside cacheMutex. A failed check throws IllegalStateException to
        // the writing caller, and withLock still unlocks.
        val json   = gson.toJson(cache)
        val plain  = json.toByteArray(Charsets.UTF_8)
        val stored = cacheCrypto.encrypt(plain)
        val selfCheckPlain = cacheCrypto.decrypt(stored)
        // MessageDigest.isEqual compares the bytes. If it fails, nothing has been written yet.
        check(MessageDigest.isEqual(plain, selfCheckPlain)) { "识别缓存加密自检失败" }
        dataStore.edit { prefs ->
            prefs[CACHE_KEY] = stored
        }
        // This read-back runs after the edit has already been committed. A mismatch throws, but
        // the new value stays stored.
        val verifyPrefs = dataStore.data.first()
        check(verifyPrefs[CACHE_KEY] == stored) { "识别缓存落盘校验失败" }
    }
    
    /**
     * 清除缓存
     */
    suspend fun clearCache() {
        cacheMutex.withLock {
            // Only the data is removed. The crypto key stays, so later saves reuse it.
            dataStore.edit { prefs ->
                prefs.remove(CACHE_KEY)
            }
        }
    }

    /**
     * 清除缓存和密钥
     */
    suspend fun clearCacheAndDeleteKey() {
        cacheMutex.withLock {
            dataStore.edit { prefs ->
                prefs.remove(CACHE_KEY)
            }
            // The key is deleted after the ciphertext, under the same lock, so no save can slip in
            // between.
            cacheCrypto.deleteKey()
        }
    }

}
