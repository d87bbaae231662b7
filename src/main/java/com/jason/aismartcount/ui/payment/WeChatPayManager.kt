/*
 * Launches WeChat Pay through the OpenSDK and relays its outcome. startPayment lazily builds and
 * registers one shared IWXAPI, checks that WeChat is installed, validates five payment fields and
 * sends a PayReq, reporting only whether the request was dispatched. The payment result arrives
 * later through handleWxResponse, which forwards the error code and string to PaymentEventBus.
 */
package com.jason.aismartcount.ui.payment

import android.content.Context
import android.content.pm.PackageManager
import com.jason.aismartcount.data.model.WeChatPayParams
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatPayManager {

    private const val WECHAT_PACKAGE = "com.tencent.mm"
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * Created by the first ensureInitialized call and reused by every later call.
     */
    private var wxApi: IWXAPI? = null

    fun ensureInitialized(context: Context): IWXAPI {
        wxApi?.let { return it }
        // Built from the application context because the cached instance outlives the caller.
        return WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true).also {
            it.registerApp(WECHAT_APP_ID)
            wxApi = it
        }
    }

    private fun isWeChatInstalled(context: Context, api: IWXAPI): Boolean {
        // Falls back to a package-manager lookup when the SDK check reports false;
        // NameNotFoundException means not installed.
        if (api.isWXAppInstalled) return true
        return try {
            context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun startPayment(
        context: Context,
        params: WeChatPayParams
    ): Result<Unit> {
        val api = ensureInitialized(context)
        if (!isWeChatInstalled(context, api)) {
            return Result.failure(IllegalStateException("未检测到微信，请先安装微信"))
        }

        // Null fields become empty strings, so the single emptiness check below covers both null
        // and empty values.
        val partnerId = params.partnerId.orEmpty()
        val prepayId = params.prepayId.orEmpty()
        val nonceStr = params.nonceStr.orEmpty()
        val timeStamp = params.timeStamp.orEmpty()
        val sign = params.sign.orEmpty()

        if (partnerId.isEmpty() || prepayId.isEmpty() || nonceStr.isEmpty() || timeStamp.isEmpty() || sign.isEmpty()) {
            return Result.failure(IllegalArgumentException("微信支付参数不完整"))
        }

        val request = PayReq().apply {
            appId = WECHAT_APP_ID
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            packageValue = "Sign=WXPay"
            this.sign = sign
        }

        // sendReq only reports whether the request reached WeChat; success here does not mean the
        // payment completed.
        val sent = api.sendReq(request)
        return if (sent) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException("拉起微信支付失败"))
        }
    }

    fun handleWxResponse(resp: BaseResp) {
        PaymentEventBus.emit(PaymentEvent.WeChatCallback(resp.errCode, resp.errStr))
    }

    fun onReq(req: BaseReq) = Unit
}
