/*
 * Builds one settings group as a column of rows: two switches (camera sound, example image), three
 * rows that open dialogs (export image quality, region preselection, clear cache), and a row that
 * refreshes material categories from the server. Each switch writes the caller's MutableState
 * first, then saves through AppSettingsManager in a coroutine on the passed scope. The dialog rows
 * only set the caller's visibility flags to true; this function does not draw the dialogs. The
 * material refresh keeps its own busy flag and repository and reports its result through the
 * snackbar host.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.ImageQuality
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver places the rows straight into the caller's Column; all state except the
 * refresh flag and repository is owned by the caller.
 */
@Composable
internal fun ColumnScope.SettingsGroupContent(
    scope: CoroutineScope,
    appSettingsManager: AppSettingsManager,
    cameraSound: MutableState<Boolean>,
    exampleImageEnabled: MutableState<Boolean>,
    imageQuality: MutableState<ImageQuality>,
    showImageQualityDialog: MutableState<Boolean>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    showRegionPreselectionDialog: MutableState<Boolean>,
    cacheSize: MutableState<Double>,
    showClearCacheDialog: MutableState<Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    // The UI state changes before the save coroutine starts, so the switch flips at once without
    // waiting for the write.
    SettingsSwitchRow(
        icon = Icons.Default.VolumeUp,
        title = "拍照声音",
        checked = cameraSound.value,
        onCheckedChange = {
            cameraSound.value = it
            scope.launch { appSettingsManager.setCameraSound(it) }
        }
    )

    SettingsDivider()

    SettingsSwitchRow(
        icon = Icons.Default.Image,
        title = "示例图",
        checked = exampleImageEnabled.value,
        onCheckedChange = {
            exampleImageEnabled.value = it
            scope.launch { appSettingsManager.setExampleImageEnabled(it) }
        }
    )

    SettingsDivider()

    // Shows the current enum's displayName; the value chosen in the dialog reaches this row
    // through the same imageQuality state.
    SettingsNavigationRow(
        icon = Icons.Default.Image,
        title = "导出图片质量",
        value = imageQuality.value.displayName,
        onClick = { showImageQualityDialog.value = true }
    )

    SettingsDivider()

    SettingsNavigationRow(
        icon = Icons.Default.Image,
        title = "识别框预选",
        value = regionPreselectionMode.value.displayName,
        onClick = { showRegionPreselectionDialog.value = true }
    )

    SettingsDivider()

    // "0.##" rounds to at most two decimals and drops trailing zeros, so 1.256 shows as "1.26 MB",
    // 12.0 as "12 MB" and 0.5 as "0.5 MB".
    SettingsNavigationRow(
        icon = Icons.Default.CleaningServices,
        title = "清空缓存",
        value = "${DecimalFormat("0.##").format(cacheSize.value)} MB",
        onClick = { showClearCacheDialog.value = true }
    )

    SettingsDivider()

    // 材料更新
    val isUpdatingMaterials = remember { mutableStateOf(false) }
    // remember keeps one repository instance across recompositions instead of building a new one
    // on each pass.
    val materialCategoryRepository = remember { MaterialCategoryRepository(context) }
    SettingsNavigationRow(
        icon = Icons.Default.Sync,
        title = "材料更新",
        value = if (isUpdatingMaterials.value) "更新中..." else null,
        onClick = {
            if (!isUpdatingMaterials.value) {
                // The flag is set synchronously before launching, so a second tap during an update
                // fails the guard above and is ignored.
                isUpdatingMaterials.value = true
                scope.launch {
                    val result = materialCategoryRepository.updateCategoriesFromServer(true)
                    // Both branches clear the flag before showSnackbar, which suspends until the
                    // snackbar is dismissed, so the "更新中..." label disappears right away; for
                    // example, 12 categories shows "已更新 12 个材料类别".
                    result.fold(
                        onSuccess = { data ->
                            isUpdatingMaterials.value = false
                            snackbarHostState.showSnackbar("刷新成功，已更新 ${data.size} 个材料类别")
                        },
                        onFailure = { error ->
                            isUpdatingMaterials.value = false
                            snackbarHostState.showSnackbar("刷新失败: ${error.message}")
                        }
                    )
                }
            }
        }
    )
}
