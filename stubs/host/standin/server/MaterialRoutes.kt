// Stand-in server (see StandInServer): the material category list (ETag / X-Version / 304), the
// example pictures it names, hot search terms ranked from the search events, and those events.
// The list starts from the data file material-categories.json beside this file.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class MaterialState(initial: JsonArray) {
    /** The published list (image fields as paths on this server) and its version. */
    @Volatile var categories: JsonArray = initial
    @Volatile var version = 1
    /** Every search event accepted, as the body the app sent. */
    val events = CopyOnWriteArrayList<JsonObject>()
    /** Category list calls: status answered, for tests. */
    val listCalls = CopyOnWriteArrayList<Int>()
}

private fun loadCategoryData(): JsonArray {
    val text = MaterialState::class.java.getResourceAsStream("material-categories.json")!!
        .bufferedReader().use { it.readText() }
    return JsonParser.parseString(text).asJsonObject.getAsJsonArray("categories")
}

val StandInServer.materials: MaterialState get() = stateOf { MaterialState(loadCategoryData()) }

private val SEARCH_EVENTS = setOf("search_submit", "empty_result", "result_click", "similar_click")

/** The list as the app gets it: image paths made absolute on this server. */
private fun StandInServer.publishedCategories(): JsonArray = JsonArray().also { out ->
    materials.categories.forEach { element ->
        val item = element.asJsonObject.deepCopy()
        val image = item.get("image")?.asString.orEmpty()
        if (image.startsWith("/")) item.addProperty("image", baseUrl + image)
        out.add(item)
    }
}

/** The ETag is the SHA-256 of the published list and its version. */
private fun StandInServer.etagOf(version: Int, published: JsonArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest("$version|${gson.toJson(published)}".toByteArray())
    return digest.take(8).joinToString("") { "%02x".format(it) }
}

/** Test hook: the server publishes a changed list; its version goes up and its ETag changes. */
fun StandInServer.publishMaterialCategories(change: (JsonArray) -> Unit) {
    synchronized(materials) {
        val list = materials.categories.deepCopy()
        change(list)
        materials.categories = list
        materials.version += 1
    }
}

/** A sample picture for a category: round pieces in rows on a grey ground, as a photo of a stack. */
private fun samplePicture(id: String): ByteArray {
    val image = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(0xC8, 0xC8, 0xC8)
    g.fillRect(0, 0, image.width, image.height)
    val count = 6 + Math.floorMod(id.hashCode(), 10)
    g.color = Color(0x50, 0x50, 0x58)
    repeat(count) { i -> g.fillOval(30 + (i % 5) * 90, 30 + (i / 5) * 110, 70, 70) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}

internal fun StandInServer.materialRoutes() {
    route("GET", "/api/v1/material-categories") { call ->
        val version = materials.version
        val published = publishedCategories()
        val etag = etagOf(version, published)
        val ifNoneMatch = call.header("If-None-Match")?.trim()?.removePrefix("W/")?.trim('"')
        val xVersion = call.header("X-Version")?.trim()?.toIntOrNull()
        // A client that holds the current list, by its ETag or else its version, gets no body.
        val current = if (ifNoneMatch != null) ifNoneMatch == etag else xVersion == version
        materials.listCalls += if (current) 304 else 200
        if (current) {
            return@route json(304, null).setBody("").setHeader("ETag", "\"$etag\"")
                .setHeader("X-Version", version.toString())
        }
        ok(mapOf("categories" to published, "version" to version, "etag" to etag))
            .setHeader("ETag", "\"$etag\"").setHeader("X-Version", version.toString())
    }

    route("GET", "/material-images/{name}") { call ->
        val id = call.params["name"].orEmpty().substringBeforeLast('.')
        val known = materials.categories.any { it.asJsonObject.get("id")?.asString == id }
        if (!known) return@route json(404, mapOf("detail" to "Not Found"))
        bytes(200, "image/jpeg", samplePicture(id))
    }

    route("GET", "/api/v1/material-search/hot") { call ->
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 20) ?: 5
        // Categories ranked by how often a search led to them, then by the list's own order.
        val clicks = materials.events
            .filter { it.get("event")?.asString in setOf("result_click", "similar_click") }
            .mapNotNull { it.get("category_id")?.takeIf { id -> !id.isJsonNull }?.asString }
            .groupingBy { it }.eachCount()
        val ranked = materials.categories.map { it.asJsonObject }
            .filter { it.get("is_visible")?.asBoolean != false }
            .sortedWith(compareBy({ -(clicks[it.get("id").asString] ?: 0) }, { it.get("display_order")?.asInt ?: 0 }))
            .take(limit)
        val items = ranked.mapIndexed { i, c ->
            mapOf("category_id" to c.get("id").asString, "name" to c.get("name").asString, "rank" to i + 1)
        }
        ok(mapOf("success" to true, "data" to mapOf(
            "items" to items,
            "updated_at" to Instant.ofEpochMilli(now()).toString()
        )))
    }

    route("POST", "/api/v1/material-search/events") { call ->
        authorized(call) { _ ->
            val body = call.json()
            val event = body.get("event")?.asString
            val query = body.get("query")?.asString.orEmpty()
            when {
                call.header("X-Device-ID").isNullOrBlank() ->
                    json(400, mapOf("detail" to "缺少设备标识"))
                event !in SEARCH_EVENTS -> json(422, mapOf("detail" to "未知事件"))
                query.isBlank() || query.length > 50 -> json(422, mapOf("detail" to "搜索词无效"))
                body.get("search_session_id")?.asString.isNullOrBlank() ->
                    json(422, mapOf("detail" to "缺少搜索会话"))
                else -> {
                    materials.events += body
                    log("search-event ${call.header("X-Device-ID")} $event")
                    json(204, null).setBody("")
                }
            }
        }
    }
}
