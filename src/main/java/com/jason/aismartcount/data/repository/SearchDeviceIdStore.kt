package com.jason.aismartcount.data.repository

import android.content.Context
import java.util.UUID

/** 本机安装标识（搜索埋点的 X-Device-ID）：首次使用时生成并保存。 */
class SearchDeviceIdStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("material_search_device", Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreate(): String =
        prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "install_id"
    }
}
