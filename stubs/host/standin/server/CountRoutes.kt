// Stand-in server (see StandInServer): recognition (count-image-dots) and its region box, sealed in
// the V2 envelope, with a per-user daily quota. The AI model of the real server is replaced by a
// plain count that computes from the image: dark blobs (Otsu threshold, connected components),
// each blob's centre and radius a dot; the box is the blobs' bounding box. A share for reward
// (ShareRoutes) adds the day's extra recognitions; the 402 and the last free answer offer it.
package standin.server

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request

/** A counted image: the record the app keeps as countConvertId. */
class CountRecord(val id: Int, val user: StandInServer.User) {
    @Volatile var count = 0
}

class CountState {
    val records = ConcurrentHashMap<Int, CountRecord>()
    /** Recognitions used per "userId|day". */
    val used = ConcurrentHashMap<String, Int>()
    @Volatile var freePerDay = 20
}

val StandInServer.counts: CountState get() = stateOf { CountState() }

private val CHINA = ZoneId.of("Asia/Shanghai")

fun StandInServer.today(): String = Instant.ofEpochMilli(now()).atZone(CHINA).toLocalDate().toString()

/** Test hook: the number of free recognitions each user gets per day. */
fun StandInServer.setDailyRecognitionQuota(perDay: Int) {
    counts.freePerDay = perDay
}

/** Test hook: the user has already counted [n] pictures today. */
fun StandInServer.useRecognitions(userId: Int, n: Int) {
    counts.used.merge("$userId|${today()}", n, Int::plus)
}

