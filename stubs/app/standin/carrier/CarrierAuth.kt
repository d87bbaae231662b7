// Stand-in for the carrier's one-click sign-in SDK, a sign-in service that can't be had here (the
// app's code names no vendor; only utils.OneClickLoginManager uses it). It offers one-click sign-in
// only when the device reports a SIM line number (TelephonyManager), shows its own page with the
// masked number, and hands back a token that the app's server turns back into that number:
// base64url("onekey|<phone>|<nonce>").
package standin.carrier

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Base64
import java.security.SecureRandom

class CarrierAuth(private val context: Context) {

    interface Listener {
        fun pageShown()
        fun tokenReady(token: String)
        fun otherWay()
        fun closed()
    }

    /** The SIM's line number as an 11-digit mainland number, or null when the device reports none. */
    private fun lineNumber(): String? = try {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @Suppress("DEPRECATION")
        telephony?.line1Number?.filter { it.isDigit() }?.takeLast(11)?.takeIf { it.length == 11 && it[0] == '1' }
    } catch (e: SecurityException) {
        null
    }

    /** True when one-click sign-in can be offered on this device. */
    fun init(): Boolean = lineNumber() != null

    /** Shows the sign-in page for the SIM's number; without a number it offers only the other way. */
    fun openAuthPage(activity: Activity, listener: Listener) {
        val phone = lineNumber() ?: return listener.otherWay()
        AlertDialog.Builder(activity)
            .setTitle("本机号码一键登录")
            .setMessage(phone.take(3) + "****" + phone.takeLast(4))
            .setPositiveButton("一键登录") { _, _ -> listener.tokenReady(token(phone)) }
            .setNeutralButton("其他方式登录") { _, _ -> listener.otherWay() }
            .setNegativeButton("关闭") { _, _ -> listener.closed() }
            .setOnCancelListener { listener.closed() }
            .show()
        listener.pageShown()
    }

    private fun token(phone: String): String {
        val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return Base64.encodeToString("onekey|$phone|$nonce".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
