/*
 * Hosts the Compose UI and ties lifecycle events to shared singletons. Each start launches a
 * background token refresh on the IO dispatcher. Each resume notifies the share-reward manager
 * that the app is in the foreground. Activity results go to the UMeng share SDK only after privacy
 * initialization has completed.
 */
package com.jason.aismartcount

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.PrivacyInitializer
import com.jason.aismartcount.share.ShareRewardManager
import com.umeng.socialize.UMShareAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ============================================================================
 * MainActivity（应用主入口 Activity）
 * 使用 Jetpack Compose 构建界面
 * 委托友盟SDK处理分享回调
 * ============================================================================
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable edge-to-edge so Compose can draw under the system bars.
        enableEdgeToEdge()
        setContent {
            MainAppContent()
        }
    }

    override fun onStart() {
        super.onStart()
        // 刷新token
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure from the refresh is discarded, so an error on start is ignored rather
            // than propagated out of the coroutine.
            runCatching {
                RetrofitClient.refreshTokenIfExpiring()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ShareRewardManager.onAppForeground()
    }

    // 监听UMeng分享回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UMeng is not touched until PrivacyInitializer reports initialization, so results
        // arriving before that are dropped.
        if (!PrivacyInitializer.isInitialized()) return
        try {
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            Log.e("MainActivity", "友盟分享回调处理失败", e)
        }
    }
}
