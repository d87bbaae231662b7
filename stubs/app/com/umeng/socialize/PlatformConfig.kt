// Stand-in for Umeng's share SDK, which no registry serves: the platform keys the app registers.
package com.umeng.socialize

object PlatformConfig {
    @Volatile var wxFileProvider: String? = null
        private set
    @Volatile var weixinAppId: String? = null
        private set

    @JvmStatic fun setWXFileProvider(authority: String) { wxFileProvider = authority }

    /**
     * Umeng keeps appSecret as well; this stub drops it.
     */
    @JvmStatic fun setWeixin(appId: String, appSecret: String) { weixinAppId = appId }
}
