// Stand-in for Umeng's share SDK, which no registry serves. share() hands the text, link or image
// on through an Android share intent addressed to the platform's app (WeChat) and reports the
// outcome to the listener: an error when the app is missing or cannot be started, the result when
// it returns (UMShareAPI.onActivityResult). open() first lets the user pick one of the platforms.
package com.umeng.socialize

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.core.content.FileProvider
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

class ShareAction(private val activity: Activity) {
    private var platform: SHARE_MEDIA? = null
    private var displayList: List<SHARE_MEDIA> = SHARE_MEDIA.values().toList()
    private var web: UMWeb? = null
    private var image: UMImage? = null
    private var text: String? = null
    private var listener: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }
    fun setDisplayList(vararg platforms: SHARE_MEDIA) = apply { displayList = platforms.toList() }
    fun withMedia(web: UMWeb) = apply { this.web = web }
    fun withMedia(image: UMImage) = apply { this.image = image }
    fun withText(text: String) = apply { this.text = text }
    fun setCallback(listener: UMShareListener) = apply { this.listener = listener }

    /** Shows the platforms to pick from, then shares to the one picked. */
    fun open() {
        // Umeng shows its own share board here; this stub uses a plain list dialog.
        AlertDialog.Builder(activity)
            .setItems(displayList.map { it.displayName }.toTypedArray()) { _, which ->
                platform = displayList[which]
                share()
            }
            .setOnCancelListener { listener?.onCancel(null) }
            .show()
    }

    fun share() {
        val media = platform ?: displayList.first()
        listener?.onStart(media)
        if (!UMShareAPI.get(activity).isInstall(activity, media)) {
            listener?.onError(media, IllegalStateException("${media.displayName}未安装"))
            return
        }
        // Umeng sends a WeChat share through WeChat's own SDK, not through a system ACTION_SEND
        // intent as here.
        val intent = Intent(Intent.ACTION_SEND).setPackage(media.packageName)
        val file = image?.asFile()
        if (file != null) {
            val authority = PlatformConfig.wxFileProvider ?: "${activity.packageName}.fileprovider"
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            val link = web
            intent.putExtra(Intent.EXTRA_TEXT, if (link != null) "${link.title}\n${link.description}\n${link.url}" else text.orEmpty())
            if (link != null) intent.putExtra(Intent.EXTRA_TITLE, link.title)
        }
        try {
            UMShareAPI.pending = listener?.let { media to it }
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            UMShareAPI.pending = null
            listener?.onError(media, e)
        }
    }

    companion object {
        internal const val REQUEST_CODE = 0x534D
    }
}
