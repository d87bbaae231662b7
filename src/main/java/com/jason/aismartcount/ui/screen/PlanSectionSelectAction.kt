/*
 * Binds one plan so that a no-argument click handler reports that plan's id to onSelect.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MembershipPlanUi

class PlanSectionSelectAction(
    private val onSelect: (String) -> Unit,
    private val plan: MembershipPlanUi,
) : () -> Unit {
    override fun invoke() {
        onSelect(plan.id)
    }
}
