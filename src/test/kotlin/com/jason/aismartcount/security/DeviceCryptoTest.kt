/*
 * Checks that logging in leaves this device's key registered on the server. It also checks that
 * RecognitionCryptoService opens only envelopes sealed for that key with matching AAD.
 * sealedForThisDevice logs in, takes the local key id, fetches the server's copy of that key and
 * seals JSON with it. The envelope is round-tripped through Gson, so the service decrypts the same
 * model the app parses from a response.
 */
package com.jason.aismartcount.security

import com.google.gson.Gson
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.V2SecureEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.deviceKey
import standin.server.seal

@RunWith(RobolectricTestRunner::class)
class DeviceCryptoTest {
    @get:Rule val host = HostRule()

    private fun sealedForThisDevice(json: String): Pair<V2SecureEnvelope, String> {
        host.login()
        // The key id the server must already know after login; the assert below fails otherwise.
        val keyId = DeviceCryptoIdentityManager(host.context, RetrofitClient.apiService).localKeyId()
        val key = host.server.deviceKey(keyId)
        assertNotNull("the device key is registered on the server", key)
        val gson = Gson()
        return gson.fromJson(gson.toJson(host.server.seal(key!!, json)), V2SecureEnvelope::class.java) to keyId
    }

    @Test
    fun loginMakesTheIdentityReadyAndServerEnvelopesDecrypt() {
        val json = """{"status":"success","total_count":2,"dots":[{"x":1.0,"y":2.0,"r":3.0}]}"""
        val (envelope, keyId) = sealedForThisDevice(json)

        assertEquals(json, RecognitionCryptoService().decryptJson(envelope, keyId))
    }

    @Test
    fun envelopeForAnotherKeyOrWithAlteredAadIsRefused() {
        val (envelope, keyId) = sealedForThisDevice("""{"dots":[]}""")
        val service = RecognitionCryptoService()

        // An envelope handed over with a different key id is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { service.decryptJson(envelope, "key_other") }
        val otherAad = java.util.Base64.getEncoder()
            .encodeToString("aismartcount|recognition|v2|req_x|$keyId".toByteArray())
        // Changing only aad, while requestId keeps its original value, no longer agrees with the
        // envelope's fields and is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { service.decryptJson(envelope.copy(aad = otherAad), keyId) }
        // The AAD is bound to the request id: a changed id no longer opens the ciphertext.
        assertThrows(Exception::class.java) {
            // With requestId changed to match the new AAD, the envelope's fields agree again, so
            // this failure comes from the ciphertext check itself. Any exception type is accepted
            // here.
            service.decryptJson(envelope.copy(requestId = "req_x", aad = otherAad), keyId)
        }
    }
}
