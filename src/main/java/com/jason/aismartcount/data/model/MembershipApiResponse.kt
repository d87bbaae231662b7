/*
 * Generic envelope for membership API replies: a nullable code, message and payload of type T.
 */
package com.jason.aismartcount.data.model

data class MembershipApiResponse<T>(
    val code: Int?,
    val message: String?,
    val data: T?
)
