/*
 * Wraps the Umeng ShareAction builder to send the app link, a text or an image file to WeChat
 * friends or Moments. Web shares go through createShareWeb, which checks the link, shortens the
 * title and description and attaches a launcher-icon thumbnail; a null result quietly aborts the
 * share. Panel shares call open() so the user picks between the two WeChat targets, while targeted
 * shares set one platform and call share(). Every share registers a listener from shareListener
 * that logs each stage and runs the caller's success or incomplete callback through runOnUiThread,
 * and exceptions raised while building a share are logged instead of rethrown.
 */
package com.jason.aismartcount.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.Toast
import com.jason.aismartcount.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File

/**
 * 友盟分享工具类（微信：好友、朋友圈）
 */
object UmengShareHelper {

    private const val TAG = "UmengShareHelper"

    /**
     * Fixed title, description and link used by the shareApp entry points; appShareUrl exposes the
     * same link.
     */
    private const val APP_TITLE = "智能点数"
    private const val APP_DESC = "拍照自动统计数量，免费好用"
    private const val APP_URL = "https://www.share-demo.example"

    /** 应用分享链接 */
    fun appShareUrl(): String = APP_URL

    /** 分享应用（微信：好友/朋友圈） */
    fun shareApp(activity: Activity) {
        // Opens the share panel limited to WeChat friends and Moments instead of sending straight
        // to one target.
        shareWeb(activity = activity, title = APP_TITLE, desc = APP_DESC, url = APP_URL)
    }

    /** 分享应用到微信好友 */
    fun shareAppToWeChat(activity: Activity) {
        shareWebToPlatform(
            activity = activity,
            title = APP_TITLE,
            desc = APP_DESC,
            url = APP_URL,
            platform = SHARE_MEDIA.WEIXIN
        )
    }

    /** 分享应用到微信朋友圈 */
    fun shareAppToWeChatCircle(activity: Activity) {
        shareWebToPlatform(
            activity = activity,
            title = APP_TITLE,
            desc = APP_DESC,
            url = APP_URL,
            platform = SHARE_MEDIA.WEIXIN_CIRCLE
        )
    }

    /** 定向分享到微信好友（图片） */
    fun shareImageToWeChat(activity: Activity, imageFile: File) {
        shareImageToPlatform(activity, imageFile, SHARE_MEDIA.WEIXIN)
    }

    /** 定向分享到微信朋友圈（图片） */
    fun shareImageToWeChatCircle(
        activity: Activity,
        imageFile: File,
        onSuccess: () -> Unit = {},
        onIncomplete: () -> Unit = {}
    ) {
        // The callbacks reach the caller only through the listener or the early exits of
        // shareImageToPlatform; shareImageToWeChat leaves both as no-ops.
        shareImageToPlatform(
            activity,
            imageFile,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            onSuccess = onSuccess,
            onIncomplete = onIncomplete
        )
    }

    /** 分享网页（微信：好友/朋友圈） */
    fun shareWeb(activity: Activity, title: String, desc: String, url: String) {
        try {
            // A null UMWeb means the link failed the check in createShareWeb, which already logged
            // it, so nothing is opened.
            val web = createShareWeb(activity = activity, title = title, desc = desc, url = url)
                ?: return

            // open() shows the Umeng panel listing just the two WeChat targets, and the listener
            // reports on whichever one the user picks.
            ShareAction(activity)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(shareListener(activity))
                .open()
        } catch (e: Exception) {
            Log.e(TAG, "分享失败", e)
        }
    }

    /** 定向分享到指定平台（网页） */
    fun shareWebToPlatform(
        activity: Activity,
        title: String,
        desc: String,
        url: String,
        platform: SHARE_MEDIA
    ) {
        try {
            val web = createShareWeb(activity = activity, title = title, desc = desc, url = url)
                ?: return

            // setPlatform plus share() skips the panel and hands the web media directly to the
            // given platform.
            ShareAction(activity)
                .setPlatform(platform)
                .withMedia(web)
                .setCallback(shareListener(activity))
                .share()
        } catch (e: Exception) {
            Log.e(TAG, "定向分享失败: $platform", e)
        }
    }

    /** 分享文本 */
    fun shareText(activity: Activity, text: String) {
        try {
            // Plain text needs no link check or thumbnail, so it goes to the panel without
            // createShareWeb.
            ShareAction(activity)
                .withText(text)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(shareListener(activity))
                .open()
        } catch (e: Exception) {
            Log.e(TAG, "分享失败", e)
        }
    }

