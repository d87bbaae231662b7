package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val data: LoginData? = null,
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("token_type")
    val tokenType: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Int? = null
) {
    /**
     * Token fields may come under `data` or at the root.
     * Normalize both shapes into one response model.
     */
    fun resolvedData(): LoginData? {
        // A non-blank nested token wins, and a blank one falls through to the root fields.
        if (data?.accessToken?.isNotBlank() == true) return data
        if (!accessToken.isNullOrBlank()) {
            // Only the token, type and expiry exist at the root. The last three LoginData fields
            // stay null.
            return LoginData(
                accessToken,
                tokenType,
                expiresIn,
                null,
                null,
                null
            )
        }
        // Neither shape carried a non-blank access token.
        return null
    }
}
