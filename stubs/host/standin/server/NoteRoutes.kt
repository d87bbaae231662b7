// Stand-in server (see StandInServer): measurement notes, at most one per user and recognition
// record (count_convert_id). Save creates or updates it; it is read back by note id or by record.
package standin.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class NoteEntry(val id: Int, val userId: Int, val countConvertId: String, val createdAt: Long) {
    @Volatile var fields: Map<String, Any?> = emptyMap()
    @Volatile var updatedAt: Long = createdAt
}

class NoteState {
    val notes = ConcurrentHashMap<Int, NoteEntry>()
    val nextId = AtomicInteger(0)
}

val StandInServer.notes: NoteState get() = stateOf { NoteState() }

private fun StandInServer.noteOf(user: StandInServer.User, countConvertId: String?): NoteEntry? =
    notes.notes.values.firstOrNull { it.userId == user.id && it.countConvertId == countConvertId }

private fun StandInServer.noteById(user: StandInServer.User, id: String?): NoteEntry? =
    id?.toIntOrNull()?.let { notes.notes[it] }?.takeIf { it.userId == user.id }

internal fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

/** The request's fields, or the problem with them. */
private fun noteFields(body: JsonObject): Pair<Map<String, Any?>?, String?> {
    val value = body.get("measurement_value")?.takeIf { !it.isJsonNull }?.asDouble
    val quantity = body.get("quantity")?.takeIf { !it.isJsonNull }?.asInt
    return when {
        value == null || value <= 0 -> null to "measurement_value 必须大于0"
        quantity == null || quantity < 0 -> null to "quantity 无效"
        body.text("measurement_category").isNullOrBlank() -> null to "measurement_category 不能为空"
        else -> mapOf(
            "quantity" to quantity, "quantity_unit" to (body.text("quantity_unit") ?: "根"),
            "measurement_category" to body.text("measurement_category"), "measurement_value" to value,
            "unit_name" to body.text("unit_name"), "notes" to body.text("notes"),
            "material_type" to body.text("material_type")
        ) to null
    }
}

private fun NoteEntry.json() = fields + mapOf(
    "id" to id.toString(), "count_convert_id" to countConvertId, "created_at" to createdAt, "updated_at" to updatedAt
)

private fun StandInServer.saved(note: NoteEntry, message: String) =
    ok(mapOf("code" to 200, "message" to message, "success" to true, "error" to null,
        "data" to mapOf("id" to note.id.toString(), "note_id" to note.id.toString())))

private fun StandInServer.refused(status: Int, message: String) =
    json(status, mapOf("code" to status, "message" to message, "success" to false, "error" to message))

internal fun StandInServer.noteRoutes() {
    route("POST", "/api/v1/notes/save") { call ->
        authorized(call) { user ->
            val body = call.json()
            val cid = body.text("count_convert_id")?.takeIf { it.isNotBlank() }
                ?: return@authorized refused(422, "count_convert_id 不能为空")
            if (ownRecord(user, cid) == null) return@authorized refused(404, "识别记录不存在")
            val (fields, problem) = noteFields(body)
            if (fields == null) return@authorized refused(422, problem!!)
            val existing = noteOf(user, cid)
            val note = existing ?: NoteEntry(notes.nextId.incrementAndGet(), user.id, cid, now())
            note.fields = fields
            note.updatedAt = now()
            notes.notes[note.id] = note
            saved(note, if (existing == null) "保存成功" else "更新成功")
        }
    }

    route("PUT", "/api/v1/notes/update") { call ->
        authorized(call) { user ->
            val note = noteById(user, call.query("note_id")) ?: return@authorized refused(404, "备注不存在")
            val (fields, problem) = noteFields(call.json())
            if (fields == null) return@authorized refused(422, problem!!)
            note.fields = fields
            note.updatedAt = now()
            saved(note, "更新成功")
        }
    }

    route("GET", "/api/v1/notes/get") { call ->
        authorized(call) { user ->
            val note = noteById(user, call.query("note_id")) ?: return@authorized refused(404, "备注不存在")
            ok(mapOf("success" to true, "code" to 200, "message" to "获取成功", "data" to note.json()))
        }
    }

    route("GET", "/api/v1/notes/check-count-convert") { call ->
        authorized(call) { user ->
            val note = noteOf(user, call.query("count_convert_id"))
            ok(mapOf("exists" to (note != null), "id" to note?.id))
        }
    }

    route("GET", "/api/v1/note/{count_convert_id}") { call ->
        authorized(call) { user ->
            val note = noteOf(user, call.params["count_convert_id"]) ?: return@authorized refused(404, "备注不存在")
            saved(note, "获取成功")
        }
    }

    route("DELETE", "/api/v1/note/{count_convert_id}") { call ->
        authorized(call) { user ->
            val note = noteOf(user, call.params["count_convert_id"]) ?: return@authorized refused(404, "备注不存在")
            notes.notes.remove(note.id)
            envelope(null, "删除成功")
        }
    }
}
