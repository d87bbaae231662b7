/*
 * Covers the share reward from start to finish. ShareRewardManager offers a prompt after a
 * recognition and ShareRewardHost shows it. The share goes out through WeChatPayManager's API
 * object, WXEntryActivity receives WeChat's answer, and the claim reaches the server. A second
 * test calls ShareRewardRepository directly to check how the server treats a reused claim token
 * and an unfinished share. The host rule runs at order 0, so the server and client are ready
 * before the compose rule starts its activity.
 */
package com.jason.aismartcount.share

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.ShareRewardClaimRequest
import com.jason.aismartcount.data.repository.ShareRewardApiException
import com.jason.aismartcount.data.repository.ShareRewardRepository
import com.jason.aismartcount.ui.components.ShareRewardHost
import com.jason.aismartcount.ui.payment.WeChatPayManager
import com.jason.aismartcount.ui.screen.waitLooping
import com.jason.aismartcount.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.server.extraRecognitionsToday

@RunWith(RobolectricTestRunner::class)
class ShareRewardTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /** WeChat on the device: it takes the share request; its answer comes back through WXEntryActivity. */
    private val sent = mutableListOf<SendMessageToWX.Req>()
    private fun installWeChat() {
        // The proxy implements IWXAPI. It reports WeChat as installed, accepts registerApp,
        // records each sendReq and answers true, and returns null for every other method.
        val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled", "registerApp" -> true
                "sendReq" -> { sent += args[0] as SendMessageToWX.Req; true }
                else -> null
            }
        }
        // Reflection replaces the private wxApi field on the WeChatPayManager object, so shares go
        // through the proxy. Nothing resets the field afterwards.
        WeChatPayManager::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(WeChatPayManager, api)
    }

    @Test
    fun momentsShareAnsweredByWeChatClaimsTheDaysReward() {
        host.login()
        // single(): only the user who just logged in exists on this test's server.
        val userId = host.server.users.values.single().id
        // Before any share, the status already carries a prompt with its claim token and share
        // URL.
        val prompt = runBlocking { ShareRewardRepository().getStatus().getOrThrow()!!.sharePrompt!! }
        ShareRewardManager.init(host.context)
        installWeChat()
        compose.setContent { ShareRewardHost() }

        ShareRewardManager.beginRecognitionAttempt()
        ShareRewardManager.offerRecognitionPrompt(prompt)
        // The same result published twice in one attempt offers once; closing drops it.
        compose.onNodeWithContentDescription("关闭").performClick()
        ShareRewardManager.offerRecognitionPrompt(prompt)
        compose.onNodeWithText("解锁今日不限次数").assertDoesNotExist()

        // A new attempt lets the same prompt be offered again.
        ShareRewardManager.beginRecognitionAttempt()
        ShareRewardManager.offerRecognitionPrompt(prompt)
        compose.onNodeWithText("立即分享").performClick()
        val request = sent.single()
        // The timeline scene is the Moments share, and the link sent is the prompt's share URL.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.scene)
        assertEquals(prompt.share!!.url, (request.message.mediaObject as WXWebpageObject).webpageUrl)

        val activity = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // Answers as WeChat would, with the request's own transaction and ERR_OK. This is what
        // triggers the claim.
        activity.onResp(SendMessageToWX.Resp().apply { transaction = request.transaction; errCode = BaseResp.ErrCode.ERR_OK })
        // The entry activity finishes itself once it has handled the answer.
        assertTrue(activity.isFinishing)

        // Keeps the looper running until the claim has gone through and the manager has dropped
        // the prompt.
        compose.waitLooping(5_000) { ShareRewardManager.state.value.prompt == null }
        compose.onNodeWithText("解锁今日不限次数").assertDoesNotExist()
        compose.waitLooping(5_000) { ShadowToast.getTextOfLatestToast() == "奖励领取成功，今日识别不限次数" }
        // The server now grants this user extra recognitions for today.
        assertTrue(host.server.extraRecognitionsToday(userId) > 0)
        // Once claimed, the server offers no more prompts today.
        assertNull(runBlocking { ShareRewardRepository().getStatus().getOrThrow()!!.sharePrompt })
    }

    @Test
    fun aClaimTokenIsGoodOnce() = runBlocking {
        host.login()
        val repository = ShareRewardRepository()
        val prompt = repository.getStatus().getOrThrow()!!.sharePrompt!!
        val claim = ShareRewardClaimRequest(prompt.campaignId, prompt.claimToken, "event-1", "share_reward_event-1")

        // Code 0 means the first claim succeeded.
        assertEquals(0, repository.claim(claim).getOrThrow().code)
        // A new event id does not help: the same token is refused with 409 CLAIM_TOKEN_USED.
        val again = repository.claim(claim.copy(eventId = "event-2")).exceptionOrNull() as ShareRewardApiException
        assertEquals(409, again.apiCode)
        assertEquals("CLAIM_TOKEN_USED", again.errorCode)
        // A share WeChat did not complete claims nothing.
        val other = repository.claim(claim.copy(wechatErrCode = -2)).exceptionOrNull() as ShareRewardApiException
        assertEquals("SHARE_NOT_COMPLETED", other.errorCode)
    }
}
