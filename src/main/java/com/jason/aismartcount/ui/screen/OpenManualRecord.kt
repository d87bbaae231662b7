/*
 * Loads the stored image for a manual count history record, then on the main thread either closes
 * the history view and passes the record and bitmap to the callback, or shows a toast.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.ManualCountStore
import com.jason.aismartcount.data.model.ManualCountHistoryRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打开手动记录.
 */
internal suspend fun openManualRecord(
    store: ManualCountStore,
    record: ManualCountHistoryRecord,
    context: Context,
    onOpenManualRecord: ((ManualCountHistoryRecord, Bitmap) -> Unit)?,
    showManualHistory: MutableState<Boolean>
) {
    val imageFile = store.imageFile(record.imageUri)
    // The bitmap is null when the store returns no file or the file cannot be decoded; decoding
    // runs on the caller's dispatcher.
    val bitmap = imageFile?.let { BitmapFactory.decodeFile(it.absolutePath) }

    withContext(Dispatchers.Main) {
        when {
            bitmap == null -> Toast.makeText(context, "本机原图已不存在", Toast.LENGTH_SHORT).show()
            onOpenManualRecord != null -> {
                showManualHistory.value = false
                onOpenManualRecord(record, bitmap)
            }
            else -> {
                // Recycled because no callback receives this bitmap.
                bitmap.recycle()
                Toast.makeText(context, "当前入口暂不支持切换记录", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
