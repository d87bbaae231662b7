// Stand-in server (see StandInServer): image upload, and the uploaded images served back at the
// URL the upload returns.
package standin.server

import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

class UploadState {
    /** Uploaded files by name: content type and bytes. */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
}

val StandInServer.uploads: UploadState get() = stateOf { UploadState() }

/** The bytes behind an image URL this server returned, or null. */
fun StandInServer.uploadedImage(url: String): ByteArray? =
    url.takeIf { it.startsWith("$baseUrl/uploads/") }?.substringAfterLast('/')?.let { uploads.files[it]?.second }

internal fun StandInServer.uploadRoutes() {
    route("POST", "/api/v1/upload/image") { call ->
        val type = call.header("Content-Type")?.toMediaTypeOrNull()
        val boundary = type?.parameter("boundary")
            ?: return@route refuse(400, "需要 multipart 上传")
        var file: Pair<String, ByteArray>? = null
        var source: String? = null
        MultipartReader(Buffer().write(call.request.body.clone().readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val data = part.body.readByteArray()
                when {
                    disposition.contains("name=\"file\"") ->
                        file = (part.headers["Content-Type"] ?: "application/octet-stream") to data
                    disposition.contains("name=\"upload_source\"") -> source = String(data)
                }
            }
        }
        val (contentType, data) = file?.takeIf { it.second.isNotEmpty() }
            ?: return@route refuse(400, "缺少图片文件")
        if (!contentType.startsWith("image/")) {
            return@route refuse(400, "只支持图片")
        }
        val extension = contentType.substringAfter('/').substringBefore(';').replace("jpeg", "jpg")
        val name = randomId("img_", 10) + "." + extension
        uploads.files[name] = contentType to data
        envelope(mapOf(
            "url" to "$baseUrl/uploads/$name",
            "filename" to name,
            "size" to data.size,
            "content_type" to contentType,
            "platform" to (source ?: "android")
        ), "上传成功")
    }

    route("GET", "/uploads/{name}") { call ->
        val (contentType, data) = uploads.files[call.params["name"]]
            ?: return@route json(404, mapOf("detail" to "Not Found"))
        bytes(200, contentType, data)
    }
}
