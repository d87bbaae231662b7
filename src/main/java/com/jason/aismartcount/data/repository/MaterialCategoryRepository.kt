/*
 * Loads the material categories shown to the user. The list comes from the server response cached
 * in SharedPreferences, or else from the bundled material_categories.json asset, or else from a
 * hard-coded fallback list. Each list then gets missing group names filled from the bundled data,
 * passes through withManualCountCategory and withNormalizedSearchFields, and has favorite flags
 * and saved category settings applied. updateCategoriesFromServer sends conditional ETag and
 * version headers, writes accepted responses into the same preferences keys that loadCategories
 * reads, and turns HTTP and network errors into IOException messages.
 * autoRefreshFromServerIfNeeded limits how often that fetch runs and reports whether the cached
 * timestamp moved.
 */
package com.jason.aismartcount.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.MaterialCategoryPreferencesManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MANUAL_COUNT_CATEGORY_ID
import com.jason.aismartcount.data.model.MaterialCategoriesResponse
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.withManualCountCategory
import com.jason.aismartcount.data.model.withNormalizedSearchFields

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 材料类别数据仓库
 * 负责从 JSON 文件加载类别数据
 */
class MaterialCategoryRepository(
    private val context: Context
) {

    private val apiService: ApiService by lazy {
        RetrofitClient.apiService
    }
    
    private val userManager: UserManager by lazy {
        UserManager(context)
    }
    
    /**
     * The cached server JSON, its ETag, version and timestamps, the favorites and the last
     * selection all share this one private preferences file, so the keys below must stay distinct.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("material_prefs", Context.MODE_PRIVATE)
    }
    
    private val FAVORITES_KEY = "favorite_category_ids"
    private val LAST_SELECTED_CATEGORY_ID_KEY = "last_selected_category_id"
    private val CACHED_CATEGORIES_JSON_KEY = "cached_categories_json"
    private val CACHED_ETAG_KEY = "cached_categories_etag"
    private val CACHED_VERSION_KEY = "cached_categories_version"
    private val CACHED_UPDATED_AT_KEY = "cached_categories_updated_at"
    private val AUTO_REFRESH_LAST_CHECK_AT_KEY = "cached_categories_auto_refresh_last_check_at"
    /**
     * 加载类别列表
     */
    suspend fun loadCategories(): List<MaterialCategory> = withContext(Dispatchers.IO) {
        val gson = Gson()
        
        // The cache is used only if it is non-blank, parses, and holds at least one category. A
        // parse exception or an empty list falls through to the bundled asset.
        val cachedJson = sharedPreferences.getString(CACHED_CATEGORIES_JSON_KEY, null)
        val cachedCategories = if (!cachedJson.isNullOrBlank()) {
            try {
                val cachedResponse = gson.fromJson(
                    cachedJson,
                    MaterialCategoriesResponse::class.java
                )
                cachedResponse.categories.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        
        // Only an IOException from opening or reading the asset switches to getDefaultCategories
        // here.
        val categories = cachedCategories ?: try {
            context.assets.open("material_categories.json").bufferedReader().use { reader ->
                val json = reader.readText()
                val response = gson.fromJson(json, MaterialCategoriesResponse::class.java)
                response.categories
            }
        } catch (e: IOException) {
            getDefaultCategories()
        }

        // Favorites are applied after the copies made by the group fill and the extension
        // functions, so isFavorite reflects the favorite set as it is now.
        val withGroup = fillMissingGroupNamesFromBundled(categories)
        val list = withGroup.withManualCountCategory().withNormalizedSearchFields().let { applyFavorites(it) }
        // 类别设置中保存的顺序与显隐
        MaterialCategoryPreferencesManager(context).applyPreferences(list)
    }

    /** 联网列表里部分类别缺少 groupName 时，用与当前版本 JSON 内置一致的组别补齐 */
    private fun loadBundledCategoriesByIdMap(): Map<String, MaterialCategory> {
        val gson = Gson()
        val list = try {
            context.assets.open("material_categories.json").bufferedReader().use { reader ->
                gson.fromJson(reader.readText(), MaterialCategoriesResponse::class.java).categories
            }
        } catch (_: Exception) {
            getDefaultCategories()
        }
        // associateBy keeps the last entry when two bundled categories share an id.
        return list.associateBy { it.id }
    }

    /**
     * Reads the asset again on every call. A category keeps its own non-blank groupName. Otherwise
     * it takes the bundled group for its trimmed id, or stays unchanged when there is none. For
     * example, id " steel" with groupName "  " becomes "管材" when the fallback list is in use.
     */
    private fun fillMissingGroupNamesFromBundled(categories: List<MaterialCategory>): List<MaterialCategory> {
        val bundled = loadBundledCategoriesByIdMap()
        if (bundled.isEmpty()) return categories
        return categories.map { cat ->
            if (cat.groupName.orEmpty().trim().isNotEmpty()) {
                cat
            } else {
                val fromBundle = bundled[cat.id.trim()]
                val fromBundleGroup = fromBundle?.groupName?.trim().orEmpty()
                if (fromBundleGroup.isNotEmpty()) cat.copy(groupName = fromBundleGroup) else cat
            }
        }
    }

    /**
     * Trims the value and strips one pair of surrounding double quotes. For example, ` "abc" `
     * becomes abc, and `""` becomes null. A weak tag such as W/"abc" is kept as is because it does
     * not start with a quote.
     */
    private fun normalizeEtag(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var v = raw.trim()
        if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) {
            v = v.substring(1, v.length - 1).trim()
        }
        return v.takeIf { it.isNotEmpty() }
    }

    /** 类别设置保存后：本地列表已变，相机据此重新加载。 */
    fun markCategorySettingsChanged() {
        // Moves the updated-at timestamp without changing the cached JSON, so any caller comparing
        // getCachedUpdatedAt sees a change.
        sharedPreferences.edit().putLong(CACHED_UPDATED_AT_KEY, System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 until a server response has been persisted or settings have been marked changed.
     */
    fun getCachedUpdatedAt(): Long {
        return sharedPreferences.getLong(CACHED_UPDATED_AT_KEY, 0L)
    }

    /**
     * 自动更新（不弹窗）：在指定间隔内最多检查服务器一次，若拉取成功且 updatedAt 发生变化则返回 true
     */
    suspend fun autoRefreshFromServerIfNeeded(minIntervalMs: Long = 6L * 60L * 60L * 1000L): Result<Boolean> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val last = sharedPreferences.getLong(AUTO_REFRESH_LAST_CHECK_AT_KEY, 0L)
        // The default interval is 6 × 60 × 60 × 1000 = 21,600,000 ms. A check made one hour ago
        // returns success(false) without a request. A stored value of 0 always lets the check run.
        if (last > 0 && now - last < minIntervalMs) {
            return@withContext Result.success(false)
        }
        // The check time is recorded before the request, so a failed fetch also uses up the
        // interval.
        sharedPreferences.edit().putLong(AUTO_REFRESH_LAST_CHECK_AT_KEY, now).apply()

        // The result is true only when the timestamp advanced, for example when
        // persistServerCategories ran on a 200 response. A 304 goes through loadCategories and
        // leaves the timestamp unchanged, so it yields false.
        val before = getCachedUpdatedAt()
        return@withContext updateCategoriesFromServer(forceRefresh = false).map {
            val after = getCachedUpdatedAt()
            after > before
        }
    }

    private fun persistServerCategories(response: MaterialCategoriesResponse, headerEtag: String?, headerVersion: String?) {
        // The ETag and version from the body win over the header values. A non-numeric X-Version
        // becomes null and is stored as 0, which updateCategoriesFromServer treats as no version.
        val etag = response.etag?.trim()?.takeIf { it.isNotEmpty() }
            ?: headerEtag?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedEtag = normalizeEtag(etag)
        val version = response.version ?: headerVersion?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()
        val gson = Gson()
        // The whole response is stored so that loadCategories can parse it back as a
        // MaterialCategoriesResponse.
        val json = gson.toJson(response)

        sharedPreferences.edit()
            .putString(CACHED_CATEGORIES_JSON_KEY, json)
            .putString(CACHED_ETAG_KEY, normalizedEtag)
            .putInt(CACHED_VERSION_KEY, version ?: 0)
            .putLong(CACHED_UPDATED_AT_KEY, System.currentTimeMillis())
            .apply()
    }
    
    /**
     * 切换类别的收藏状态
     */
    fun toggleFavorite(categoryId: String, isFavorite: Boolean) {
        // The manual-count category can never become a favorite.
        if (categoryId == MANUAL_COUNT_CATEGORY_ID) return
        // Works on a copy, because a set returned by getStringSet must not be modified in place.
        val favorites = getFavoriteIds().toMutableSet()
        if (isFavorite) {
            favorites.add(categoryId)
        } else {
            favorites.remove(categoryId)
        }
        sharedPreferences.edit().putStringSet(FAVORITES_KEY, favorites).apply()
    }
    
    /**
     * 获取收藏的类别 ID 列表
     */
    private fun getFavoriteIds(): Set<String> {
        return sharedPreferences.getStringSet(FAVORITES_KEY, emptySet()) ?: emptySet()
    }
    
    /**
     * 保存最后选择的类别 ID
     */
    fun saveLastSelectedCategoryId(categoryId: String) {
        sharedPreferences.edit().putString(LAST_SELECTED_CATEGORY_ID_KEY, categoryId).apply()
    }
    
    /**
     * 获取最后选择的类别 ID
     */
    fun getLastSelectedCategoryId(): String? {
        // An empty stored id is treated the same as no selection.
        return sharedPreferences.getString(LAST_SELECTED_CATEGORY_ID_KEY, null)?.takeIf { it.isNotEmpty() }
    }
    
    /**
     * 应用收藏状态到类别列表
     */
    private fun applyFavorites(categories: List<MaterialCategory>): List<MaterialCategory> {
        // The favorite set is read once per call, and ids are matched exactly, without trimming.
        val favoriteIds = getFavoriteIds()
        return categories.map { category ->
            category.copy(isFavorite = favoriteIds.contains(category.id))
        }
    }
    
    /**
     * 从服务器更新类别数据
     * @return 成功时返回更新后的类别列表，失败时返回错误信息
     */
    suspend fun updateCategoriesFromServer(forceRefresh: Boolean = true): Result<List<MaterialCategory>> = withContext(Dispatchers.IO) {
        try {
            val token = userManager.getToken()
            // With forceRefresh set, neither conditional header is sent, so the server has no
            // basis for a 304. A stored version of 0 also omits X-Version.
            val ifNoneMatch = if (!forceRefresh) {
                normalizeEtag(sharedPreferences.getString(CACHED_ETAG_KEY, null))
            } else {
                null
            }
            val ifVersion = if (!forceRefresh) {
                sharedPreferences.getInt(CACHED_VERSION_KEY, 0).takeIf { it > 0 }?.toString()
            } else {
                null
            }
            val response = apiService.getMaterialCategories(
                token = token,
                ifNoneMatch = ifNoneMatch,
                xVersion = ifVersion
            )
            
            // A 304 means the cached copy is current, so the result is rebuilt from local data
            // through loadCategories.
            if (response.code() == 304) {
                return@withContext Result.success(loadCategories())
            }

            // 404 is checked before the generic branch so that it gets its own message.
            if (response.code() == 404) {
                return@withContext Result.failure(IOException("材料类别更新接口暂不可用，请稍后再试"))
            }
            // Any code other than 200, including other 2xx codes, ends here. A non-empty error
            // body is preferred over the fixed messages.
            if (response.code() != 200 || !response.isSuccessful) {
                val message = try {
                    response.errorBody()?.string()?.takeIf { it.isNotEmpty() }
                } catch (e: Exception) {
                    null
                }
                val errorMsg = message ?: when (response.code()) {
                    400 -> "请求参数错误"
                    401 -> "未授权，请重新登录"
                    403 -> "无权限访问"
                    500 -> "服务器内部错误"
                    else -> "更新失败: HTTP ${response.code()}"
                }
                return@withContext Result.failure(IOException(errorMsg))
            }
            
            val responseBody = response.body() ?: return@withContext Result.failure(
                IOException("服务器返回数据格式错误")
            )
            
            // An empty list is rejected before anything is persisted, which keeps the cache from
            // being overwritten with no categories.
            if (responseBody.categories.isEmpty()) {
                return@withContext Result.failure(
                    IOException("服务器返回空数据")
                )
            }
            
            val headers = response.headers()
            val headerEtag = headers.get("ETag") ?: headers.get("Etag")
            val headerVersion = headers.get("X-Version") ?: headers.get("x-version")
            // Header values are used only when the body lacks an ETag or version.
            persistServerCategories(responseBody, headerEtag = headerEtag, headerVersion = headerVersion)
            
            // 应用收藏状态
            val updatedCategories = applyFavorites(fillMissingGroupNamesFromBundled(responseBody.categories).withManualCountCategory().withNormalizedSearchFields())
            // Unlike loadCategories, this list does not get the saved order and visibility from
            // MaterialCategoryPreferencesManager applied.
            Result.success(updatedCategories)
        } catch (e: UnknownHostException) {
            Result.failure(IOException("网络连接失败，请检查网络设置"))
        } catch (e: SocketTimeoutException) {
            Result.failure(IOException("请求超时，请稍后再试"))
        } catch (e: ConnectException) {
            Result.failure(IOException("无法连接到服务器，请检查网络"))
        } catch (e: Exception) {
            // An exception with a null or empty message is reported as "未知错误".
            val errorMessage = e.message?.takeIf { it.isNotEmpty() } ?: "未知错误"
            Result.failure(IOException("更新失败: $errorMessage"))
        }
    }
    
    /**
     * 获取默认类别列表（作为后备方案）
     */
    private fun getDefaultCategories(): List<MaterialCategory> {
        // Fallback for both loadCategories and loadBundledCategoriesByIdMap when the asset cannot
        // be read. Its ids and group names are therefore also the source used to fill missing
        // groups.
        return listOf(
            // 管材
            MaterialCategory("circle", "钢管", "http://img.materials.example/thumb/circle.jpg", "根", false, false, true, 0, "管材"),
            MaterialCategory("square", "方管", "http://img.materials.example/thumb/square.jpg", "根", false, false, true, 1, "管材"),
            MaterialCategory("steel", "钢筋", "http://img.materials.example/thumb/steel.jpg", "根", false, false, true, 2, "管材"),
            MaterialCategory("plastic", "塑料管", "http://img.materials.example/thumb/plastic.jpg", "根", false, false, true, 3, "管材"),
            MaterialCategory("angle", "角钢", "http://img.materials.example/thumb/angle.jpg", "根", false, false, true, 4, "管材"),
            
            // 盘扣
            MaterialCategory("crossbar", "盘扣横杆", "http://img.materials.example/thumb/crossbar.jpg", "根", false, false, true, 5, "盘扣"),
            MaterialCategory("upright", "盘扣立杆", "http://img.materials.example/thumb/upright.jpg", "根", false, false, true, 6, "盘扣"),
            MaterialCategory("diagonal", "盘扣斜杆", "http://img.materials.example/thumb/diagonal.jpg", "根", false, false, true, 7, "盘扣"),
            
            // 竹木
            MaterialCategory("stick", "竹签", "http://img.materials.example/thumb/stick.jpg", "根", false, false, true, 8, "竹木"),
            MaterialCategory("wood", "方木", "http://img.materials.example/thumb/wood.jpg", "根", false, false, true, 9, "竹木"),
            MaterialCategory("log", "原木", "http://img.materials.example/thumb/log.jpg", "根", false, false, true, 10, "竹木"),
            
            // 其他
            MaterialCategory("buckle", "轮扣", "http://img.materials.example/thumb/lunkou.jpg", "根", false, false, true, 11, "其他")
        )
    }
}
