/*
 * Renders the feedback form body: a title row with a close button, a content field, a horizontal
 * strip of picked bitmaps with remove marks, an add tile, a submit button, and a link to customer
 * service. Text, images and submission state all live in the uiState of FeedbackViewModel. The
 * form only reads that state and calls removeImage and submit, and adding images is left to the
 * caller through onShowImageSourceDialog.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.ui.viewmodel.FeedbackViewModel
import com.jason.aismartcount.ui.viewmodel.FeedbackViewModelFactory

/** 意见反馈页的标题、图标与按钮色。 */
val BrandDark = Color(0xFF1F2937)

/**
 * 反馈表单：文字、图片（来源菜单由外层弹出）、提交与「我的客服」入口。与 FeedbackScreen 共用同一个
 * FeedbackViewModel；提交成功后提示「提交成功」再交给 [onSubmitSuccess]。
 */
@Composable
fun FeedbackViewEmbed(
    modifier: Modifier,
    onClose: () -> Unit,
    onShowImageSourceDialog: () -> Unit,
    onNavigateToCustomerService: () -> Unit,
    onSubmitSuccess: () -> Unit,
) {
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so form state
    // survives recomposition.
    val viewModel: FeedbackViewModel = viewModel(factory = FeedbackViewModelFactory(FeedbackRepository(UserManager(context))))
    val uiState = viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on isSubmitted, so it restarts whenever the flag flips; the inner check
    // skips the restart that happens when the flag goes back to false.
    LaunchedEffect(uiState.value.isSubmitted) {
        if (uiState.value.isSubmitted) FeedbackSubmitEffect(snackbarHostState, onSubmitSuccess)()
    }

    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("问题与建议", color = BrandDark, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            FeedbackCloseButton(onClose)()
        }
        Surface(Modifier.fillMaxWidth().height(160.dp), shape = RoundedCornerShape(12.dp), color = Color.White) {
            // The State holder is passed instead of its value, so the field reads the latest
            // content when it draws.
            FeedbackContentField(viewModel, uiState)()
        }
        Text("图片（选填）", color = Color.Gray, fontSize = 13.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are addressed by position, so removeImage gets the index shown at tap time.
            // Removing index 0 of three images moves the other two to indexes 0 and 1.
            items(uiState.value.images.size) { index ->
                Box(Modifier.size(72.dp)) {
                    Image(
                        uiState.value.images[index].asImageBitmap(),
                        contentDescription = "反馈图片",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(72.dp),
                    )
                    // This places the × in the top-right corner. clickable comes before padding in
                    // the chain, so the tap area includes the horizontal padding.
                    Text(
                        "×",
                        color = Color.White,
                        modifier = Modifier.align(Alignment.TopEnd).background(Color(0x99000000)).clickable { viewModel.removeImage(index) }.padding(horizontal = 6.dp),
                    )
                }
            }
            // The add tile is always the last item after the thumbnails and only asks the caller
            // to show the image source choice.
            item {
                Box(
                    Modifier.size(72.dp).border(BorderStroke(1.dp, Color.LightGray), RoundedCornerShape(8.dp)).clickable(onClick = onShowImageSourceDialog),
                    contentAlignment = Alignment.Center,
                ) { Text("添加图片", color = Color.Gray, fontSize = 12.sp) }
            }
        }
        // Only non-blank text enables submit; images alone do not. The button is also disabled
        // while a submission is running.
        Button(
            onClick = viewModel::submit,
            enabled = uiState.value.content.isNotBlank() && !uiState.value.isSubmitting,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandDark),
        ) { with(FeedbackSubmitButtonContent(uiState)) { invoke() } }
        TextButton(onClick = onNavigateToCustomerService, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("我的客服", color = BrandDark)
        }
        // The SnackbarHost is the last child of the column, so messages appear below the form and
        // are not overlaid on it.
        SnackbarHost(snackbarHostState)
    }
}
