// Stand-in server (see StandInServer): feedback with its photos (uploaded first through UploadRoutes)
// and its conversation. The support staff can't be had: a test replies through replyToFeedback.
package standin.server

import java.util.concurrent.CopyOnWriteArrayList

class FeedbackMessage(val id: String, val feedbackId: String, val senderType: String, val senderId: Int?, val content: String, val createdAt: Long)

class Feedback(val id: String, val userId: Int?, val content: String, val images: List<String>, val createdAt: Long) {
    val messages = CopyOnWriteArrayList<FeedbackMessage>()
    val lastAdmin get() = messages.lastOrNull { it.senderType == "admin" }
}

class FeedbackState {
    val feedbacks = CopyOnWriteArrayList<Feedback>()
}

val StandInServer.feedback: FeedbackState get() = stateOf { FeedbackState() }

private fun StandInServer.item(f: Feedback): Map<String, Any?> = mapOf(
    "id" to f.id, "content" to f.content, "contact" to null, "images" to f.images,
    "admin_reply" to f.lastAdmin?.content, "reply_time" to f.lastAdmin?.createdAt?.let(::isoTime),
    "created_at" to isoTime(f.createdAt), "status" to if (f.messages.lastOrNull()?.senderType == "admin") "replied" else "pending",
)

private fun message(m: FeedbackMessage): Map<String, Any?> = mapOf(
    "id" to m.id, "feedback_id" to m.feedbackId, "sender_type" to m.senderType, "sender_id" to m.senderId?.toString(),
    "content" to m.content, "images" to emptyList<String>(), "created_at" to isoTime(m.createdAt),
)

/** Test hook (the support staff): an admin reply to the feedback, appended to its conversation. */
fun StandInServer.replyToFeedback(feedbackId: String, content: String): Boolean {
    val f = feedback.feedbacks.firstOrNull { it.id == feedbackId } ?: return false
    f.messages += FeedbackMessage(randomId("fm_", 8), f.id, "admin", null, content, now())
    return true
}

internal fun StandInServer.feedbackRoutes() {
    // Login is optional here: a token that is sent must be valid; without one the feedback is anonymous.
    route("POST", "/api/v1/feedback/submit") { call ->
        val submit = { userId: Int? ->
            val body = call.json()
            val content = body.get("content")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            val images = body.getAsJsonArray("images")?.map { it.asString }.orEmpty()
            when {
                content.isEmpty() -> refuse(400, "反馈内容不能为空")
                images.any { uploadedImage(it) == null } -> refuse(400, "图片无效，请重新上传")
                else -> {
                    val f = Feedback(randomId("fb_", 8), userId, content, images, now())
                    feedback.feedbacks += f
                    log("feedback ${f.id} ${images.size}")
                    envelope(mapOf("success" to true, "message" to "感谢您的反馈"), "提交成功")
                }
            }
        }
        if (bearer(call) == null) submit(null) else authorized(call) { submit(it.id) }
    }

    route("GET", "/api/v1/feedback/list") { call ->
        authorized(call) { user ->
            val (page, size) = call.paging("page_size", 10)
            val mine = feedback.feedbacks.filter { it.userId == user.id }.sortedByDescending { it.createdAt }
            envelope(mapOf("items" to mine.slicePage(page, size).map { item(it) }, "total" to mine.size))
        }
    }

    route("GET", "/api/v1/feedback/{id}") { call ->
        authorized(call) { user ->
            val f = feedback.feedbacks.firstOrNull { it.id == call.params["id"] && it.userId == user.id }
                ?: return@authorized refuse(404, "反馈不存在")
            envelope(item(f))
        }
    }

    route("GET", "/api/v1/feedback/{id}/messages") { call ->
        authorized(call) { user ->
            val f = feedback.feedbacks.firstOrNull { it.id == call.params["id"] && it.userId == user.id }
                ?: return@authorized refuse(404, "反馈不存在")
            envelope(mapOf("items" to f.messages.map(::message)))
        }
    }

    route("POST", "/api/v1/feedback/{id}/messages") { call ->
        authorized(call) { user ->
            val f = feedback.feedbacks.firstOrNull { it.id == call.params["id"] && it.userId == user.id }
                ?: return@authorized refuse(404, "反馈不存在")
            val content = call.json().get("content")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            if (content.isEmpty()) return@authorized refuse(400, "消息内容不能为空")
            val m = FeedbackMessage(randomId("fm_", 8), f.id, "user", user.id, content, now())
            f.messages += m
            envelope(mapOf("message" to message(m)))
        }
    }
}
