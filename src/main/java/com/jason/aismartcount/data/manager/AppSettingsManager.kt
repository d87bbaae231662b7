/*
 * Keeps app settings in one Preferences DataStore file named app_settings. Each setting has a key,
 * and most have a Flow that maps every stored snapshot to a value with a default. Each setting
 * also has a suspend setter that edits only its own key and a suspend getter that reads the
 * current snapshot once. Enums are stored by their name, and the global display style is stored as
 * Gson JSON. The defaults are: privacy not agreed, camera sound on, MEDIUM quality, example image
 * on, and SHOW_AND_COUNT preselection.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.toDisplayStyle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 应用设置管理器
 * 使用 DataStore 持久化存储应用配置
 */
class AppSettingsManager(private val context: Context) {
    
    /**
     * The key strings are what is saved on disk, so renaming one makes the values already saved
     * under the old name unreadable.
     */
    companion object {
        // 单例 DataStore，避免同一文件存在多个 DataStore 实例
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

        // 隐私协议同意状态
        private val PRIVACY_AGREED_KEY = booleanPreferencesKey("privacy_policy_agreed")
        
        // 相机设置
        private val CAMERA_SOUND_KEY = booleanPreferencesKey("camera_sound")
        /**
         * Holds an ImageQuality name, such as MEDIUM, rather than an ordinal.
         */
        private val IMAGE_QUALITY_KEY = stringPreferencesKey("image_quality")

        // 示例图片
        private val EXAMPLE_IMAGE_KEY = booleanPreferencesKey("example_image_enabled")

        // 划区预选框预选模式
        private val REGION_PRESELECTION_MODE_KEY = stringPreferencesKey("region_preselection_mode")

        // 全局显示样式设置
        private val GLOBAL_DISPLAY_STYLE_KEY = stringPreferencesKey("global_display_style")
    }

    /**
     * Although this is lazy, it is resolved during construction, because the Flow properties below
     * read dataStore in their initializers.
     */
    private val dataStore: DataStore<Preferences> by lazy { context.dataStore }

    /**
     * Used only to serialize and parse the global display style.
     */
    private val gson = Gson()

    // 隐私协议同意状态
    val privacyAgreed: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[PRIVACY_AGREED_KEY] ?: false
    }

    // 相机拍照声音
    val cameraSound: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[CAMERA_SOUND_KEY] ?: true
    }
    
    // 图片质量
    val imageQuality: Flow<ImageQuality> = dataStore.data.map { preferences ->
        ImageQuality.valueOf(preferences[IMAGE_QUALITY_KEY] ?: ImageQuality.MEDIUM.name)
    }

    // 示例图片
    val exampleImageEnabled: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[EXAMPLE_IMAGE_KEY] ?: true
    }

    // 划区预选框预选模式
    val regionPreselectionMode: Flow<RegionPreselectionMode> = dataStore.data.map { preferences ->
        val mode = preferences[REGION_PRESELECTION_MODE_KEY] ?: RegionPreselectionMode.SHOW_AND_COUNT.name
        // Any valueOf failure, such as a stored name that is no longer in the enum, yields
        // SHOW_AND_COUNT instead of failing the Flow.
        try {
            RegionPreselectionMode.valueOf(mode)
        } catch (e: Exception) {
            RegionPreselectionMode.SHOW_AND_COUNT
        }
    }
    
    // 设置隐私协议同意状态
    suspend fun setPrivacyAgreed(agreed: Boolean) {
        // edit applies the change as one transaction, after which the matching Flow above emits
        // the new value.
        dataStore.edit { preferences ->
            preferences[PRIVACY_AGREED_KEY] = agreed
        }
    }
    
    // 获取隐私协议同意状态
    suspend fun getPrivacyAgreed(): Boolean {
        // first() takes the current snapshot and stops collecting; the default must stay equal to
        // the one in privacyAgreed.
        return dataStore.data.map { it[PRIVACY_AGREED_KEY] ?: false }.first()
    }
    
    // 设置相机拍照声音
    suspend fun setCameraSound(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[CAMERA_SOUND_KEY] = enabled
        }
    }
    
    // 获取相机拍照声音
    suspend fun getCameraSound(): Boolean {
        // The default true mirrors cameraSound, so an unset key reads the same both ways.
        return dataStore.data.map { it[CAMERA_SOUND_KEY] ?: true }.first()
    }
    
    // 设置图片质量
    suspend fun setImageQuality(quality: ImageQuality) {
        dataStore.edit { preferences ->
            preferences[IMAGE_QUALITY_KEY] = quality.name
        }
    }

    // 获取图片质量
    suspend fun getImageQuality(): ImageQuality {
        // This is null when the key has never been written, which then falls back to MEDIUM.
        val qualityName = dataStore.data.map { it[IMAGE_QUALITY_KEY] }.first()
        return ImageQuality.valueOf(qualityName ?: ImageQuality.MEDIUM.name)
    }

    // 设置示例图片
    suspend fun setExampleImageEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[EXAMPLE_IMAGE_KEY] = enabled
        }
    }

    // 获取示例图片
    suspend fun getExampleImageEnabled(): Boolean {
        // The default true mirrors exampleImageEnabled.
        return dataStore.data.map { it[EXAMPLE_IMAGE_KEY] ?: true }.first()
    }

    // 设置划区预选框预选模式
    suspend fun setRegionPreselectionMode(mode: RegionPreselectionMode) {
        dataStore.edit { preferences ->
            preferences[REGION_PRESELECTION_MODE_KEY] = mode.name
        }
    }

    // 获取划区预选框预选模式
    suspend fun getRegionPreselectionMode(): RegionPreselectionMode {
        // This uses the same default and the same exception fallback as regionPreselectionMode, so
        // both reads agree.
        val modeName = dataStore.data.map { it[REGION_PRESELECTION_MODE_KEY] }.first() ?: RegionPreselectionMode.SHOW_AND_COUNT.name
        return try {
            RegionPreselectionMode.valueOf(modeName)
        } catch (e: Exception) {
            RegionPreselectionMode.SHOW_AND_COUNT
        }
    }

    // 设置全局显示样式
    suspend fun setGlobalDisplayStyle(style: AnnotationStyle) {
        // The style is converted to DisplayStyle with false before serializing; this JSON is what
        // getGlobalDisplayStyle parses back.
        val styleJson = gson.toJson(style.toDisplayStyle(false))
        dataStore.edit { preferences ->
            preferences[GLOBAL_DISPLAY_STYLE_KEY] = styleJson
        }
    }

    // 获取全局显示样式
    suspend fun getGlobalDisplayStyle(): DisplayStyle? {
        val styleJson = dataStore.data.map { it[GLOBAL_DISPLAY_STYLE_KEY] }.first()
        // This returns null both when nothing was saved and when parsing fails, so callers cannot
        // tell these two cases apart.
        return if (styleJson != null) {
            try {
                gson.fromJson(styleJson, DisplayStyle::class.java)
            } catch (e: Exception) {
                null
            }
        } else null
    }
}
