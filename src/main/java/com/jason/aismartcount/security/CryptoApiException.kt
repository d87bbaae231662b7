/*
 * Checked exception that carries only a message, with no cause.
 */
package com.jason.aismartcount.security

class CryptoApiException(message: String) : Exception(message)
