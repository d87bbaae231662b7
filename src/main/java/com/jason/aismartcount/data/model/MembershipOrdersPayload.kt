/*
 * One page of order history: total count, page number, page size and the rows.
 */
package com.jason.aismartcount.data.model

data class MembershipOrdersPayload(
    val total: Int,
    val page: Int,
    val size: Int,
    val items: List<MembershipOrderItem>
)
