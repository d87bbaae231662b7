/*
 * Holds a device key registration result, with snake_case JSON keys mapped to camelCase fields by
 * Gson annotations; every field is nullable and defaults to null.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class DeviceKeyData(
    val registered: Boolean? = null,
    @SerializedName("key_id")
    val keyId: String? = null,
    @SerializedName("public_key_fingerprint")
    val publicKeyFingerprint: String? = null,
    val fingerprint: String? = null
)
