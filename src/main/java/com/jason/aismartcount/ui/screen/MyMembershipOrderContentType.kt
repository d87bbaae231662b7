/*
 * Content-type lookup for the order list that gives every valid index the same null type.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MembershipOrderItem

/** 列表项内容类型，统一为 null */
internal class MyMembershipOrderContentType(
    private val items: List<MembershipOrderItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
