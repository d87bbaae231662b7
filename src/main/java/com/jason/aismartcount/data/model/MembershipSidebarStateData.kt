/*
 * Holds three membership feature flags that Gson reads from snake_case JSON keys. Each flag is
 * nullable, and its accessor method turns it into a plain Boolean.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipSidebarStateData(
    @SerializedName("membership_payment_enabled") val membershipPaymentEnabled: Boolean?,
    @SerializedName("membership_sidebar_entry_enabled") val membershipSidebarEntryEnabled: Boolean?,
    @SerializedName("membership_marketing_card_enabled") val membershipMarketingCardEnabled: Boolean?,
) {
    /**
     * Only an explicit true enables the feature. A null value, from a missing or null key, reads
     * as false, the same as an explicit false.
     */
    fun isPaymentEnabled(): Boolean = membershipPaymentEnabled == true

    fun isSidebarEntryEnabled(): Boolean = membershipSidebarEntryEnabled == true

    fun isMarketingCardEnabled(): Boolean = membershipMarketingCardEnabled == true
}
