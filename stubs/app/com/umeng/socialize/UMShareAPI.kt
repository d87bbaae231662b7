// Stand-in for Umeng's share SDK, which no registry serves. It answers whether a platform's app is
// installed (from the package manager) and hands the result of a share started by ShareAction back
// to that share's listener.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.umeng.socialize.bean.SHARE_MEDIA

class UMShareAPI private constructor(private val context: Context) {

    fun isInstall(activity: Activity, media: SHARE_MEDIA): Boolean =
        try {
            activity.packageManager.getPackageInfo(media.packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != ShareAction.REQUEST_CODE) return
        val (media, listener) = pending ?: return
        pending = null
        if (resultCode == Activity.RESULT_OK) listener.onResult(media) else listener.onCancel(media)
    }

    companion object {
        /** The share waiting for its result: one at a time, as on the device. */
        @Volatile internal var pending: Pair<SHARE_MEDIA, UMShareListener>? = null

        /**
         * Umeng keeps one instance; this builds a new one per call, all sharing the static pending
         * share.
         */
        @JvmStatic fun get(context: Context): UMShareAPI = UMShareAPI(context.applicationContext ?: context)
    }
}
