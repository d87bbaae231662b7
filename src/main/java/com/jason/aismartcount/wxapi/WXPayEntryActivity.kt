/*
 * Relays WeChat Pay callbacks to the shared pay manager, passing this activity as the handler so
 * that requests and responses arrive at onReq and onResp. Each of those closes the activity once
 * the manager has handled it.
 */
package com.jason.aismartcount.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.jason.aismartcount.ui.payment.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调 Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatPayManager.ensureInitialized(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            finish()
            return
        }
        // Replaces the stored intent so that later reads of intent see this newest callback rather
        // than the one that launched the activity.
        this.intent = intent
        WeChatPayManager.ensureInitialized(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        WeChatPayManager.onReq(req)
        finish()
    }

    override fun onResp(resp: BaseResp) {
        WeChatPayManager.handleWxResponse(resp)
        finish()
    }
}
