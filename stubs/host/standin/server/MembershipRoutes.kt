// Stand-in server (see StandInServer): membership plans, quotes, FAQ and switches, orders and their
// payments. Plans, FAQ and switches come from membership-data.json beside this file. Billing can't be
// had: a payment is created with signed parameters for the SDK, but nothing pays it, so an order
// stays PENDING until it times out (CLOSED) or a test calls markOrderPaid.
package standin.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

class MembershipOrder(
    val orderNo: String,
    val userId: Int,
    val plan: JsonObject,
    val payChannel: String,
    val amountCent: Int,
    val createdAt: Long,
) {
    @Volatile var paid: Long? = null
    @Volatile var paymentCreated = false
    @Volatile var statusQueries = 0
}

class MembershipState(val startedAt: Long, val data: JsonObject) {
    /** Orders by number, in the order they were placed. */
    val orders: MutableMap<String, MembershipOrder> = java.util.Collections.synchronizedMap(LinkedHashMap())
    /** "userId key" of each Idempotency-Key already used, to its order. */
    val idempotency = ConcurrentHashMap<String, String>()
    /** Membership end (epoch ms) by user id. */
    val memberUntil = ConcurrentHashMap<Int, Long>()
    val secret: String = java.util.UUID.randomUUID().toString()
}

/** The plans, FAQ, switches and notices this server ships with. */
internal fun standInData(): JsonObject =
    JsonParser.parseString(MembershipState::class.java.getResourceAsStream("membership-data.json")!!.reader().readText()).asJsonObject

val StandInServer.membership: MembershipState get() = stateOf { MembershipState(now(), standInData()) }

/** Server times as the app reads them: seconds, +08:00, so that strings sort like times. */
internal fun isoTime(ms: Long): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.of("Asia/Shanghai")))


private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun JsonObject.int(key: String) = get(key).asInt
private fun JsonObject.str(key: String) = get(key).asString

private val StandInServer.plans get() = membership.data.getAsJsonArray("plans").map { it.asJsonObject }
private val StandInServer.activityEnd get() = membership.startedAt + membership.data.int("activity_hours") * 3_600_000L
private fun StandInServer.activityEnded() = now() >= activityEnd
private fun isActivityPlan(plan: JsonObject) = plan.str("plan_code").startsWith("trial")

/** PENDING until paid, or CLOSED once unpaid past the timeout. */
fun StandInServer.orderStatus(order: MembershipOrder): String = when {
    order.paid != null -> "PAID"
    now() - order.createdAt > membership.data.int("order_timeout_minutes") * 60_000L -> "CLOSED"
    else -> "PENDING"
}

private fun StandInServer.memberData(userId: Int): Map<String, Any?> {
    val until = membership.memberUntil[userId]?.takeIf { it > now() }
    return mapOf("is_vip" to (until != null), "valid_to" to until?.let(::isoTime))
}

/** Test hook (billing can't be had): the pending order is paid; the membership is extended by its plan. */
fun StandInServer.markOrderPaid(orderNo: String): Boolean {
    val order = membership.orders[orderNo]?.takeIf { orderStatus(it) == "PENDING" } ?: return false
    order.paid = now()
    val from = maxOf(now(), membership.memberUntil[order.userId] ?: 0L)
    membership.memberUntil[order.userId] = from + order.plan.int("duration_days") * 86_400_000L
    log("paid $orderNo ${order.amountCent}")
    return true
}

