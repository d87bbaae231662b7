/*
 * A Gson-mapped envelope of string fields plus an integer version; keyId, requestId and
 * encryptedKey use snake_case JSON keys.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class V2SecureEnvelope(
    val version: Int,
    val algorithm: String,
    @SerializedName("key_id")
    val keyId: String,
    @SerializedName("request_id")
    val requestId: String,
    @SerializedName("encrypted_key")
    val encryptedKey: String,
    val nonce: String,
    val ciphertext: String,
    val tag: String,
    val aad: String
)
