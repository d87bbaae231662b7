package com.jason.aismartcount.ui.screen

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.ShareConfigResolved
import com.jason.aismartcount.utils.UmengShareHelper
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 侧栏「分享应用」的分享面板：微信 / 朋友圈 用服务端分享配置的文案分享网页，复制链接放入剪贴板。
 */
@Composable
fun ShareAppSheet(shareConfig: ShareConfigResolved, onDismiss: () -> Unit) {
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        ShareActionSheetContent(
            onDismiss = onDismiss,
            onShareToWeChat = {
                context.findActivity()?.let {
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

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** One share target: a round tile with its icon (a drawable or a vector) and its name. */
@Composable
internal fun ShareSheetItem(
    label: String,
    containerColor: Color,
    iconTint: Color,
    @DrawableRes customIcon: Int?,
    icon: ImageVector?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(56.dp).background(containerColor, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            when {
                customIcon != null -> Image(painterResource(customIcon), contentDescription = null, modifier = Modifier.size(30.dp))
                icon != null -> Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(28.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, fontSize = 13.sp, color = Color(0xFF374151))
    }
}
