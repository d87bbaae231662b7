/*
 * Holds the camera screen's state and runs material-count recognition for captured photos, example
 * images, cropped results and saved manual counts. Material categories are loaded from the
 * repository into two flows: a list with per-item selected flags, and the current selection that
 * every recognition path reads before calling the server. Each recognition path sets loading in
 * the single uiState flow, uploads or reuses an image URL, asks the repository to recognize it,
 * and hands the result to a shared publish step. That step shows the result at once. In a
 * background IO coroutine it then computes the visible count, caches the result and syncs the
 * count, applying the count only while the same result object is still shown. Failures from every
 * path go through one handler, which turns them into a limit dialog, a share prompt or an error
 * text.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.RecognitionLimitException
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.share.ShareRewardManager
import com.jason.aismartcount.utils.VisibleCountCalculator
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * cacheManager is optional. When it is null, post-processing reads no mask paths and writes no
 * cache, but the visible count and the server sync still run.
 */
class CameraViewModel(
    internal val recognitionRepository: RecognitionRepository,
    private val materialCategoryRepository: MaterialCategoryRepository,
    private val userManager: UserManager,
    internal val cacheManager: RecognitionCacheManager? = null,
    internal val appSettingsManager: AppSettingsManager
) : ViewModel() {
    
    companion object {
        private const val TAG = "CameraViewModel"
        /**
         * One budget covers upload and recognition together in the photo and re-recognition paths.
         * When it runs out, the user sees a timeout message instead of a raw error.
         */
        private const val RECOGNITION_TIMEOUT_MS = 15000L
        private const val HOME_OPEN_REFRESH_DEBOUNCE_MS = 3000L
    }

    /**
     * Internal mutable state. Every writer replaces it with a copy, so fields not named in a copy
     * keep their previous values; for example, the manual-count photo path leaves pendingRegionBox
     * as it was.
     */
    internal val _uiState = MutableStateFlow(CameraUiState())
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()

    /**
     * Cache version already reflected in the loaded list. It is set in init before the first load,
     * so a later check reloads only when the cache timestamp moves away from this value.
     */
    private var lastSeenMaterialsUpdatedAt: Long
    /**
     * Time of the last server refresh attempt. Starting at 0 lets the first call pass the
     * debounce.
     */
    private var lastAutoRefreshAttemptAt: Long = 0L
    
    // 本地数据状态
    private val _materialCategories = MutableStateFlow<List<MaterialCategory>>(emptyList())
    val materialCategories: StateFlow<List<MaterialCategory>> = _materialCategories.asStateFlow()
    
    /**
     * Null until loading finds a default or the user picks one. The photo and example paths stop
     * with an error while it is null.
     */
    private val _selectedCategory = MutableStateFlow<MaterialCategory?>(null)
    val selectedCategory: StateFlow<MaterialCategory?> = _selectedCategory.asStateFlow()
    
    init {
        // 记录初始缓存版本，避免首次自动全量刷新
        lastSeenMaterialsUpdatedAt = materialCategoryRepository.getCachedUpdatedAt()
        // 初次加载材料类型
        loadMaterialCategories()
        // 按需从服务器刷新材料类型
        autoRefreshMaterialCategoriesIfNeeded()
    }
    
    /**
     * Runs asynchronously, so both flows stay empty or stale until the coroutine finishes. Each
     * reload recomputes the selection from favourites and the saved id, replacing whatever was
     * selected before. Manual-count categories are never picked as the default.
     */
    private fun loadMaterialCategories() {
        viewModelScope.launch {
            val categories = materialCategoryRepository.loadCategories()
            val lastId = materialCategoryRepository.getLastSelectedCategoryId()
            // 优先选中第一个收藏的非手动计数物料，否则选回上次使用的物料；都没有就空着
            val defaultSelected = categories.firstOrNull { it.isFavorite && !it.isManualCount() }
                ?: lastId?.let { id -> categories.firstOrNull { it.id == id && !it.isManualCount() } }
            // Items whose id matches the default get selected = true. With no default, none do.
            _materialCategories.value = categories.map { category ->
                category.copy(selected = category.id == defaultSelected?.id)
            }
            _selectedCategory.value = defaultSelected
        }
    }

    /**
     * 从本地缓存检查材料类型是否有更新（不发起网络请求）
     * - 缓存时间戳变化时才重新加载列表
     */
    fun refreshMaterialCategoriesIfUpdated() {
        // Example: with 100 last seen and 200 in the cache, the list reloads and 200 is recorded.
        // A cache value of 0 means nothing is cached yet and is ignored.
        val cachedUpdatedAt = materialCategoryRepository.getCachedUpdatedAt()
        if (cachedUpdatedAt > 0 && cachedUpdatedAt != lastSeenMaterialsUpdatedAt) {
            lastSeenMaterialsUpdatedAt = cachedUpdatedAt
            loadMaterialCategories()
        }
    }
    
    /**
     * 从服务器检查材料类型更新。
     * 防抖：3 秒内只尝试发起一次。
     */
    fun autoRefreshMaterialCategoriesIfNeeded(minIntervalMs: Long = 0L) {
        val now = System.currentTimeMillis()
        // The attempt time is stored before the request, so a failed request still blocks retries.
        // A call at 10000 ms blocks every call until 13000 ms.
        if (now - lastAutoRefreshAttemptAt < HOME_OPEN_REFRESH_DEBOUNCE_MS) return
        lastAutoRefreshAttemptAt = now
        viewModelScope.launch {
            // A failed request counts as no change. A change only triggers the local timestamp
            // check, which then reloads the list.
            val changed = materialCategoryRepository.autoRefreshFromServerIfNeeded(minIntervalMs).getOrNull() ?: false
            if (changed) {
                refreshMaterialCategoriesIfUpdated()
            }
        }
    }

    
    /**
     * The id is persisted even for manual-count categories, although the startup default skips
     * them.
     */
    fun selectCategory(category: MaterialCategory) {
        // 记住最近一次选择的物料
        materialCategoryRepository.saveLastSelectedCategoryId(category.id)
        _selectedCategory.value = category
        _materialCategories.value = _materialCategories.value.map {
            it.copy(selected = it.id == category.id)
        }
    }
    
    fun toggleFavorite(category: MaterialCategory) {
        // 「手动计数」不参与收藏
        if (category.isManualCount()) return
        // The new flag is derived from the passed object rather than from the list entry. It is
        // written to the repository before both flows are updated.
        val newFavoriteState = !category.isFavorite
        // 保存收藏状态
        materialCategoryRepository.toggleFavorite(category.id, newFavoriteState)
        // 更新列表中的项
        _materialCategories.value = _materialCategories.value.map {
            if (it.id == category.id) {
                it.copy(isFavorite = newFavoriteState)
            } else {
                it
            }
        }
        // 如果收藏的是当前选中的项，也更新 selectedCategory
        if (_selectedCategory.value?.id == category.id) {
            _selectedCategory.value = _selectedCategory.value?.copy(isFavorite = newFavoriteState)
        }
    }
    
    /**
     * Photo path: checks for a running recognition and a selected category, compresses once, and
     * handles manual counting without login. Otherwise it uploads and recognizes under the
     * timeout.
     */
    fun recognizeImage(bitmap: Bitmap) {
        viewModelScope.launch {
            if (_uiState.value.isLoading) return@launch
            val category = _selectedCategory.value
            if (category == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先选择材料类型")
                return@launch
            }
            ShareRewardManager.beginRecognitionAttempt()

            // 先压缩图片，后续读尺寸、识别和缓存都使用压缩后的这份
            val compressed = recognitionRepository.compressBitmap(bitmap, 200)
            val imageWidth = compressed.width
            val imageHeight = compressed.height

            // 「手动计数」：不调用识别接口
            if (category.isManualCount()) {
                // Manual counting shows the photo with an empty result and no uploaded URL, so a
                // later re-recognition uploads this image.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = null,
                    recognitionResult = manualRecognitionResult(category),
                    capturedImage = compressed,
                    lastUploadedImageUrl = null,
                    recognitionLimitMessage = null
                )
                return@launch
            }

            val token = userManager.getToken()
            if (token == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先登录")
                return@launch
            }

            // Clearing the old result makes any background post-processing still running for it
            // fail its identity check, so it cannot overwrite this new attempt.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                recognitionResult = null,
                capturedImage = compressed,
                lastUploadedImageUrl = null,
                recognitionLimitMessage = null,
                pendingRegionBox = null
            )

            // TimeoutCancellationException is a CancellationException, so the first clause must
            // catch it. The general Throwable clause comes second so that real scope cancellation
            // is rethrown rather than shown as an error.
            try {
                // The pair keeps the URL that was actually uploaded, so the publish step can cache
                // it and re-recognition can reuse it.
                val (imageUrl, apiResult) = withTimeout(RECOGNITION_TIMEOUT_MS) {
                    // 上传图片后按所选材料识别
                    val uploadedUrl = recognitionRepository.uploadImage(compressed, alreadyCompressed = true).getOrThrow().first
                    val result = recognitionRepository.recognizeImage(
                        uploadedUrl, category.id, "android_app_upload", token
                    ).getOrThrow()
                    uploadedUrl to result
                }
                publishResultAndPostProcess(
                    apiResult, compressed, imageUrl, imageWidth, imageHeight, token
                )
            } catch (cancellation: CancellationException) {
                // 非超时的取消继续向上抛出；超时转为用户能看懂的提示
                if (cancellation is TimeoutCancellationException) handleRecognitionFailure(cancellation)
                else throw cancellation
            } catch (e: Throwable) {
                handleRecognitionFailure(e)
            }
        }
    }
    
    // 更新识别结果中的点（添加或删除操作）
    fun updateRecognitionResult(newDots: List<Dot>) {
        // Does nothing when no result is shown. totalCount becomes the raw dot count, replacing
        // any visible count from post-processing: 3 dots give 3. The copy is a new object, so a
        // post-processing job still running for the old result no longer applies its count.
        val currentResult = _uiState.value.recognitionResult
        if (currentResult != null) {
            val updatedResult = currentResult.copy(
                dots = newDots,
                totalCount = newDots.size
            )
            _uiState.value = _uiState.value.copy(recognitionResult = updatedResult)
        }
    }

    /**
     * Reopens a saved manual count from local data only. Nothing is uploaded and no
     * post-processing runs.
     */
    fun openManualCountRecord(record: ManualCountHistoryRecord, bitmap: Bitmap) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = null,
            recognitionResult = record.toRecognitionResult(),
            capturedImage = bitmap,
            lastUploadedImageUrl = null,
            recognitionLimitMessage = null,
            pendingRegionBox = null
        )
    }

    /**
     * Publishes a result produced elsewhere as it is. The category is selected and persisted
     * first, and no visible-count, cache or sync step runs here.
     */
    fun applyCroppedRecognition(
        bitmap: Bitmap,
        imageUrl: String,
        result: APIRecognitionResult,
        category: MaterialCategory
    ) {
        selectCategory(category)
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = null,
            recognitionResult = result,
            capturedImage = bitmap,
            lastUploadedImageUrl = imageUrl,
            recognitionLimitMessage = null,
            pendingRegionBox = null
        )
    }

    /**
     * Builds a manual-count result locally from the category id, an empty list and the current
     * time in milliseconds as text, so no server call is needed.
     */
    private fun manualRecognitionResult(category: MaterialCategory): APIRecognitionResult =
        APIRecognitionResult(
            0,
            category.id,
            emptyList(),
            System.currentTimeMillis().toString(),
            null,
            "circle",
            "center"
        )
    
    /**
     * 清除识别结果和相关图片数据
     */
    fun clearRecognitionResult() {
        // errorMessage and recognitionLimitMessage are left untouched. Replacing the result also
        // makes pending post-processing skip its update.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            recognitionResult = null,
            capturedImage = null,
            lastUploadedImageUrl = null,
            pendingRegionBox = null
        )
    }
    
    /**
     * 使用新材料重新识别当前图片
     */
    fun reRecognizeWithMaterial(category: MaterialCategory) {
        viewModelScope.launch {
            // These values are read before any state change. The current result's convert id is
            // passed on to the repository, and a stored URL skips the upload.
            val lastUploadedImageUrl = _uiState.value.lastUploadedImageUrl
            val existingConvertId = _uiState.value.recognitionResult?.countConvertId
            val currentImage = _uiState.value.capturedImage
            
            if (currentImage == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "无法再次识别：缺少图片")
                return@launch
            }

            // Runs after the image check, so a missing image is reported even while another
            // recognition is loading.
            if (_uiState.value.isLoading) return@launch

            // Manual counting keeps the current image and selects the category at once, without
            // login or network.
            if (category.isManualCount()) {
                selectCategory(category)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = null,
                    recognitionResult = manualRecognitionResult(category),
                    lastUploadedImageUrl = null,
                    recognitionLimitMessage = null
                )
                return@launch
            }

            val token = userManager.getToken()
            if (token == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先登录")
                return@launch
            }

            // 开始新一轮识别前清空上一次的"圈选预选"请求，避免 UI 拿到旧值。
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                recognitionLimitMessage = null,
                pendingRegionBox = null
            )

            // The old result was not cleared above, so it stays on screen while loading. The
            // dimensions come from the image currently shown.
            val imageWidth = currentImage.width
            val imageHeight = currentImage.height

            try {
                val (imageUrl, apiResult) = withTimeout(RECOGNITION_TIMEOUT_MS) {
                    // 已上传过的图片直接复用地址，否则重新上传
                    val uploadedUrl = lastUploadedImageUrl
                        ?: recognitionRepository.uploadImage(currentImage, alreadyCompressed = true).getOrThrow().first
                    val result = recognitionRepository.recognizeImage(
                        uploadedUrl, category.id, "android_app_upload", token, existingConvertId
                    ).getOrThrow()
                    uploadedUrl to result
                }
                // The selection changes only after success, so a failed or timed-out attempt keeps
                // the previous category.
                selectCategory(category)
                publishResultAndPostProcess(
                    apiResult, currentImage, imageUrl, imageWidth, imageHeight, token
                )
            } catch (cancellation: CancellationException) {
                if (cancellation is TimeoutCancellationException) handleRecognitionFailure(cancellation)
                else throw cancellation
            } catch (e: Throwable) {
                handleRecognitionFailure(e)
            }
        }
    }
    
    /**
     * 发布识别结果并立即更新 UI；可见数量计算、缓存写入与服务器数量同步
     * 在 [Dispatchers.IO] 后台执行，失败只记录日志。
     */
    private fun publishResultAndPostProcess(
        apiResult: APIRecognitionResult,
        displayBitmap: Bitmap,
        imageUrl: String,
        imageWidth: Int,
        imageHeight: Int,
        token: String
    ) {
        // The share prompt is offered before the state update whenever the server attached one.
        apiResult.sharePrompt?.let { ShareRewardManager.offerRecognitionPrompt(it) }
        // The server's totalCount is shown first and may be replaced once the visible count is
        // ready.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = null,
            recognitionResult = apiResult,
            capturedImage = displayBitmap,
            lastUploadedImageUrl = imageUrl
        )
        // Runs on IO so the box fetch, mask read, cache write and sync stay off the main thread.
        // The job is tied to viewModelScope.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val mode = appSettingsManager.getRegionPreselectionMode()

                // 非 OFF 模式时获取预选框，供可见数量计算与数量同步使用
                val regionBox: RegionBox? =
                    if (mode == RegionPreselectionMode.OFF) null
                    else recognitionRepository.fetchBoxDataForUI(
                        imageUrl, imageWidth, imageHeight, token, apiResult.countConvertId
                    )

                // A blank or missing id still allows the visible count, but the cache write and
                // server sync below are skipped.
                val cacheConvertId = apiResult.countConvertId
                // 读取已缓存的遮盖路径，用于计算可见数量
                val maskPaths =
                    if (cacheConvertId.isNullOrBlank() || cacheManager == null) emptyList()
                    else runCatching { cacheManager.getMaskPaths(cacheConvertId) }
                        .onFailure { Log.e(TAG, "读取识别遮盖缓存失败", it) }
                        .getOrDefault(emptyList())

                // Counts from the dots combined with the preselection mode, box and masks. With
                // mode OFF the box is null.
                val visibleCount = VisibleCountCalculator.visibleCount(
                    apiResult.dots,
                    mode,
                    regionBox,
                    maskPaths
                )
                // 在主线程刷新可见数量
                withContext(Dispatchers.Main) {
                    // Uses identity, not equality, so the count applies only to this exact object.
                    // A clear, a new recognition or a manual edit through updateRecognitionResult
                    // replaces the object, and the count is dropped.
                    if (_uiState.value.recognitionResult === apiResult) {
                        // The token grows by one over the current pending value: null gives 1, and
                        // an unconsumed 1 gives 2. Each emission therefore differs even for the
                        // same box, and the state flow, which drops equal values, still publishes
                        // it. The box is published even when null.
                        _uiState.value = _uiState.value.copy(
                            recognitionResult = apiResult.copy(totalCount = visibleCount),
                            pendingRegionBox = PendingRegionBox(
                                token = (_uiState.value.pendingRegionBox?.token ?: 0L) + 1L,
                                regionBox = regionBox
                            )
                        )
                    }
                }

                if (cacheConvertId.isNullOrBlank()) return@launch

                if (cacheManager != null) {
                    try {
                        // A cache failure is logged and does not stop the server sync that
                        // follows.
                        cacheManager.saveRecognitionResult(
                            cacheConvertId, apiResult, imageUrl,
                            regionBox = regionBox
                        )
                    } catch (e: Throwable) {
                        Log.e(TAG, "识别结果加密缓存失败，继续展示结果", e)
                    }
                }

                // The sync gets the same mode, box and masks used for the displayed count. A
                // failed Result is only logged.
                recognitionRepository.syncServerCountWithVisibleDots(
                    countConvertId = cacheConvertId,
                    dots = apiResult.dots,
                    mode = mode,
                    regionBox = regionBox,
                    maskPaths = maskPaths,
                    token = token
                ).onFailure {
                    Log.w(TAG, "识别数量后台同步失败", it)
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate so the scope can stop this job. Every other error is
                // logged while the result stays shown.
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, "识别后处理失败，结果已正常展示", e)
            }
        }
    }

    /**
     * 消费一次性的"圈选预选"请求：UI 应用后调用本方法清空，
     * 避免后续识别沿用同一个预选框。
     */
    fun consumePendingRegionBox() {
        _uiState.value = _uiState.value.copy(pendingRegionBox = null)
    }
    
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * 示例图片识别
     * 直接通过网络URL进行识别，不使用本地相机图片对象
     *
     * 示例图片的加载与识别并行执行，减少总等待时间
     */
    fun recognizeExampleImage(imageUrl: String) {
        // Example path: the server recognizes the image by URL directly, with no upload and no
        // withTimeout wrapper, while the bitmap downloads in parallel.
        viewModelScope.launch {
            val category = _selectedCategory.value
            if (category == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先选择材料类型")
                return@launch
            }
            ShareRewardManager.beginRecognitionAttempt()

            val token = userManager.getToken()
            if (token == null) {
                _uiState.value = _uiState.value.copy(errorMessage = "请先登录")
                return@launch
            }

            if (_uiState.value.isLoading) return@launch

            // The example URL is stored as the uploaded URL. capturedImage stays null until the
            // download finishes, so re-recognition reports a missing image until then.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                recognitionResult = null,
                capturedImage = null,
                lastUploadedImageUrl = imageUrl,
                recognitionLimitMessage = null
            )

            // 启动示例图片 Bitmap 加载（用于显示）
            val displayImageDeferred = async(Dispatchers.IO) {
                // A failed download or decode yields null instead of throwing.
                runCatching {
                    URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }

            // 直接使用服务器 URL 进行识别，无需上传过程
            val apiResult = recognitionRepository.recognizeImage(
                imageUrl = imageUrl,
                materialType = category.id,
                uploadSource = "android_app_example_upload",
                token = token
            ).getOrElse { throwable ->
                displayImageDeferred.cancel()
                // A failure cancels the pending download and ends this coroutine.
                handleRecognitionFailure(throwable)
                return@launch
            }

            apiResult.sharePrompt?.let { ShareRewardManager.offerRecognitionPrompt(it) }

            // 立即更新识别结果，不等待图片加载
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                recognitionResult = apiResult,
                capturedImage = null
            )

            // 后台延迟加载显示图片，等待完成后更新（不阻塞 UI）
            launch(Dispatchers.IO) {
                // Without a bitmap there is no republish, so the example result keeps the server
                // count and gets no post-processing, caching or sync.
                val displayBitmap = displayImageDeferred.await() ?: return@launch
                withContext(Dispatchers.Main) {
                    // Runs on Main because it writes _uiState. It republishes the same apiResult
                    // with the bitmap and starts post-processing with the bitmap's size, unless a
                    // clear or a newer recognition has replaced that result meanwhile.
                    if (_uiState.value.recognitionResult !== apiResult) return@withContext
                    publishResultAndPostProcess(
                        apiResult, displayBitmap, imageUrl, displayBitmap.width, displayBitmap.height, token
                    )
                }
            }
        }
    }

    fun dismissRecognitionLimitDialog() {
        _uiState.value = _uiState.value.copy(recognitionLimitMessage = null)
    }

    /**
     * Limit errors never set errorMessage. If a share prompt is to be shown, the limit dialog
     * stays empty and only the prompt appears; otherwise the exception's display text fills the
     * dialog.
     */
    private fun handleRecognitionFailure(error: Throwable) {
        val limitError = error as? RecognitionLimitException
        if (limitError != null) {
            val sharePrompt = limitError.sharePrompt
            if (sharePrompt != null && sharePrompt.shouldShow) {
                ShareRewardManager.offerRecognitionPrompt(sharePrompt)
            }
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = null,
                recognitionLimitMessage = if (sharePrompt?.shouldShow == true) null else limitError.displayMessage
            )
        } else {
            // Timeouts get a fixed text, and other errors use their own message.
            val rawMessage =
                if (error is TimeoutCancellationException) "识别超时，请检查网络后重试" else error.message.orEmpty()
            // Example: a message containing SESSION_REPLACED becomes the login-expired text, and a
            // blank message falls back to the generic failure text.
            val isAuthExpired =
                rawMessage.contains("无效的凭证") ||
                    rawMessage.contains("invalid credential", ignoreCase = true) ||
                    rawMessage.contains("SESSION_INVALID") ||
                    rawMessage.contains("SESSION_REPLACED")
            val displayMessage = when {
                isAuthExpired -> "登录已过期，请重新登录"
                rawMessage.isNotBlank() -> rawMessage
                else -> "识别失败，请稍后重试"
            }
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = displayMessage
            )
        }
    }

}
