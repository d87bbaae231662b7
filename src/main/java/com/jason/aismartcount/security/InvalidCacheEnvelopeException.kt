/*
 * Exception with a fixed message, so callers throw it without arguments.
 */
package com.jason.aismartcount.security

class InvalidCacheEnvelopeException : Exception("本地识别缓存无效")
