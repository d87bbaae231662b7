/*
 * Keeps material-search state in one private SharedPreferences file: a cached top-5 hot-search
 * list with its save time, and a newest-first search history capped at 10 entries, both stored as
 * Gson JSON. refreshHot serves the cache while it is non-empty and fresh, otherwise calls the API
 * and rewrites the list and timestamp together, falling back to the cache on any failure.
 * reportEvent posts search events through a separate API instance and uses a mutex-guarded key set
 * so each event is sent at most once per repository instance unless the send fails.
 * MaterialSearchEngine.normalize decides what counts as a duplicate throughout.
 */
package com.jason.aismartcount.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MaterialSearchEventRequest
import com.jason.aismartcount.data.model.MaterialSearchHistoryEntry
import com.jason.aismartcount.data.model.MaterialSearchHotItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 材料分类：搜索历史与热门搜索。
 *
 * 热门：limit=5，以 JSON 字符串缓存。
 * 埋点：需登录，失败静默。
 */
class MaterialSearchRepository(
    context: Context,
    private val api: ApiService = RetrofitClient.apiService,
    /** 无重试的连接，用于埋点上报。 */
    private val eventApi: ApiService = RetrofitClient.materialSearchNoRetryApiService
) {
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val userManager = UserManager(appContext)
    private val deviceIdStore = SearchDeviceIdStore(appContext)

    /** 同一搜索会话内的事件去重；上报失败时移除登记。 */
    private val eventMutex = Mutex()
    /**
     * Keys are removed only when a send fails, so a key that was accepted once blocks the same
     * event for the rest of this instance's life; the set is not persisted.
     */
    private val acceptedEventKeys = mutableSetOf<String>()

    /**
     * A parse error yields an empty list, and so does a null result from Gson. Sorting and taking
     * 5 keeps the output bounded even if the stored list is longer.
     */
    fun cachedHot(): List<MaterialSearchHotItem> = runCatching {
        val type = object : TypeToken<List<MaterialSearchHotItem>>() {}.type
        val list: List<MaterialSearchHotItem> = gson.fromJson(prefs.getString(HOT_JSON, "[]"), type) ?: emptyList()
        list.sortedBy { it.rank }.take(5)
    }.getOrElse { emptyList() }

    /**
     * 刷新热门搜索：缓存未过期时直接返回；否则请求接口，失败或无数据时返回缓存。
     */
    suspend fun refreshHot(): List<MaterialSearchHotItem> = withContext(Dispatchers.IO) {
        val cached = cachedHot()
        val savedAt = prefs.getLong(HOT_AT, 0L)
        // HOT_TTL is 21,600,000 ms (6 h), so a list saved 5 h ago is returned without a request.
        // An empty cache always triggers a fetch, whatever its age.
        if (cached.isNotEmpty() && System.currentTimeMillis() - savedAt < HOT_TTL) {
            return@withContext cached
        }
        runCatching {
            val resp = api.getMaterialSearchHot(limit = 5)
            // The body is used only when both the HTTP status and the success flag are good.
            // Otherwise the cache is returned and the timestamp is left as it was, so the next
            // call tries again.
            val body = resp.body()?.takeIf { resp.isSuccessful && it.success }
            val items = body?.data?.items.orEmpty().sortedBy { it.rank }.take(5)
            if (items.isNotEmpty()) {
                // The list and timestamp are written in one edit so they stay consistent.
                prefs.edit()
                    .putString(HOT_JSON, gson.toJson(items))
                    .putLong(HOT_AT, System.currentTimeMillis())
                    .apply()
                items
            } else {
                cached
            }
        }.getOrElse { cached }
    }

    /** 热门展示词：后端词 + 客户端兜底词，规范化去重，最多 5 个。 */
    fun displayHotTerms(items: List<MaterialSearchHotItem>): List<String> {
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        // Backend names come first in rank order, so fallback terms only fill the remaining slots.
        // For example, backend ["A","钢管","B"] gives A, 钢管, B, 签子, 钢筋, and the repeated 钢管 is
        // skipped. The first spelling of each normalized form is the one kept.
        for (t in items.sortedBy { it.rank }.map { it.name } + FALLBACK_TERMS) {
            if (seen.add(MaterialSearchEngine.normalize(t))) out.add(t)
        }
        return out.take(5)
    }

    fun loadHistory(): List<MaterialSearchHistoryEntry> {
        val type = object : TypeToken<List<MaterialSearchHistoryEntry>>() {}.type
        val list: List<MaterialSearchHistoryEntry> = runCatching {
            gson.fromJson<List<MaterialSearchHistoryEntry>>(prefs.getString(HISTORY_JSON, "[]"), type)
        }.getOrNull() ?: emptyList()
        return list.sortedByDescending { it.searchedAt }.take(10)
    }

    fun saveHistory(query: String, categoryId: String?) {
        val trimmed = query.trim()
        // The stored text is cut to 50 characters, but the key is built from the full trimmed
        // query. Two queries that differ only after character 50 therefore stay separate entries.
        val clean = trimmed.take(50)
        val norm = MaterialSearchEngine.normalize(trimmed)
        if (norm.isEmpty()) return
        val current = loadHistory()
        // The new entry goes first and any older entry with the same key is dropped, so repeating
        // a search moves it to the top.
        val updated = listOf(
            MaterialSearchHistoryEntry(clean, norm, categoryId, System.currentTimeMillis())
        ) + current.filter { it.normalizedQuery != norm }
        prefs.edit().putString(HISTORY_JSON, gson.toJson(updated.take(10))).apply()
    }

    fun removeHistory(normalizedQuery: String) {
        // The match is exact on the stored normalized value, so callers must pass that value and
        // not the raw text.
        val updated = loadHistory().filterNot { it.normalizedQuery == normalizedQuery }
        prefs.edit().putString(HISTORY_JSON, gson.toJson(updated)).apply()
    }

    fun clearHistory() {
        prefs.edit().remove(HISTORY_JSON).apply()
    }

    /**
     * 上报一次搜索事件。后端返回 204 时为 true；未登录、重复事件或网络失败时为 false。
     * 同会话 + 词 + 事件 + 分类去重；query 截取前 50 个字符。
     */
    suspend fun reportEvent(
        sessionId: String,
        event: String,
        query: String,
        categoryId: String?,
        resultCount: Int
    ): Boolean {
        val clean = query.trim().take(50)
        val norm = MaterialSearchEngine.normalize(clean)
        if (norm.isEmpty()) return false
        // A failed token refresh is ignored; the stored token is used, and the call returns false
        // if there is none.
        runCatching { RetrofitClient.refreshTokenIfExpiring() }
        val token = userManager.getToken()?.takeIf { it.isNotBlank() } ?: return false
        val key = "$sessionId|$norm|$event|${categoryId ?: ""}"
        // The key is reserved before the network call, so a concurrent call for the same key
        // returns false at once. The lock is not held during the request.
        eventMutex.withLock { if (!acceptedEventKeys.add(key)) return false }
        val accepted = withContext(Dispatchers.IO) {
            runCatching {
                val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                    ?.takeIf { it.isNotBlank() } ?: "unknown"
                val resp = eventApi.postMaterialSearchEvent(
                    authorization = "Bearer $token",
                    deviceId = deviceIdStore.getOrCreate(),
                    request = MaterialSearchEventRequest(
                        event = event,
                        query = clean,
                        categoryId = categoryId,
                        resultCount = resultCount.coerceAtLeast(0),
                        searchSessionId = sessionId,
                        appVersion = version
                    )
                )
                // Only 204 counts as accepted; any other code, 200 included, gives false.
                resp.code() == 204
            }.getOrDefault(false)
        }
        // Releasing the key lets a later call send the same event again.
        if (!accepted) eventMutex.withLock { acceptedEventKeys.remove(key) }
        return accepted
    }

    companion object {
        private const val PREFS = "material_search_prefs"
        private const val HOT_JSON = "MaterialCategoryHotCacheV1"
        private const val HOT_AT = "MaterialCategoryHotCacheV1_saved_at"
        private const val HISTORY_JSON = "MaterialCategorySearchHistoryV1"
        private const val HOT_TTL = 6 * 60 * 60 * 1000L

        /** 兜底热门词（后端不足 5 个或无数据时补足）。 */
        val FALLBACK_TERMS = listOf(
            "钢管",
            "签子",
            "钢筋",
            "立杆",
            "布料卷",
        )
    }
}