    private fun shareImageToPlatform(
        activity: Activity,
        imageFile: File,
        platform: SHARE_MEDIA,
        onSuccess: () -> Unit = {},
        onIncomplete: () -> Unit = {}
    ) {
        // A missing or zero-byte file is rejected before any SDK call, and onIncomplete still
        // fires so the caller can reset its state.
        if (!imageFile.exists() || imageFile.length() <= 0L) {
            Log.e(TAG, "分享图片不存在或为空: ${imageFile.absolutePath}")
            Toast.makeText(activity, "分享图片无效，请重新生成", Toast.LENGTH_SHORT).show()
            activity.runOnUiThread { onIncomplete() }
            return
        }

        // A finishing or destroyed activity cannot host the share, so the request is dropped and
        // the caller is told through onIncomplete.
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w(TAG, "页面已关闭，取消分享: $platform")
            onIncomplete()
            return
        }

        try {
            Log.d(
                TAG,
                "开始图片分享: platform=$platform, path=${imageFile.absolutePath}, size=${imageFile.length()}"
            )
            // Building UMImage inside the try means a failure here is caught, shown as a toast and
            // treated as incomplete, the same as a failure in share().
            val image = UMImage(activity, imageFile)
            ShareAction(activity)
                .setPlatform(platform)
                .withMedia(image)
                .setCallback(shareListener(activity, onSuccess, onIncomplete))
                .share()
        } catch (e: Exception) {
            Log.e(TAG, "图片分享失败: $platform", e)
            Toast.makeText(activity, "未能打开微信，请稍后重试", Toast.LENGTH_SHORT).show()
            activity.runOnUiThread { onIncomplete() }
        }
    }

    private fun createShareWeb(
        activity: Activity,
        title: String,
        desc: String,
        url: String
    ): UMWeb? {
        // Title is cut to at most 14 characters and description to at most 20, so a 30-character
        // description keeps only its first 20.
        val shortTitle = title.take(14)
        val shortDesc = desc.take(20)
        val link = url.trim()
        // After trimming, only links starting with http pass, which also admits https; a blank
        // link or any other scheme returns null so the caller aborts.
        if (link.isBlank() || !link.startsWith("http")) {
            Log.e(TAG, "分享链接无效: $url")
            return null
        }

        // 缩放启动图标作为缩略图，缩放出新图时回收原图
        val sourceBitmap = BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher)
        // createScaledBitmap can return its input when the size already matches, so the source is
        // recycled only when a separate 120x120 copy was made.
        val thumbBitmap = sourceBitmap
            ?.let { Bitmap.createScaledBitmap(it, 120, 120, true) }
            ?.also { if (it != sourceBitmap) sourceBitmap?.recycle() }

        // If the launcher icon fails to decode, a drawable resource is used as the thumbnail
        // instead.
        val thumb = thumbBitmap?.let { UMImage(activity, it) }
            ?: UMImage(activity, R.drawable.ic_launcher_logo)

        return UMWeb(link).apply {
            setTitle(shortTitle)
            setDescription(shortDesc)
            setThumb(thumb)
        }
    }

    /**
     * Default no-op callbacks let web and text shares reuse this listener without caller hooks.
     */
    private fun shareListener(
        activity: Activity,
        onSuccess: () -> Unit = {},
        onIncomplete: () -> Unit = {}
    ): UMShareListener {
        return object : UMShareListener {
            override fun onStart(media: SHARE_MEDIA?) {
                Log.d(TAG, "分享开始: $media")
            }

            override fun onResult(media: SHARE_MEDIA?) {
                Log.d(TAG, "分享成功: $media")
                activity.runOnUiThread { onSuccess() }
            }

            override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
                // A null throwable logs "unknown" for both the message and the class name.
                val message = throwable?.message ?: "unknown"
                val errorType = throwable?.javaClass?.name ?: "unknown"
                Log.e(
                    TAG,
                    "分享失败: platform=$media, type=$errorType, message=$message",
                    throwable
                )
                activity.runOnUiThread {
                    Toast.makeText(activity, "分享失败，请确认微信可正常使用", Toast.LENGTH_SHORT).show()
                    onIncomplete()
                }
            }

            /**
             * A user cancel reaches the caller through onIncomplete, the same path as an error,
             * but shows no toast.
             */
            override fun onCancel(media: SHARE_MEDIA?) {
                Log.d(TAG, "分享取消: $media")
                activity.runOnUiThread { onIncomplete() }
            }
        }
    }
}
