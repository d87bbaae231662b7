/*
 * Wraps the faq_list array; Gson can still leave it null if the key is absent.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipServiceFaqPayload(
    @SerializedName("faq_list") val faqList: List<MembershipServiceFaqItem>
)
