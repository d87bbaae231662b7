// Stand-in server (see StandInServer): the count sync of an edited result. The app sends the count
// of visible dots after a recognition, a crop or a saved edit; the server keeps it on the record,
// both the recognition's record (CountRoutes) and its history row (HistoryRoutes).
package standin.server

/** Test hook: every count the app sent, in order, as (record id, count). */
class ResultState {
    val updates = java.util.Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
}

val StandInServer.results: ResultState get() = stateOf { ResultState() }

internal fun StandInServer.resultRoutes() {
    route("POST", "/api/v1/count/update") { call ->
        authorized(call) { user ->
            val id = call.query("id")?.toIntOrNull()
            val circles = call.query("circles")?.toIntOrNull()?.takeIf { it >= 0 }
            if (id == null || circles == null) {
                return@authorized refuse(422, "id 与 circles 需为非负整数")
            }
            val record = counts.records[id]?.takeIf { it.user.id == user.id }
            val row = ownRecord(user, id.toString())
            if (record == null && row == null) {
                return@authorized refuse(404, "记录不存在")
            }
            record?.count = circles
            row?.circles = circles
            results.updates += id to circles
            log("count-update $id $circles")
            envelope(mapOf("id" to id, "circles" to circles), "更新成功")
        }
    }
}
