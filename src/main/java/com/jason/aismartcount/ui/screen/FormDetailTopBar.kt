/*
 * Draws the form detail's top bar as a callable object that the Scaffold's topBar lambda builds
 * and invokes on each composition. It shares the form and isGeneratingPDF holders with the screen:
 * it reads them during composition and writes isGeneratingPDF from a coroutine in the screen's
 * scope. That write alone switches the action area between the share button and the spinner. A PDF
 * failure is reported through the screen's own snackbar host, so it appears below the same
 * Scaffold.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.utils.PDFGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Scaffold's topBar content: a center-aligned TopAppBar with a back
 * navigation icon ([onDismiss]) and a share action whose onClick generates a
 * PDF from [form] with [pdfGenerator] and launches a share chooser Intent.
 * The share action shows a [CircularProgressIndicator] while
 * [isGeneratingPDF] is true; on failure a snackbar reports the error.
 */
internal class FormDetailTopBar(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val pdfGenerator: PDFGenerator,
    private val context: Context,
    private val isGeneratingPDF: MutableState<Boolean>,
    private val form: MutableState<FormModel?>,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * isGeneratingPDF is read through value during composition, so each change to it recomposes
     * this bar.
     */
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = { Text("分录单详情") },
            navigationIcon = {
                IconButton(onClick = onDismiss) {
                    // The content description gives screen readers a label for the icon-only
                    // button.
                    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                if (isGeneratingPDF.value) {
                    // While this spinner shows there is no button at all, so taps in the action
                    // area do nothing.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .padding(end = 16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    // A tap while the form is still null, for example before loading finishes,
                    // starts nothing.
                    IconButton(onClick = {
                        if (form.value != null) {
                            scope.launch {
                                // Set inside the coroutine before generation starts. While true,
                                // the spinner replaces the share button, so a second tap cannot
                                // start a parallel export.
                                isGeneratingPDF.value = true
                                // The result is handled as a Kotlin Result. Each branch resets the
                                // flag itself, so the button comes back on success and on failure.
                                pdfGenerator.generateFormPDF(form.value!!)
                                    .onSuccess { pdfFile ->
                                        isGeneratingPDF.value = false
                                        // ACTION_SEND with the PDF MIME type offers the file only
                                        // to apps that accept PDF attachments.
                                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                            type = "application/pdf"
                                            // The stream is the URI from getPDFUri rather than the
                                            // file itself. The receiving app opens it under the
                                            // read grant set below.
                                            putExtra(
                                                Intent.EXTRA_STREAM,
                                                pdfGenerator.getPDFUri(pdfFile)
                                            )
                                            // The form's name becomes the subject line in apps
                                            // that use one, such as mail.
                                            putExtra(Intent.EXTRA_SUBJECT, form.value!!.formName)
                                            // Grants read access on the stream URI to the app the user
                                            // picks.
                                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        }
                                        // The chooser makes the user pick a target on every share,
                                        // even if a default app exists.
                                        context.startActivity(
                                            Intent.createChooser(shareIntent, "分享表单")
                                        )
                                    }.onFailure { error ->
                                        isGeneratingPDF.value = false
                                        // showSnackbar suspends until the snackbar is dismissed or
                                        // times out. The flag is reset first, so the button is back
                                        // while it shows.
                                        snackbarHostState.showSnackbar(
                                            message = "PDF生成失败: ${error.message}",
                                            duration = SnackbarDuration.Long
                                        )
                                    }
                            }
                        }
                    }) {
                        // The share icon's content description names the action for screen
                        // readers.
                        Icon(Icons.Default.Share, contentDescription = "分享PDF")
                    }
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
        )
    }
}
