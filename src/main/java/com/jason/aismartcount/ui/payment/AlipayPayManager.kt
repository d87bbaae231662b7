/*
 * Runs an Alipay payment by loading the SDK's PayTask through reflection on the IO dispatcher,
 * calling payV2 with the order string and wrapping the returned status map in an AlipayPayResult.
 * Blank input, a missing SDK class and any other exception come back as Result.failure rather than
 * being thrown.
 */
package com.jason.aismartcount.ui.payment

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlipayPayManager {

    suspend fun startPayment(
        activity: Activity,
        orderString: String
    ): Result<AlipayPayResult> {
        // Blank order strings are rejected before any thread switch or reflection work.
        if (orderString.isBlank()) {
            return Result.failure(IllegalArgumentException("支付宝支付参数无效"))
        }

        return withContext(Dispatchers.IO) {
            try {
                // The Alipay SDK is resolved by reflection; a missing SDK surfaces as ClassNotFoundException
                val payTaskClass = Class.forName("com.alipay.sdk.app.PayTask")
                val payTask = payTaskClass.getConstructor(Activity::class.java).newInstance(activity)
                val payMethod = payTaskClass.getMethod("payV2", String::class.java, Boolean::class.javaPrimitiveType)
                // A null or non-map return becomes an empty map, so resultStatus then reads as an
                // empty string.
                val resultMap = payMethod.invoke(payTask, orderString, true) as? Map<String, String> ?: emptyMap()

                val raw: Map<String, String> = resultMap
                val status = raw["resultStatus"].orEmpty()
                Result.success(
                    AlipayPayResult(
                        resultStatus = status,
                        raw = raw
                    )
                )
            } catch (_: ClassNotFoundException) {
                Result.failure(
                    IllegalStateException("未集成支付宝 SDK，请先完成 SDK 集成")
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
