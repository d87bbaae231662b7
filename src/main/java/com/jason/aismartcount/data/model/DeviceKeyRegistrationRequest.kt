/*
 * Builds the Gson-serialized body for registering a device public key; callers must supply
 * publicKey, and the other fields fall back to fixed defaults.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class DeviceKeyRegistrationRequest(
    val platform: String = "android",
    val algorithm: String = "RSA-OAEP-256+A256GCM",
    @SerializedName("public_key_format")
    val publicKeyFormat: String = "X509_SPKI_PEM",
    @SerializedName("public_key")
    val publicKey: String
)
