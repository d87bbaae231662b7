package com.jason.aismartcount.data.repository

import com.google.gson.JsonParser
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.CreateAlipayPaymentData
import com.jason.aismartcount.data.model.CreatePaymentRequest
import com.jason.aismartcount.data.model.CreateWeChatPaymentData
import com.jason.aismartcount.data.model.MembershipApiResponse
import com.jason.aismartcount.data.model.MembershipCreateOrderData
import com.jason.aismartcount.data.model.MembershipCreateOrderRequest
import com.jason.aismartcount.data.model.MembershipMeData
import com.jason.aismartcount.data.model.MembershipOrdersPayload
import com.jason.aismartcount.data.model.MembershipPlansPayload
import com.jason.aismartcount.data.model.MembershipQuoteData
import com.jason.aismartcount.data.model.MembershipQuoteRequest
import com.jason.aismartcount.data.model.MembershipServiceFaqItem
import com.jason.aismartcount.data.model.MembershipSidebarStateData
import com.jason.aismartcount.data.model.PaymentStatus
import java.io.IOException
import java.util.UUID
import retrofit2.Response

/**
 * 会员、订单与支付接口。所有接口的外层为 MembershipApiResponse：HTTP 2xx 且 code 为 0 或 200（或缺省）
 * 才算成功，data 缺失视为失败。
 */
class MembershipRepository {
    private val apiService: ApiService = RetrofitClient.apiService

    /** 最近一次成功拉取的套餐，进程内共享，供会员页先行展示。 */
    fun getCachedPlans(): MembershipPlansPayload? = cachedPlans

    suspend fun fetchPlans(): Result<MembershipPlansPayload> =
        call("套餐加载失败") { apiService.getMembershipPlans() }.onSuccess { cachedPlans = it }

    /** 只保留启用的条目，按 sort 升序。 */
    suspend fun fetchServiceFaq(): Result<List<MembershipServiceFaqItem>> =
        call("服务说明加载失败") { apiService.getMembershipServiceFaq() }
            .map { payload -> payload.faqList.orEmpty().filter { it.isActive }.sortedBy { it.sort } }

    suspend fun fetchMembershipMe(): Result<MembershipMeData> =
        call("会员状态加载失败") { apiService.getMembershipMe() }

    suspend fun fetchSidebarState(): Result<MembershipSidebarStateData> =
        call("会员开关加载失败") { apiService.getMembershipSidebarState() }

    /** 报价只按套餐计算；渠道填本应用所在平台。 */
    suspend fun fetchQuote(planId: Int): Result<MembershipQuoteData> =
        call("报价加载失败") { apiService.getMembershipQuote(MembershipQuoteRequest(planId, QUOTE_CHANNEL)) }

    /** 每次下单生成一个新的 Idempotency-Key。 */
    suspend fun createOrder(planId: Int, payChannel: String, clientPriceCent: Int): Result<MembershipCreateOrderData> {
        val idempotencyKey = UUID.randomUUID().toString()
        return call("下单失败") {
            apiService.createMembershipOrder(idempotencyKey, MembershipCreateOrderRequest(planId, payChannel, clientPriceCent))
        }
    }

    suspend fun createWeChatPayment(orderNo: String): Result<CreateWeChatPaymentData> =
        call("获取微信支付参数失败") { apiService.createWeChatPayment(CreatePaymentRequest(orderNo, "wechat")) }

    suspend fun createAlipayPayment(orderNo: String): Result<CreateAlipayPaymentData> =
        call("获取支付宝支付参数失败") { apiService.createAlipayPayment(CreatePaymentRequest(orderNo, "alipay")) }

    /** 未知状态为 null。 */
    suspend fun queryPaymentStatus(orderNo: String): Result<PaymentStatus?> =
        call("查询支付状态失败") { apiService.getPaymentStatus(orderNo) }.map { PaymentStatus.from(it.status) }

    suspend fun fetchOrders(page: Int, size: Int): Result<MembershipOrdersPayload> =
        call("订单加载失败") { apiService.getMembershipOrders(page = page, size = size) }

    private suspend fun <T> call(fallback: String, request: suspend () -> Response<MembershipApiResponse<T>>): Result<T> =
        runCatching {
            val response = request()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                throw IOException(errorMessage(response.errorBody()?.string()) ?: "$fallback: HTTP ${response.code()}")
            }
            if (body.code != null && body.code !in setOf(0, 200)) throw IOException(body.message ?: fallback)
            body.data ?: throw IOException(body.message ?: fallback)
        }

    private fun errorMessage(text: String?): String? = runCatching {
        val obj = JsonParser.parseString(text).asJsonObject
        listOf("message", "detail").firstNotNullOfOrNull { key -> obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
    }.getOrNull()

    companion object {
        private const val QUOTE_CHANNEL = "android"

        @Volatile
        private var cachedPlans: MembershipPlansPayload? = null
    }
}
