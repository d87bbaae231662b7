/*
 * Shares a result image to WeChat through the Umeng helper, to the timeline or to a chat. Only the
 * timeline branch passes on the success and incomplete callbacks.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.jason.aismartcount.utils.UmengShareHelper
import java.io.File

internal fun shareCurrentResultImageTask(
    shareFile: File?,
    activity: Activity,
    toMoments: Boolean,
    context: Context, // 用于分享失败时的 Toast 提示
    onShareSuccess: (() -> Unit)? = null,
    onShareIncomplete: (() -> Unit)? = null
) {
    // Skips sharing when no file exists or the activity is finishing or destroyed.
    if (shareFile != null && !activity.isFinishing && !activity.isDestroyed) {
        if (toMoments) {
            // 使用UmengShare分享到微信朋友圈
            UmengShareHelper.shareImageToWeChatCircle(
                activity,
                shareFile,
                { onShareSuccess?.invoke() },
                { onShareIncomplete?.invoke() }
            )
        } else {
            // 使用UmengShare分享到微信好友
            UmengShareHelper.shareImageToWeChat(activity, shareFile)
        }
    } else {
        Log.e("RecognitionResultScreen", "[分享] 分享文件生成失败或页面已关闭")
        Toast.makeText(context, "分享图片生成失败，请稍后重试", Toast.LENGTH_SHORT).show()
        // Tells the caller sharing did not complete, after the log and toast.
        onShareIncomplete?.invoke()
    }
}
