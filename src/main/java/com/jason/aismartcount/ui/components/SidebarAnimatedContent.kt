/*
 * Renders a slide-in sidebar drawer: a fixed-width panel on the left, holding a scrolling column
 * of profile, optional membership guide and menu group, plus a logout button pinned below it, and
 * a transparent area to the right that dismisses the drawer when tapped. The class is built with
 * sizes, flags, state holders and navigation callbacks, and its invoke operator reads the state
 * values during composition, so a change to any of them recomposes the panel. Most actions built
 * here call onDismiss before the target callback, so the drawer starts closing before navigation
 * or logout runs.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.manager.UserManager

/**
 * The MutableState and State parameters are owned by the caller. This class only reads their
 * values and never writes them.
 */
internal class SidebarAnimatedContent(
    private val panelWidth: Dp,
    private val onDismiss: () -> Unit,
    private val contentPadding: Dp,
    private val onLogout: () -> Unit,
    private val userManager: UserManager,
    private val canShowMembershipEntry: Boolean,
    private val onNavigateToLogin: () -> Unit,
    private val onNavigateToMembership: () -> Unit,
    private val canShowMarketingCard: Boolean,
    private val membershipStateResolved: MutableState<Boolean>,
    private val isMemberActive: MutableState<Boolean>,
    private val memberExpireAt: MutableState<String?>,
    private val isLoggedIn: State<Boolean>,
    private val marketingGuideDescription: MutableState<String>,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToHistory: () -> Unit,
    private val onNavigateToFeedback: () -> Unit,
    private val shareAppEnabled: Boolean,
    private val onShareApp: () -> Unit,
    private val onNavigateToTutorial: () -> Unit,
    private val hasUnreadMessageNotification: Boolean,
    private val onNavigateToMessageNotifications: () -> Unit
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope so it can be invoked directly
     * inside an AnimatedVisibility content block. The body itself never uses the receiver.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Children are measured in order: the panel takes panelWidth first, and the trailing
        // fillMaxSize box then gets only the remaining width. That remaining width becomes the
        // tap-to-dismiss area.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The content column and the edge line are stacked inside this box. Because the edge
            // line is declared after the column, it draws on top of it along the right border.
            Box(
                modifier = Modifier
                    .width(panelWidth)
                    .fillMaxHeight()
                    .background(Color(0xFFF2F2F7)),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // weight(1f) gives this column all the height left after the logout button is
                    // measured, so the button stays pinned at the bottom while this part scrolls.
                    // When the user is logged out, this column fills the full height. Status bar
                    // padding is applied before verticalScroll so the inset stays outside the
                    // scrolled content.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .statusBarsPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = contentPadding, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The state holders are unwrapped with .value, so the section receives
                        // plain values and recomposes when they change. Both lambdas dismiss the
                        // drawer first and then navigate.
                        UserProfileSection(
                            userManager = userManager,
                            canShowMembershipEntry = canShowMembershipEntry,
                            membershipStateResolved = membershipStateResolved.value,
                            isMemberActive = isMemberActive.value,
                            memberExpireAt = memberExpireAt.value,
                            onNavigateToLogin = {
                                onDismiss()
                                onNavigateToLogin()
                            },
                            onNavigateToMembership = {
                                onDismiss()
                                onNavigateToMembership()
                            }
                        )

                        // Membership guide: only show when marketing card enabled and the user
                        // is logged in, membership state resolved but membership not active.
                        if (canShowMarketingCard && isLoggedIn.value && membershipStateResolved.value && !isMemberActive.value) {
                            // The guide's text comes from marketingGuideDescription and is read at
                            // composition. Its tap closes the drawer and then opens membership,
                            // the same way the profile section does.
                            MembershipGuideSection(
                                guideDescription = marketingGuideDescription.value,
                                onNavigateToMembership = {
                                    onDismiss()
                                    onNavigateToMembership()
                                }
                            )
                        }

                        // Unlike the profile section, the menu group receives onDismiss and the
                        // raw navigation callbacks separately. Whether each item closes the drawer
                        // first is therefore decided inside MenuGroupContent.
                        MenuGroupCard {
                            // isLoggedIn is passed as the State object rather than its value, so
                            // MenuGroupContent reads it itself.
                            MenuGroupContent(
                                onDismiss = onDismiss,
                                onNavigateToSettings = onNavigateToSettings,
                                onNavigateToHistory = onNavigateToHistory,
                                onNavigateToFeedback = onNavigateToFeedback,
                                shareAppEnabled = shareAppEnabled,
                                onShareApp = onShareApp,
                                onNavigateToTutorial = onNavigateToTutorial,
                                hasUnreadMessageNotification = hasUnreadMessageNotification,
                                isLoggedIn = isLoggedIn,
                                onNavigateToMessageNotifications = onNavigateToMessageNotifications,
                                onNavigateToLogin = onNavigateToLogin
                            )
                        }
                    }

                    // The logout button appears only while isLoggedIn is true. It sits outside the
                    // weighted column, so it takes its own height at the bottom of the panel.
                    if (isLoggedIn.value) {
                        // Navigation bar padding keeps the button above the system navigation
                        // area. The click closes the drawer before calling onLogout.
                        LogoutButton(
                            modifier = Modifier
                                .navigationBarsPadding()
                                .padding(horizontal = contentPadding, vertical = 10.dp),
                            onClick = {
                                onDismiss()
                                onLogout()
                            }
                        )
                    }
                }

                // Drawer edge
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(Color.Gray.copy(alpha = 0.12f))
                        .align(Alignment.CenterEnd)
                )
            }

            // Outside tap area to dismiss
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onDismiss() }
            )
        }
    }
}
