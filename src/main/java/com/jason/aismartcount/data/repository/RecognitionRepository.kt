/*
 * Wraps the recognition backend: an image is shrunk to about 200 KB of JPEG and uploaded, and the
 * returned URL is then sent for counting or for a region-box guess, whose encrypted replies are
 * decrypted on the device and mapped to app models. Recognition and box requests share one lazily
 * built device crypto identity. Each request sends that identity's session token, and its key id
 * decrypts the reply, so both must come from the same getReadyIdentity call. When a request fails
 * and recover accepts the error body, a fresh identity is fetched and the request is sent once
 * more. Most failures come back as Result failures or null, while coroutine cancellation is
 * rethrown.
 */
package com.jason.aismartcount.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.graphics.scale
import com.google.gson.Gson
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.DecryptDot
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RecognitionLimitErrorBody
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.RegionBoxApiResponse
import com.jason.aismartcount.security.DeviceCryptoIdentityManager
import com.jason.aismartcount.security.RecognitionCryptoService
import com.jason.aismartcount.utils.VisibleCountCalculator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class RecognitionRepository {
    private val apiService = RetrofitClient.apiService

    /**
     * Built on first use, so the application context is read from RetrofitClient only when the
     * first recognition or box request runs.
     */
    private val cryptoIdentity: DeviceCryptoIdentityManager by lazy {
        DeviceCryptoIdentityManager(RetrofitClient.getApplicationContext(), apiService)
    }

    private val recognitionCrypto = RecognitionCryptoService()

    /**
     * Upload budget in kilobytes; compressBitmap turns it into 200 * 1024 = 204800 bytes.
     */
    private val uploadTargetMaxSizeKB = 200
    /**
     * Any image wider or taller than this many pixels is downscaled by compressBitmap, whatever
     * its encoded size.
     */
    private val backendMaxRecognitionDimension = 2048

    /**
     * 上传图片
     */
    suspend fun uploadImage(
        bitmap: Bitmap,
        alreadyCompressed: Boolean = false
    ): Result<Pair<String, Bitmap>> {
        // Created before the try, so an I/O error here is thrown to the caller instead of becoming
        // a failure Result; once inside the try, the finally block deletes the file on every path.
        val tempFile = File.createTempFile("upload_", ".jpg")
        var uploadBitmap: Bitmap? = null
        return try {
            // With alreadyCompressed the caller's bitmap is sent as is; otherwise compressBitmap
            // returns a separate bitmap that this method owns until it is handed back on success.
            val bmp = if (alreadyCompressed) {
                bitmap
            } else {
                compressBitmap(bitmap, uploadTargetMaxSizeKB)
            }
            uploadBitmap = bmp

            // The request body is read from this file, not from memory, and it is always
            // re-encoded at quality 80, whatever quality compressBitmap settled on.
            FileOutputStream(tempFile).use { output ->
                uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
            }

            val requestFile = tempFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("file", tempFile.name, requestFile)
            val source = "android".toRequestBody("text/plain".toMediaTypeOrNull())

            val response = apiService.uploadImage(body, source)
            // Both the HTTP status and the envelope code must succeed; an HTTP 200 carrying any
            // other code is treated as a failure.
            if (response.isSuccessful && response.body()?.code == 200) {
                val url = response.body()?.data?.url
                if (url.isNullOrEmpty()) {
                    // Only a bitmap this method produced is recycled; the caller's own bitmap is
                    // never touched.
                    if (uploadBitmap != bitmap) uploadBitmap.recycle()
                    Result.failure(Exception("上传失败: URL为空"))
                } else {
                    // 返回 URL 和压缩后的 Bitmap
                    Result.success(Pair(url, uploadBitmap))
                }
            } else {
                if (uploadBitmap != bitmap) {
                    uploadBitmap.recycle()
                }
                Result.failure(Exception(response.body()?.message ?: "上传失败"))
            }
        } catch (e: CancellationException) {
            // Cancellation still frees the intermediate bitmap, then propagates so that coroutine
            // cancellation is not turned into a failure Result.
            if (uploadBitmap != null && uploadBitmap != bitmap) {
                uploadBitmap.recycle()
            }
            throw e
        } catch (e: Exception) {
            if (uploadBitmap != null && uploadBitmap != bitmap) {
                uploadBitmap.recycle()
            }
            Result.failure(e)
        } finally {
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    /**
     * 识别图片
     */
    suspend fun recognizeImage(
        imageUrl: String,
        materialType: String,
        uploadSource: String = "android_app",
        token: String,
        countConvertId: String? = null
    ): Result<APIRecognitionResult> = withContext(Dispatchers.IO) {
        // Read again only when logging a failure, to report the total time spent.
        val t0 = SystemClock.elapsedRealtime()
        try {
            Log.i(TAG, "[识别耗时] 开始 manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}")
            val tIdentity = SystemClock.elapsedRealtime()
            // The identity fetched here is used both for the request header and later for
            // decrypting the reply, so it is reassigned whenever the request is repeated.
            var identity = cryptoIdentity.getReadyIdentity(token)
            val identityMs = SystemClock.elapsedRealtime() - tIdentity
            Log.i(TAG, "[识别耗时] 加密身份就绪 ${identityMs}ms")

            val tReq = SystemClock.elapsedRealtime()
            var response = apiService.recognizeImage(
                token = "Bearer $token",
                cryptoSession = identity.sessionToken,
                imageUrl = imageUrl,
                materialType = materialType,
                secure = "true",
                uploadSource = uploadSource,
                countConvertId = countConvertId
            )
            val reqMs = SystemClock.elapsedRealtime() - tReq
            Log.i(TAG, "[识别耗时] 服务端响应 ${reqMs}ms, http=${response.code()}")
            if (!response.isSuccessful) {
                val rawError = response.errorBody()?.string().orEmpty()
                // A 402 means the recognition limit was reached and goes straight to
                // parseRecognitionLimitError; no identity recovery is attempted.
                if (response.code() == 402) {
                    return@withContext Result.failure(parseRecognitionLimitError(rawError))
                }
                // The error body can be read only once, so the same string is used for the 402
                // check and for recover. A false result leaves the first response in place, and
                // the check below reports it.
                if (cryptoIdentity.recover(token, rawError)) {
                    identity = cryptoIdentity.getReadyIdentity(token)
                    response = apiService.recognizeImage(
                        token = "Bearer $token",
                        cryptoSession = identity.sessionToken,
                        imageUrl = imageUrl,
                        materialType = materialType,
                        secure = "true",
                        uploadSource = uploadSource,
                        countConvertId = countConvertId
                    )
                    // A 402 on the repeated request is parsed the same way; any other failure of
                    // the repeated request falls through to the generic check below.
                    if (response.code() == 402) {
                        val retryError = response.errorBody()?.string().orEmpty()
                        return@withContext Result.failure(parseRecognitionLimitError(retryError))
                    }
                }
            }
            if (!response.isSuccessful || response.body() == null) {
                return@withContext Result.failure(Exception("识别失败: ${response.code()}"))
            }

            val body = response.body()!!
            val secureData = body.secureData ?: return@withContext Result.failure(
                Exception("服务端未返回 v2 加密识别结果")
            )
            val tDec = SystemClock.elapsedRealtime()
            // Decryption runs as blocking, interruptible work, so cancelling the coroutine
            // interrupts it instead of waiting for it to finish.
            val decrypted = runInterruptible(Dispatchers.IO) {
                recognitionCrypto.decrypt(secureData, identity.keyId)
            }
            Log.i(TAG, "[识别耗时] 本机解密 ${SystemClock.elapsedRealtime() - tDec}ms")
            // Fields inside the decrypted payload take precedence over the plain envelope fields,
            // and the envelope value is used only when the decrypted one is null.
            val effectiveFormat = decrypted.dotsFormat ?: body.dotsFormat
            val circles = decrypted.dots.map { it.toDot(effectiveFormat) }
            // An empty or missing decrypted material type falls back to the type the caller asked
            // for.
            val finalMaterialType = decrypted.materialType?.takeIf { it.isNotEmpty() } ?: materialType
            Result.success(
                APIRecognitionResult(
                    totalCount = decrypted.totalCount,
                    materialType = finalMaterialType,
                    dots = circles,
                    timestamp = decrypted.timestamp,
                    countConvertId = body.id.toString(),
                    markerShape = decrypted.markerShape ?: body.markerShape,
                    dotsFormat = effectiveFormat,
                    sharePrompt = decrypted.sharePrompt ?: body.sharePrompt
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val totalMs = SystemClock.elapsedRealtime() - t0
            Log.e(TAG, "[识别耗时] 失败 total=${totalMs}ms", e)
            Result.failure(e)
        }
    }

    private fun parseRecognitionLimitError(rawBody: String): RecognitionLimitException {
        // Malformed or empty JSON yields a null parse, so the fixed default message is used
        // instead.
        val parsed = runCatching {
            Gson().fromJson(rawBody, RecognitionLimitErrorBody::class.java)
        }.getOrNull()
        return RecognitionLimitException(
            message = parsed?.detail?.message ?: parsed?.message ?: "今日免费次数已用完，明日再来！",
            sharePrompt = parsed?.detail?.sharePrompt
        )
    }

    /**
     * Maps a decrypted marker to a Dot, either as a plain point or as a box that is reduced to a
     * centre and radius.
     */
    private fun DecryptDot.toDot(dotsFormat: String?): Dot {
        val isBoxFormat = dotsFormat.equals("box", ignoreCase = true) || hasBox()
        // The format string alone never selects the box path; hasBox() must also be true.
        // Otherwise x, y and r default to 0, and confidence prefers iou, then confidence, then
        // 1.0.
        if (!isBoxFormat || !hasBox()) {
            return Dot(
                x = x ?: 0f,
                y = y ?: 0f,
                confidence = iou ?: confidence ?: 1.0,
                r = r ?: 0f
            )
        }

        // The box path relies on x1, x2, y1 and y2 being non-null, and orders the corners so they
        // may arrive in either order.
        val left = min(x1!!, x2!!)
        val top = min(y1!!, y2!!)
        val right = max(x1, x2)
        val bottom = max(y1, y2)
        val width = (right - left).coerceAtLeast(0f)
        val height = (bottom - top).coerceAtLeast(0f)
        // Example: x1=10, x2=30, y1=50, y2=20 gives left 10, top 20, width 20, height 30, centre
        // (20, 35) and r = 15. Here confidence takes precedence over iou.
        return Dot(
            x = left + width / 2f,
            y = top + height / 2f,
            confidence = confidence ?: iou ?: 1.0,
            r = max(width, height) / 2f,
            x1 = left,
            y1 = top,
            x2 = right,
            y2 = bottom
        )
    }

    /**
     * 更新计数
     */
    suspend fun updateCount(id: String, circles: Int, token: String): Result<Unit> {
        return try {
            // The count is sent as given, and any successful HTTP status counts as success without
            // the body being read.
            val response = apiService.updateCount("Bearer $token", id, circles)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("更新失败: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 按可见圆点数量同步服务端计数，成功时返回该数量。
     */
    suspend fun syncServerCountWithVisibleDots(
        countConvertId: String,
        dots: List<Dot>,
        mode: RegionPreselectionMode,
        regionBox: RegionBox?,
        maskPaths: List<MaskPath>,
        token: String
    ): Result<Int> {
        // The count is worked out on the device from the dots, the preselection mode, the region
        // box and the masks, and only that number is sent to the server.
        val visible = VisibleCountCalculator.visibleCount(
            dots = dots,
            mode = mode,
            regionBox = regionBox,
            maskPaths = maskPaths
        )
        val updateResult = updateCount(countConvertId, visible, token)
        return if (updateResult.isSuccess) {
            Result.success(visible)
        } else {
            // A failed Result always carries an exception, so the non-null assertion holds.
            Result.failure(updateResult.exceptionOrNull()!!)
        }
    }

    /**
     * 预识别：获取候选区域框数据
     * 使用 getBoxData 接口
     *
     * @param imageUrl 图片 URL
     * @param imageWidth 图片实际宽度（像素）
     * @param imageHeight 图片实际高度（像素）
     */
    suspend fun fetchBoxDataForUI(
        imageUrl: String,
        imageWidth: Int,
        imageHeight: Int,
        token: String,
        countConvertId: String? = null
    ): RegionBox? {
        // Every failure, including network, decryption and parse errors, yields null rather than
        // an error result; a cancellation propagates.
        return try {
            var identity = cryptoIdentity.getReadyIdentity(token)
            var response = apiService.getBoxData(
                token = "Bearer $token",
                cryptoSession = identity.sessionToken,
                imageUrl = imageUrl,
                type = "box",
                uploadSource = "android_app",
                countConvertId = countConvertId
            )
            // There is no 402 handling here; a failure goes straight to recover, and a true result
            // leads to one repeated request with a fresh identity.
            if (!response.isSuccessful) {
                val rawError = response.errorBody()?.string().orEmpty()
                if (cryptoIdentity.recover(token, rawError)) {
                    identity = cryptoIdentity.getReadyIdentity(token)
                    response = apiService.getBoxData(
                        token = "Bearer $token",
                        cryptoSession = identity.sessionToken,
                        imageUrl = imageUrl,
                        type = "box",
                        uploadSource = "android_app",
                        countConvertId = countConvertId
                    )
                }
            }
            val body = response.body() ?: return null
            val secure = body.secureData ?: return null
            // The keyId comes from the identity used for the last request sent, which matches the
            // session that encrypted this reply.
            val plainJson = recognitionCrypto.decryptJson(secure, identity.keyId)
            val incomingBody = Gson().fromJson(plainJson, RegionBoxApiResponse::class.java) ?: return null

            val w = imageWidth.toFloat()
            val h = imageHeight.toFloat()
            // The decrypted envelope accepts either 0 or 200 as success, and the HTTP response
            // must also have succeeded.
            if (response.isSuccessful && (incomingBody.code == 0 || incomingBody.code == 200)) {
                // 优先用 dots；否则用 data
                val fromDots = incomingBody.dots?.firstOrNull()?.toRegionBox(w, h)
                // Only the first entry of dots is used; data is converted only when dots is
                // missing, empty, or its first entry gives no box.
                if (fromDots != null) fromDots else incomingBody.data?.toRegionBox(w, h)
            } else {
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns a new bitmap whose JPEG at the chosen quality fits within maxSizeKB where the search
     * finds one; the input bitmap is never recycled here.
     */
    internal fun compressBitmap(bitmap: Bitmap, maxSizeKB: Int): Bitmap {
        val maxSizeBytes = maxSizeKB * 1024

        val needsDimensionResize = bitmap.width > backendMaxRecognitionDimension ||
            bitmap.height > backendMaxRecognitionDimension

        val initStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, initStream)
        // An image within 2048 px that already fits at quality 90 is returned unchanged in
        // content. It is copied so the caller can recycle the result without affecting the input.
        if (!needsDimensionResize && initStream.size() <= maxSizeBytes) {
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }

        val totalPixels = bitmap.width * bitmap.height
        // An image within 2048 px on both sides has at most about 4.2 million pixels, so the 1600
        // px target applies only to images already over 2048 px, and only when they exceed 12
        // million pixels.
        val targetMaxDim = if (totalPixels > 12_000_000) 1600 else backendMaxRecognitionDimension
        val shouldResize = bitmap.width > targetMaxDim || bitmap.height > targetMaxDim
        var workingBitmap = bitmap
        var isScaled = false

        if (shouldResize) {
            // Example: 5000x4000 is 20 million pixels, so the target is 1600 and the factor is
            // min(0.32, 0.4) = 0.32, giving 1600x1280. A 4000x3000 image has exactly 12 million
            // pixels, so it keeps 2048 and becomes 2048x1536.
            val scaleFactor = min(
                targetMaxDim.toFloat() / bitmap.width,
                targetMaxDim.toFloat() / bitmap.height
            )
            val newWidth = (bitmap.width * scaleFactor).toInt().coerceAtLeast(1)
            val newHeight = (bitmap.height * scaleFactor).toInt().coerceAtLeast(1)
            workingBitmap = bitmap.scale(newWidth, newHeight)
            isScaled = true

            val scaledStream = ByteArrayOutputStream()
            workingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, scaledStream)
            // If the scaled image fits at quality 80 it is returned at once, without a quality
            // search.
            if (scaledStream.size() <= maxSizeBytes) {
                return workingBitmap
            }
        }
        val finalBestArray: ByteArray? = run {
            val probeStream = ByteArrayOutputStream()
            workingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, probeStream)
            // The ratio of the quality-80 size to the budget picks the search window. For example,
            // 1,200,000 bytes against 204800 gives about 5.86, which selects 0.2 to 0.6, so the
            // first try is quality 40.
            val ratio = probeStream.size().toDouble() / maxSizeBytes.toDouble()

            val (startQ, endQ) = when {
                ratio > 10.0 -> 0.1f to 0.5f
                ratio > 5.0 -> 0.2f to 0.6f
                else -> 0.3f to 0.8f
            }

            var low = startQ
            var high = endQ
            var bestResult: ByteArray? = null
            val maxLoop = 8

            // 二分查找满足大小限制的最高 JPEG 质量
            for (i in 0 until maxLoop) {
                // Each step halves the window, and quality is midQ * 100 truncated to an integer.
                val midQ = (low + high) / 2
                val stream = ByteArrayOutputStream()
                workingBitmap.compress(Bitmap.CompressFormat.JPEG, (midQ * 100).toInt(), stream)
                val size = stream.size()

                if (size <= maxSizeBytes) {
                    bestResult = stream.toByteArray()
                    low = midQ
                    // The search stops early when raising the quality can gain little (under 0.05)
                    // or the result already uses more than 85 percent of the budget, which is
                    // 174080 bytes at 200 KB.
                    if ((high - midQ) < 0.05f || abs(size - maxSizeBytes) < (maxSizeBytes * 0.15)) break
                } else {
                    high = midQ
                }
                // The loop runs at most 8 times, so at most 8 encodes happen besides the probe.
                if ((high - low) < 0.01f) break
            }
            bestResult
        }

        val finalBitmap = if (finalBestArray != null) {
            BitmapFactory.decodeByteArray(finalBestArray, 0, finalBestArray.size)
        } else {
            // If no quality in the window fits, the image is encoded at quality 10 and returned
            // even if it is still over the budget.
            val fallbackStream = ByteArrayOutputStream()
            workingBitmap.compress(Bitmap.CompressFormat.JPEG, 10, fallbackStream)
            BitmapFactory.decodeByteArray(fallbackStream.toByteArray(), 0, fallbackStream.size())
        }

        // Only the scaled intermediate is recycled here; the returned bitmap always comes from
        // decoding the JPEG bytes.
        if (isScaled && finalBitmap != workingBitmap) {
            workingBitmap.recycle()
        }

        return finalBitmap
    }

    companion object {
        private const val TAG = "RecognitionRepository"
    }
}
