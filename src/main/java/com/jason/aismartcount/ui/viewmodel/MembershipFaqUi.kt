/*
 * Carries one FAQ entry's numeric id, title and content for the UI.
 */
package com.jason.aismartcount.ui.viewmodel

data class MembershipFaqUi(
    val id: Int,
    val title: String,
    val content: String,
)
