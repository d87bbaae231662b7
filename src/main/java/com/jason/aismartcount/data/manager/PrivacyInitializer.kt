/*
 * Runs the analytics, social-sharing and payment SDK setup once, only when initAfterPrivacyAgreed
 * is called, and records success in a volatile flag that isInitialized reads. The method is
 * synchronized, so concurrent callers run one after another, and later calls return at the guard.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import android.util.Log

import com.jason.aismartcount.ui.payment.WeChatPayManager
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

/**
 * 隐私同意后初始化管理器
 * 管理敏感SDK的延迟初始化
 */
object PrivacyInitializer {

    private const val TAG = "PrivacyInitializer"

    @Volatile
    private var initialized = false

    /**
     * 用户同意隐私协议后初始化敏感SDK
     * @param context 应用上下文
     */
    @Synchronized
    fun initAfterPrivacyAgreed(context: Context) {
        // Only a fully successful earlier run sets this flag, so calls after a failure try the
        // whole sequence again.
        if (initialized) {
            return
        }

        try {
            // 1. 友盟SDK
            // 参数说明：context, appKey, channel, deviceType, pushSecret
            UMConfigure.init(
                context.applicationContext,
                "YOUR_UMENG_APP_KEY",  // Umeng AppKey
                "default",   // 渠道名称
                UMConfigure.DEVICE_TYPE_PHONE,  // 设备类型：手机
                null  // 推送密钥
            )

            // 关闭日志
            UMConfigure.setLogEnabled(false)

            // 初始化社会化平台（微信）
            PlatformConfig.setWXFileProvider("com.jason.aismartcount.fileprovider")
            // The sharing platform is configured before WeChatPayManager is initialized.
            PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")

            // 2. 微信SDK
            WeChatPayManager.ensureInitialized(context.applicationContext)

            // The flag is set only after every call above returns without an exception.
            initialized = true
            Log.d(TAG, "SDK 初始化完成（用户已同意隐私政策）")
        } catch (e: Exception) {
            // The exception is logged and not rethrown.
            Log.e(TAG, "SDK 初始化失败", e)
        }
    }

    /**
     * 检查SDK是否已初始化
     */
    fun isInitialized(): Boolean = initialized
}
