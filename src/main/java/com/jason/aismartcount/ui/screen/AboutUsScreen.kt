/*
 * Draws the About Us page. A white top bar with a dismiss button sits above a centred column, with
 * items 12 dp apart: the launcher logo, the app name from resources and the installed version. The
 * version text comes from a getVersionName extension on the composition's local Context.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.R

/** 关于我们：应用的标志、名称与版本。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutUsScreen(onBack: () -> Unit) {
    // The context is needed here only to read the version name shown at the bottom.
    val context = LocalContext.current
    // DismissIconContent(onBack) is built and then called with (), inside the navigation icon
    // slot, so the bar's icon invokes onBack.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("关于我们", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { DismissIconContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color.White
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The column is padded first by the scaffold's insets and then by another 48 dp, so
            // the logo sits 48 dp below the top bar.
            Image(
                painter = painterResource(R.drawable.ic_launcher_logo),
                contentDescription = "应用图标",
                modifier = Modifier.size(88.dp)
            )
            // The name comes from the app_name string resource, so it follows whatever localised
            // value the resources supply.
            Text(stringResource(R.string.app_name), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Whatever getVersionName returns is shown after 版本 unchanged, in smaller grey text
            // under the name.
            Text("版本 ${context.getVersionName()}", color = Color.Gray, fontSize = 14.sp)
        }
    }
}
