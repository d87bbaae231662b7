// Stand-in server (see StandInServer): official notices, shipped in membership-data.json beside this
// file, with each user's read marks; a notice that has a page is served at /notices/{id}.
package standin.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class NotificationState(val notices: List<JsonObject>) {
    /** Read notice ids by user id. */
    val read = ConcurrentHashMap<Int, MutableSet<String>>()
}

val StandInServer.notifications: NotificationState
    get() = stateOf { NotificationState(standInData().getAsJsonArray("notices").map { it.asJsonObject }) }

private fun StandInServer.notice(id: String?) = notifications.notices.firstOrNull { it.get("id").asString == id }

private fun StandInServer.isRead(userId: Int, id: String) = notifications.read[userId]?.contains(id) == true

private fun StandInServer.noticeItem(notice: JsonObject, userId: Int): Map<String, Any?> {
    val id = notice.get("id").asString
    return mapOf(
        "id" to id,
        "title" to notice.get("title").asString,
        "content" to notice.get("content").asString,
        "type" to notice.get("type").asString,
        "created_at" to notice.get("created_at").asString,
        "is_read" to isRead(userId, id),
        "action_url" to if (notice.get("page").asBoolean) "$baseUrl/notices/$id" else null,
        "priority" to notice.get("priority").asInt,
    )
}

private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

internal fun StandInServer.notificationRoutes() {
    route("GET", "/api/v1/notifications") { call ->
        authorized(call) { user ->
            val (page, size) = call.paging("page_size", 20)
            val all = notifications.notices.sortedByDescending { it.get("created_at").asString }
            val items = all.slicePage(page, size).map { noticeItem(it, user.id) }
            envelope(mapOf("items" to items, "total" to all.size))
        }
    }

    route("GET", "/api/v1/notifications/unread-count") { call ->
        authorized(call) { user ->
            envelope(mapOf("unread_count" to notifications.notices.count { !isRead(user.id, it.get("id").asString) }))
        }
    }

    route("GET", "/api/v1/notifications/{id}") { call ->
        authorized(call) { user ->
            val notice = notice(call.params["id"]) ?: return@authorized refuse(404, "通知不存在")
            envelope(noticeItem(notice, user.id))
        }
    }

    route("POST", "/api/v1/notifications/{id}/read") { call ->
        authorized(call) { user ->
            val notice = notice(call.params["id"]) ?: return@authorized refuse(404, "通知不存在")
            val id = notice.get("id").asString
            notifications.read.getOrPut(user.id) { ConcurrentHashMap.newKeySet() } += id
            envelope(mapOf("id" to id, "is_read" to true))
        }
    }

    route("GET", "/notices/{id}") { call ->
        val notice = notice(call.params["id"])?.takeIf { it.get("page").asBoolean }
            ?: return@route json(404, mapOf("detail" to "Not Found"))
        val page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${html(notice.get("title").asString)}</title></head>" +
            "<body><h1>${html(notice.get("title").asString)}</h1><p>${html(notice.get("content").asString)}</p></body></html>"
        bytes(200, "text/html; charset=utf-8", page.toByteArray())
    }
}
