/*
 * Gives the share reward manager first claim on each WeChat response and falls back to the Umeng
 * callback handling when it declines.
 */
package com.jason.aismartcount.wxapi

import com.jason.aismartcount.share.ShareRewardManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.umeng.socialize.weixin.view.WXCallbackActivity

/**
 * 微信回调 Activity
 */
class WXEntryActivity : WXCallbackActivity() {

    override fun onResp(resp: BaseResp) {
        if (!ShareRewardManager.handleWechatResponse(resp)) {
            super.onResp(resp)
            return
        }
        // The activity closes only when the share manager consumed the response; the fallback path
        // returns before this.
        finish()
    }
}
