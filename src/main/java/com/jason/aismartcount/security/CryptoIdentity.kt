/*
 * Pairs a session token with a key identifier as one value.
 */
package com.jason.aismartcount.security

data class CryptoIdentity(val sessionToken: String, val keyId: String)
