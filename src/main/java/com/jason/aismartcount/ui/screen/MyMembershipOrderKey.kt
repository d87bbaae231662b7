/*
 * Adapts a key function that takes an index and an order item into the index-only form a lazy list
 * expects; an out-of-range index throws.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MembershipOrderItem

/** 列表 item key：按下标取出条目后交给 key 函数 */
internal class MyMembershipOrderKey(
    private val key: (Int, MembershipOrderItem) -> Any,
    private val items: List<MembershipOrderItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
