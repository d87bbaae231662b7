/*
 * Custom Application whose startup initializes the network client and the share-reward manager
 * before any activity runs; if either throws, the error is only logged and the app keeps starting.
 */
package com.jason.aismartcount

import android.app.Application
import android.util.Log
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.share.ShareRewardManager

/**
 * ============================================================================
 * AISmartCountApplication（应用程序入口类）
 * 应用程序的自定义 Application，负责在应用启动时初始化核心单例
 * ============================================================================
 */
class AISmartCountApplication : Application() {

    companion object {
        private const val TAG = "AISmartCountApplication"
    }

    override fun onCreate() {
        super.onCreate()

        try {
            // Runs before ShareRewardManager.init, and both share one try block, so an exception
            // here skips the share-reward setup as well.
            RetrofitClient.init(this)
            ShareRewardManager.init(this)
        } catch (e: Exception) {
            // 初始化失败不影响应用启动，仅记录日志
            Log.e(TAG, "Application 初始化失败", e)
        }
    }
}