/** One dark blob: pixel count, centroid and extent. */
private class Blob(val area: Int, val cx: Float, val cy: Float, val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * The dark blobs of an image: pixels darker than Otsu's threshold, joined 8-way; specks under
 * [minArea] pixels and a blob covering more than half the image (a background) are left out.
 */
private fun darkBlobs(bytes: ByteArray, minArea: Int = 12): List<Blob>? {
    val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
    val w = image.width
    val h = image.height
    val gray = IntArray(w * h)
    val histogram = IntArray(256)
    for (y in 0 until h) for (x in 0 until w) {
        val rgb = image.getRGB(x, y)
        val v = (299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000
        gray[y * w + x] = v
        histogram[v]++
    }
    // Otsu: the threshold that best separates the two classes of grey levels.
    val total = w * h
    val sum = histogram.indices.sumOf { it.toLong() * histogram[it] }
    var sumBelow = 0L
    var countBelow = 0
    var best = -1.0
    var threshold = 127
    for (t in 0 until 256) {
        countBelow += histogram[t]
        if (countBelow == 0) continue
        val countAbove = total - countBelow
        if (countAbove == 0) break
        sumBelow += t.toLong() * histogram[t]
        val meanBelow = sumBelow.toDouble() / countBelow
        val meanAbove = (sum - sumBelow).toDouble() / countAbove
        val between = countBelow.toDouble() * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove)
        if (between > best) {
            best = between
            threshold = t
        }
    }
    val seen = BooleanArray(total)
    val stack = IntArray(total)
    val blobs = mutableListOf<Blob>()
    for (start in 0 until total) {
        if (seen[start] || gray[start] > threshold) continue
        seen[start] = true
        var top = 0
        stack[top++] = start
        var area = 0
        var sx = 0L
        var sy = 0L
        var left = w; var right = 0; var up = h; var down = 0
        while (top > 0) {
            val p = stack[--top]
            val px = p % w
            val py = p / w
            area++; sx += px; sy += py
            left = minOf(left, px); right = max(right, px); up = minOf(up, py); down = max(down, py)
            for (dy in -1..1) for (dx in -1..1) {
                val nx = px + dx
                val ny = py + dy
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                val q = ny * w + nx
                if (!seen[q] && gray[q] <= threshold) {
                    seen[q] = true
                    stack[top++] = q
                }
            }
        }
        if (area >= minArea && area * 2 <= total) {
            blobs += Blob(area, sx.toFloat() / area + 0.5f, sy.toFloat() / area + 0.5f, left, up, right + 1, down + 1)
        }
    }
    return blobs
}

private val imageClient by lazy {
    OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
}

/** The image behind [url]: an upload of this server, else whatever the URL serves. */
private fun StandInServer.imageBytes(url: String): ByteArray? = uploadedImage(url) ?: runCatching {
    imageClient.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
}.getOrNull()

private fun StandInServer.countError(status: Int, code: String, message: String) =
    json(status, mapOf("code" to code, "message" to message, "detail" to message))

internal fun StandInServer.countRoutes() {
    route("POST", "/api/v1/count/count-image-dots") { call ->
        authorized(call) { user ->
            if (call.header("X-Crypto-Version") != "2") {
                return@authorized countError(400, "CRYPTO_SESSION_UPGRADE_REQUIRED", "请升级加密会话")
            }
            val session = cryptoSession(call, user)
                ?: return@authorized countError(400, "CRYPTO_SESSION_INVALID", "加密会话无效")
            val key = deviceKeyOf(session)
                ?: return@authorized countError(400, "CRYPTO_KEY_REQUIRED", "设备公钥未登记")
            val url = call.query("img_url")
                ?: return@authorized json(400, mapOf("detail" to "缺少图片地址"))
            val type = call.query("type").orEmpty().ifBlank { "circle" }
            val isBox = type == "box"
            if (!isBox && call.query("secure") != "true") {
                return@authorized json(400, mapOf("detail" to "只支持加密识别"))
            }
            val quotaKey = "${user.id}|${today()}"
            // The day's free recognitions plus those a share for reward added (ShareRoutes).
            val allowed = counts.freePerDay + extraRecognitionsToday(user.id)
            if (!isBox && (counts.used[quotaKey] ?: 0) >= allowed) {
                val message = "今日免费次数已用完，明日再来！"
                val detail = mapOf("message" to message, "share_prompt" to sharePromptFor(user.id))
                return@authorized json(402, mapOf("detail" to detail, "message" to message))
            }
            val blobs = imageBytes(url)?.let { darkBlobs(it) }
                ?: return@authorized json(400, mapOf("detail" to "图片无法读取"))
            if (isBox) {
                val box = blobs.takeIf { it.isNotEmpty() }?.let { list ->
                    mapOf(
                        "x1" to list.minOf { it.left }, "y1" to list.minOf { it.top },
                        "x2" to list.maxOf { it.right }, "y2" to list.maxOf { it.bottom }
                    )
                }
                val plain = gson.toJson(mapOf("code" to 0, "message" to "ok", "dots" to listOfNotNull(box)))
                return@authorized ok(mapOf("code" to 0, "message" to "ok", "secure_data" to seal(key, plain)))
            }
            val used = counts.used.merge(quotaKey, 1, Int::plus)!!
            val counted = blobs.map { blob ->
                val r = max(blob.right - blob.left, blob.bottom - blob.top) / 2f
                mapOf(
                    "x" to blob.cx, "y" to blob.cy, "r" to r,
                    // How round the blob is: its area against the circle of its radius.
                    "confidence" to (blob.area / (PI * r * r)).coerceAtMost(1.0)
                )
            }
            // Every recognition is kept in the history; counting again with the record's id updates it.
            val id = addHistoryRecord(user, url, type, counted, id = call.query("id")?.toIntOrNull())
            val record = counts.records[id]?.takeIf { it.user.id == user.id }
                ?: CountRecord(id, user).also { counts.records[it.id] = it }
            record.count = counted.size
            val timestamp = Instant.ofEpochMilli(now()).atZone(CHINA).toOffsetDateTime().toString()
            val plain = gson.toJson(mapOf(
                "status" to "success", "timestamp" to timestamp, "total_count" to counted.size,
                "material_type" to type, "code" to 200, "dots" to counted
            ))
            log("count ${record.id} ${counted.size}")
            ok(mapOf(
                "id" to record.id, "total_count" to counted.size, "status" to "success", "code" to 200,
                "timestamp" to timestamp, "material_type" to type, "secure_data" to seal(key, plain),
                // The last free recognition of the day comes with the offer to unlock more.
                "share_prompt" to if (used == allowed) sharePromptFor(user.id) else null
            ))
        }
    }
}
