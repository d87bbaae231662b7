// Stand-in for Umeng's share SDK (share-core / share-wx), which no registry serves: the platforms
// the app shares to. See README, "Stand-ins".
package com.umeng.socialize.bean

/**
 * Umeng's enum lists many more platforms, such as QQ and Sina Weibo; only the two WeChat ones
 * exist here.
 */
enum class SHARE_MEDIA(val displayName: String) {
    WEIXIN("微信"),
    WEIXIN_CIRCLE("朋友圈");

    /** The app that receives a share to this platform. */
    val packageName: String get() = "com.tencent.mm"
}
