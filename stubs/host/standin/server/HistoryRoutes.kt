// Stand-in server (see StandInServer): the recognition history. Each recognition the server runs
// becomes a record here (addHistoryRecord, called by the recognition endpoint); the app lists them
// page by page, opens one with its dots, and deletes one or many.
package standin.server

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** One counted image of one user; [dots] are JSON objects (x, y, r, confidence, optional box). */
class HistoryEntry(
    val id: Int,
    val userId: Int,
    @Volatile var imageUrl: String?,
    @Volatile var convertType: String,
    @Volatile var dots: List<Map<String, Any?>>,
    val createdAt: Long,
    @Volatile var circles: Int = dots.size
)

class HistoryState {
    val records = ConcurrentHashMap<Int, HistoryEntry>()
    val nextId = AtomicInteger(1000)
}

val StandInServer.history: HistoryState get() = stateOf { HistoryState() }

/**
 * Keeps the outcome of a recognition as a history record of [user] and returns its id (the app's
 * count_convert_id). With the [id] of one of the user's records (counted again, e.g. with another
 * material or cropped) that record takes the new outcome. Dots without an "id" get one.
 */
fun StandInServer.addHistoryRecord(
    user: StandInServer.User,
    imageUrl: String?,
    convertType: String,
    dots: List<Map<String, Any?>>,
    createdAt: Long = now(),
    id: Int? = null
): Int {
    val existing = id?.let { history.records[it] }?.takeIf { it.userId == user.id }
    val recordId = existing?.id ?: history.nextId.incrementAndGet()
    val withIds = dots.mapIndexed { i, dot -> if (dot["id"] != null) dot else dot + ("id" to "d${recordId}_$i") }
    if (existing == null) {
        history.records[recordId] = HistoryEntry(recordId, user.id, imageUrl, convertType, withIds, createdAt)
    } else {
        existing.imageUrl = imageUrl
        existing.convertType = convertType
        existing.dots = withIds
        existing.circles = withIds.size
    }
    return recordId
}

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

private fun time(ms: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(TIME)

/** The user's record [id], or null when it is missing or someone else's. */
internal fun StandInServer.ownRecord(user: StandInServer.User, id: String?): HistoryEntry? =
    id?.toIntOrNull()?.let { history.records[it] }?.takeIf { it.userId == user.id }

internal fun StandInServer.historyRoutes() {
    route("GET", "/api/v1/count/history") { call ->
        authorized(call) { user ->
            val (page, size) = call.paging("page_size", 20)
            val type = call.query("convert_type")?.takeIf { it.isNotBlank() }
            val mine = history.records.values
                .filter { it.userId == user.id && (type == null || it.convertType == type) }
                .sortedWith(compareByDescending<HistoryEntry> { it.createdAt }.thenByDescending { it.id })
            val rows = mine.slicePage(page, size).map {
                mapOf(
                    "id" to it.id, "user_id" to it.userId, "old_img" to it.imageUrl, "new_img" to null,
                    "circles" to it.circles, "convert_type" to it.convertType, "gmt_create" to time(it.createdAt)
                )
            }
            envelope(mapOf(
                "records" to rows, "total" to mine.size, "page" to page, "page_size" to size,
                "total_pages" to (mine.size + size - 1) / size
            ), "获取成功")
        }
    }

    route("GET", "/api/v1/count/history/{id}") { call ->
        authorized(call) { user ->
            val record = ownRecord(user, call.params["id"])
                ?: return@authorized refuse(404, "记录不存在")
            envelope(mapOf(
                "id" to record.id, "count_convert_id" to record.id.toString(),
                "material_type" to record.convertType, "total_count" to record.circles,
                "image_url" to record.imageUrl, "dots" to record.dots,
                "created_at" to time(record.createdAt)
            ), "获取成功")
        }
    }

    route("DELETE", "/api/v1/count/history/{id}") { call ->
        authorized(call) { user ->
            val record = ownRecord(user, call.params["id"])
                ?: return@authorized refuse(404, "记录不存在或已删除")
            history.records.remove(record.id)
            envelope(null, "删除成功")
        }
    }

    route("POST", "/api/v1/count/history/batch-delete") { call ->
        authorized(call) { user ->
            val ids = call.json().getAsJsonArray("ids")?.map { it.asString }.orEmpty()
            if (ids.isEmpty() || ids.size > 100) {
                return@authorized refuse(422, "ids 需为1-100条")
            }
            val failed = ids.filter { id -> ownRecord(user, id)?.let { history.records.remove(it.id) } == null }
            val deleted = ids.size - failed.size
            if (deleted == 0) {
                // Nothing of the request could be deleted: refused as a whole.
                return@authorized ok(mapOf("code" to 404, "message" to "删除失败：记录不存在或已删除", "data" to null))
            }
            envelope(mapOf(
                "success" to failed.isEmpty(), "deleted" to deleted, "failed" to failed.size, "failed_ids" to failed
            ), "删除${deleted}条")
        }
    }
}
