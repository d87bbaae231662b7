// Stand-in server (see StandInServer): the app's share texts (share-config) and share-for-reward:
// a user who has not claimed today is offered a Moments share with a one-time claim token; a
// claim with that token after a completed share grants the day's extra recognitions.
package standin.server

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class ShareConfigState {
    @Volatile var enabled = true
    @Volatile var version = 1
    @Volatile var updatedAt: Long = 0L
    /** Texts by field name as the app reads them (title, desc, url, wechat_title, ...). */
    val texts = ConcurrentHashMap(mapOf(
        "title" to "智能点数",
        "desc" to "拍照自动点数，钢管钢筋木方一拍就知道",
        "url" to "https://www.smart-count.example/app",
        "copy_link_text" to "智能点数：拍照自动点数 https://www.smart-count.example/app"
    ))
}

class ShareRewardState {
    /** Claim tokens issued: token → user id and day; removed once claimed. */
    val tokens = ConcurrentHashMap<String, Pair<Int, String>>()
    /** Extra recognitions granted per "userId|day". */
    val granted = ConcurrentHashMap<String, Int>()
    /** Share events already rewarded, so one event claims once. */
    val events = ConcurrentHashMap.newKeySet<String>()
}

val StandInServer.shareConfig: ShareConfigState get() = stateOf { ShareConfigState().also { it.updatedAt = now() } }
val StandInServer.shareRewards: ShareRewardState get() = stateOf { ShareRewardState() }

const val SHARE_REWARD_CAMPAIGN = "moments_daily_unlimited"
/** What one day's reward adds to the free quota: in practice no limit that day. */
const val SHARE_REWARD_EXTRA_RECOGNITIONS = 1000

/** Test hook: the server's share texts change (null removes a field); the version goes up. */
fun StandInServer.updateShareConfig(enabled: Boolean = shareConfig.enabled, vararg texts: Pair<String, String?>) {
    shareConfig.enabled = enabled
    texts.forEach { (key, value) -> if (value == null) shareConfig.texts.remove(key) else shareConfig.texts[key] = value }
    shareConfig.version += 1
    shareConfig.updatedAt = now()
}

/** Extra recognitions the user earned today by sharing; the recognition quota adds them. */
fun StandInServer.extraRecognitionsToday(userId: Int): Int = shareRewards.granted["$userId|${today()}"] ?: 0

/**
 * The share prompt for a user who has not claimed today (with a fresh one-time claim token), or
 * null. Recognition answers and their 402 bodies carry it as share_prompt.
 */
fun StandInServer.sharePromptFor(userId: Int): Map<String, Any?>? {
    if (extraRecognitionsToday(userId) > 0) return null
    val token = randomId("sct_", 16)
    shareRewards.tokens[token] = userId to today()
    val texts = shareConfig.texts
    return mapOf(
        "should_show" to true,
        "force" to false,
        "campaign_id" to SHARE_REWARD_CAMPAIGN,
        "claim_token" to token,
        "title" to "解锁今日不限次数",
        "message" to "分享至微信朋友圈，即可解锁今日不限识别次数。",
        "button_text" to "立即分享",
        "share" to mapOf(
            "url" to (texts["moments_url"] ?: texts["url"]),
            "title" to (texts["moments_title"] ?: texts["title"]),
            "desc" to (texts["moments_desc"] ?: texts["desc"]),
            "image_url" to "$baseUrl/material-images/circle.jpg"
        )
    )
}

private fun StandInServer.quotaInfo(userId: Int) = mapOf(
    "date" to today(),
    "extra_recognitions" to extraRecognitionsToday(userId),
    "unlimited_today" to (extraRecognitionsToday(userId) > 0)
)

private fun StandInServer.rewardError(status: Int, code: String, message: String) =
    json(status, mapOf("detail" to mapOf("code" to code, "message" to message)))

internal fun StandInServer.shareRoutes() {
    route("GET", "/api/v1/app/share-config") { call ->
        val state = shareConfig
        ok(mapOf("success" to true, "message" to null, "data" to state.texts + mapOf(
            "enabled" to state.enabled,
            "version" to state.version,
            "updated_at" to Instant.ofEpochMilli(state.updatedAt).toString(),
            "platform" to (call.query("platform") ?: "android"),
            "scene" to (call.query("scene") ?: "camera_sidebar")
        )))
    }

    route("GET", "/api/v1/app/share-reward/status") { call ->
        authorized(call) { user ->
            ok(mapOf("code" to 0, "message" to "ok", "data" to mapOf(
                "share_prompt" to sharePromptFor(user.id),
                "quota_info" to quotaInfo(user.id)
            )))
        }
    }

    route("POST", "/api/v1/app/share-reward/claim") { call ->
        authorized(call) { user ->
            val body = call.json()
            fun field(name: String) = body.text(name).orEmpty()
            val token = field("claim_token")
            val issued = shareRewards.tokens[token]
            when {
                field("campaign_id") != SHARE_REWARD_CAMPAIGN ->
                    rewardError(400, "CAMPAIGN_INVALID", "活动不存在")
                field("channel") != "wechat_moments" -> rewardError(400, "CHANNEL_INVALID", "仅支持分享到朋友圈")
                body.get("wechat_err_code")?.asInt != 0 -> rewardError(400, "SHARE_NOT_COMPLETED", "分享未完成")
                field("event_id").isBlank() || field("transaction").isBlank() ->
                    rewardError(400, "SHARE_EVENT_INVALID", "缺少分享记录")
                issued == null -> rewardError(409, "CLAIM_TOKEN_USED", "奖励已领取或领取凭证无效")
                issued.first != user.id || issued.second != today() ->
                    rewardError(403, "CLAIM_TOKEN_INVALID", "领取凭证无效")
                extraRecognitionsToday(user.id) > 0 -> rewardError(409, "ALREADY_CLAIMED", "今日奖励已领取")
                !shareRewards.events.add(field("event_id")) -> rewardError(409, "CLAIM_TOKEN_USED", "奖励已领取")
                shareRewards.tokens.remove(token) == null -> rewardError(409, "CLAIM_TOKEN_USED", "奖励已领取")
                else -> {
                    shareRewards.granted["${user.id}|${today()}"] = SHARE_REWARD_EXTRA_RECOGNITIONS
                    log("share-reward ${user.phone} $token")
                    ok(mapOf("code" to 0, "message" to "奖励领取成功，今日识别不限次数", "data" to mapOf(
                        "quota_info" to quotaInfo(user.id)
                    )))
                }
            }
        }
    }
}
