/*
 * Versioned cache record whose combined ciphertext and tag maps to JSON key ciphertext_and_tag.
 */
package com.jason.aismartcount.security

import com.google.gson.annotations.SerializedName

internal data class CacheEnvelope(
    val version: Int,
    val nonce: String,
    @SerializedName("ciphertext_and_tag")
    val ciphertextAndTag: String
)
