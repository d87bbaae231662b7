/*
 * Sets X-Platform to android and X-App-Version on every request, replacing same-named headers,
 * before proceeding down the chain.
 */
package com.jason.aismartcount.data.api

import okhttp3.Interceptor
import okhttp3.Response

class AppHeadersInterceptor(private val appVersion: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .header("X-Platform", "android")
                .header("X-App-Version", appVersion)
                .build()
        )
    }
}