internal fun StandInServer.membershipRoutes() {
    route("GET", "/api/v1/membership/sidebar-state") { call ->
        authorized(call) { envelope(membership.data.get("sidebar_state")) }
    }

    route("GET", "/api/v1/membership/me") { call -> authorized(call) { user -> envelope(memberData(user.id)) } }

    route("GET", "/api/v1/membership/plans") { call ->
        authorized(call) { user ->
            val member = memberData(user.id)
            envelope(mapOf(
                "server_time" to isoTime(now()),
                "activity_end_time" to isoTime(activityEnd),
                "activity_status" to if (activityEnded()) "ended" else "ongoing",
                "default_plan_code" to membership.data.str("default_plan_code"),
                "plans" to plans,
                "is_member" to member["is_vip"],
                "member_expire_at" to member["valid_to"],
            ))
        }
    }

    route("POST", "/api/v1/membership/quote") { call ->
        authorized(call) {
            val body = call.json()
            val plan = plans.firstOrNull { it.int("plan_id") == body.get("plan_id")?.asInt }
                ?: return@authorized refuse(404, "套餐不存在")
            if (body.get("channel")?.asString.isNullOrBlank()) return@authorized refuse(400, "缺少渠道")
            val origin = plan.int("origin_price_cent")
            val pay = plan.int("sale_price_cent")
            envelope(mapOf("plan_id" to plan.int("plan_id"), "origin_amount_cent" to origin,
                "discount_amount_cent" to origin - pay, "pay_amount_cent" to pay))
        }
    }

    route("GET", "/api/v1/membership/service-faq") { call ->
        authorized(call) { envelope(mapOf("faq_list" to membership.data.getAsJsonArray("faq"))) }
    }

    route("GET", "/api/v1/membership/orders") { call ->
        authorized(call) { user ->
            val (page, size) = call.paging("size", 20)
            val status = call.query("status")
            val mine = synchronized(membership.orders) { membership.orders.values.toList() }.asReversed()
                .filter { it.userId == user.id && (status == null || orderStatus(it) == status) }
            val items = mine.slicePage(page, size).map {
                mapOf("order_no" to it.orderNo, "plan_name" to it.plan.str("name"), "pay_amount_cent" to it.amountCent,
                    "status" to orderStatus(it), "created_at" to isoTime(it.createdAt), "paid_at" to it.paid?.let(::isoTime))
            }
            envelope(mapOf("total" to mine.size, "page" to page, "size" to size, "items" to items))
        }
    }

    route("POST", "/api/v1/membership/orders") { call ->
        authorized(call) { user ->
            val key = call.header("Idempotency-Key")?.takeIf { it.isNotBlank() }
                ?: return@authorized refuse(400, "缺少 Idempotency-Key")
            membership.idempotency["${user.id} $key"]?.let { membership.orders[it] }?.let { return@authorized orderReply(it) }
            val body = call.json()
            val plan = plans.firstOrNull { it.int("plan_id") == body.get("plan_id")?.asInt }
                ?: return@authorized refuse(404, "套餐不存在")
            val channel = body.get("pay_channel")?.asString
            if (channel !in setOf("wechat", "alipay")) return@authorized refuse(400, "不支持的支付方式")
            if (isActivityPlan(plan) && activityEnded()) return@authorized refuse(400, "活动已结束")
            if (body.get("client_price_cent")?.asInt != plan.int("sale_price_cent")) return@authorized refuse(409, "价格已更新，请刷新后重试")
            val orderNo = "M" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.ofEpochMilli(now()).atZone(ZoneId.of("Asia/Shanghai"))) + randomDigits(6)
            val order = MembershipOrder(orderNo, user.id, plan, channel!!, plan.int("sale_price_cent"), now())
            membership.orders[orderNo] = order
            membership.idempotency["${user.id} $key"] = orderNo
            log("order $orderNo ${plan.str("plan_code")} $channel")
            orderReply(order)
        }
    }

    route("POST", "/api/v1/payments/create") { call ->
        authorized(call) { user ->
            val body = call.json()
            val order = membership.orders[body.get("order_no")?.asString]?.takeIf { it.userId == user.id }
                ?: return@authorized refuse(404, "订单不存在")
            if (body.get("pay_channel")?.asString != order.payChannel) return@authorized refuse(400, "支付方式与订单不符")
            if (orderStatus(order) != "PENDING") return@authorized refuse(400, "订单已${if (order.paid != null) "支付" else "关闭"}")
            order.paymentCreated = true
            envelope(mapOf("order_no" to order.orderNo, "pay_channel" to order.payChannel, "pay_params" to payParams(order)))
        }
    }

    route("GET", "/api/v1/payments/{order_no}/status") { call ->
        authorized(call) { user ->
            val order = membership.orders[call.params["order_no"]]?.takeIf { it.userId == user.id }
                ?: return@authorized refuse(404, "订单不存在")
            order.statusQueries++
            envelope(mapOf("order_no" to order.orderNo, "status" to orderStatus(order)))
        }
    }
}

private fun StandInServer.orderReply(order: MembershipOrder): MockResponse =
    envelope(mapOf("order_no" to order.orderNo, "status" to orderStatus(order), "pay_amount_cent" to order.amountCent))

/** Signed parameters for the payment SDK, as a payment provider would return them. */
private fun StandInServer.payParams(order: MembershipOrder): Map<String, String> {
    val timestamp = (now() / 1000).toString()
    return if (order.payChannel == "wechat") {
        val fields = sortedMapOf("partnerid" to "standin", "prepayid" to randomId("wx", 14), "noncestr" to randomId("", 8),
            "timestamp" to timestamp, "package" to "Sign=WXPay")
        // The sign is a plain lowercase-hex SHA-256 of the sorted fields, then "&key=" and this
        // server's random secret. partnerid is the fixed value "standin", and no appid is among
        // the fields. WeChat Pay's APP parameters include the appid among the signed fields and
        // are signed with MD5 or HMAC-SHA256 under the merchant key, giving uppercase hex.
        val sign = sha256(fields.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + membership.secret)
        mapOf("partnerId" to fields["partnerid"]!!, "prepayId" to fields["prepayid"]!!, "nonceStr" to fields["noncestr"]!!,
            "timeStamp" to timestamp, "package" to "Sign=WXPay", "sign" to sign)
    } else {
        val biz = gson.toJson(mapOf("out_trade_no" to order.orderNo, "total_amount" to "%.2f".format(order.amountCent / 100.0),
            "subject" to order.plan.str("name"), "product_code" to "QUICK_MSECURITY_PAY"))
        val fields = sortedMapOf("app_id" to "standin", "biz_content" to biz, "charset" to "utf-8", "method" to "alipay.trade.app.pay",
            "sign_type" to "RSA2", "timestamp" to isoTime(now()), "version" to "1.0")
        val content = fields.entries.joinToString("&") { "${it.key}=${it.value}" }
        val query = fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        // sign_type says RSA2, but the sign here is a hex SHA-256 of the unencoded field string
        // followed by the secret, and app_id is the fixed value "standin". Alipay's RSA2 is an RSA
        // signature with SHA-256 under the merchant's private key, Base64-encoded and then
        // URL-encoded in the order string. Alipay's timestamp is "yyyy-MM-dd HH:mm:ss", not the
        // ISO offset form that isoTime gives.
        mapOf("order_string" to "$query&sign=${sha256(content + membership.secret)}")
    }
}
