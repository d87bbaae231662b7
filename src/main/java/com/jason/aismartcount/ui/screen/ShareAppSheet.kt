/*
 * Shows a modal bottom sheet with three share actions built from the resolved share config. The
 * WeChat and Moments actions pass that platform's own title, description and URL to
 * UmengShareHelper. The copy-link action puts copyLinkText on the clipboard and shows a toast.
 * Every action then calls onDismiss, so the sheet closes whether or not a share actually ran.
 */
package com.jason.aismartcount.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.jason.aismartcount.data.model.ShareConfigResolved
import com.jason.aismartcount.utils.UmengShareHelper
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 侧栏「分享应用」的分享面板：微信 / 朋友圈 用服务端分享配置的文案分享网页，复制链接放入剪贴板。
 */
@Composable
fun ShareAppSheet(shareConfig: ShareConfigResolved, onDismiss: () -> Unit) {
    // Read here during composition so the click lambdas below can capture it, because LocalContext
    // cannot be read inside an onClick.
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        ShareActionSheetContent(
            onDismiss = onDismiss,
            onShareToWeChat = {
                context.findActivity()?.let {
                    // When findActivity returns null the share is skipped without any message, yet
                    // onDismiss on the following line still closes the sheet.
                    UmengShareHelper.shareWebToPlatform(
                        it, shareConfig.wechatTitle, shareConfig.wechatDesc, shareConfig.wechatUrl, SHARE_MEDIA.WEIXIN
                    )
                }
                onDismiss()
            },
            onShareToMoments = {
                context.findActivity()?.let {
                    UmengShareHelper.shareWebToPlatform(
                        it, shareConfig.momentsTitle, shareConfig.momentsDesc, shareConfig.momentsUrl, SHARE_MEDIA.WEIXIN_CIRCLE
                    )
                }
                onDismiss()
            },
            onCopyLink = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("分享链接", shareConfig.copyLinkText))
                Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                onDismiss()
            },
        )
    }
}
