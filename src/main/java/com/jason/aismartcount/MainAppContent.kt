package com.jason.aismartcount

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import com.jason.aismartcount.ui.components.AppUpdateCheckHost
import com.jason.aismartcount.ui.components.ShareRewardHost
import com.jason.aismartcount.ui.navigation.NavGraph

/**
 * 应用根界面：导航图，以及全局的分享奖励弹窗与版本更新提示
 */
@Composable
fun MainAppContent() {
    MaterialTheme {
        val navController = rememberNavController()
        Box(modifier = Modifier.fillMaxSize()) {
            NavGraph(navController = navController)
            ShareRewardHost()
            AppUpdateCheckHost()
        }
    }
}
