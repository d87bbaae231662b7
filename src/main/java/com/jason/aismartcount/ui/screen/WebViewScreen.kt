/*
 * Hosts a platform WebView inside Compose, below a top bar whose back arrow only calls
 * onNavigateBack. The view is created once, in AndroidView's factory, and the page is loaded there
 * too.
 */
package com.jason.aismartcount.ui.screen

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 网页页面：标题栏带返回，正文是加载 [url] 的 WebView（协议、隐私政策、通知详情）。
 */
@Composable
fun WebViewScreen(title: String, url: String, onNavigateBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, "返回") }
                }
            )
        }
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Links open inside this view instead of handing off to a browser.
                    webViewClient = WebViewClient()
                    // Set before loadUrl, so scripts on the first page already run.
                    settings.javaScriptEnabled = true
                    // The url is loaded only in factory and there is no update block. If url
                    // changes while this composable stays on screen, the view does not reload.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
