/*
 * Builds a left-side slide-in drawer in Jetpack Compose from several parts: a profile header, a
 * membership promotion card, a white menu group container, pressable menu rows and a logout button
 * with a confirmation dialog. Sidebar owns the membership state. Whenever the drawer is visible
 * and the user is logged in, it clears that state and asks MembershipRepository first for the
 * sidebar switches, then for the member details. The results go into remembered state holders.
 * Those holders, the login flag and the navigation callbacks are passed to SidebarAnimatedContent,
 * which is invoked inside the slide animation. Two private helpers mask the phone number and
 * shorten server timestamps to a year-month-day string.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.MembershipRepository

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 侧边栏组件（从左侧划出）
 *
 * - 顶部：用户头像 + 名称（未登录显示"点我登录"，点击跳登录页）
 * - 中部：主功能菜单
 * - 底部：退出登录按钮
 */
@Composable
fun Sidebar(
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToFormHistory: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onShowShare: () -> Unit = {},
    shareEnabled: Boolean = false,
    showMembershipEntry: Boolean = true,
    onNavigateToTutorial: () -> Unit,
    onMessagesClick: () -> Unit,
    hasUnreadMessages: Boolean = false,
    onNavigateToMembership: () -> Unit,
    onLogoutClick: () -> Unit,
    onNavigateToLogin: () -> Unit,
    userManager: UserManager
) {
    // 侧边栏宽度：手机端适当收窄，平板端保持更宽
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // The width jumps at 600dp of screen width, with nothing in between: a 411dp-wide phone gets a
    // 280dp panel and an 800dp-wide tablet gets 340dp.
    val drawerWidth = if (screenWidthDp >= 600) 340.dp else 280.dp
    // Passed unchanged to SidebarAnimatedContent as contentPadding.
    val contentHorizontalPadding = 16.dp
    // This starts as false until the flow emits. The first frame can show the logged-out layout,
    // and the effect below may take the logged-out branch once before running again.
    val isLoggedInState = userManager.isLoggedIn.collectAsState(initial = false)
    // The State object is kept as well as the delegated Boolean because the State itself is passed
    // down, so the content reads the login flag at the point where it uses it.
    val isLoggedIn by isLoggedInState

    // remember keeps one repository instance for as long as this Sidebar stays in the composition,
    // so recompositions and reopening the drawer reuse it instead of creating new ones.
    val membershipRepository = remember { MembershipRepository() }
    // Both capability switches start false, so the membership entry and the marketing card stay
    // hidden until a successful switch request turns them on.
    var membershipSidebarEntryEnabled by remember { mutableStateOf(false) }
    var membershipMarketingCardEnabled by remember { mutableStateOf(false) }
    // membershipStateResolved gates the membership row in UserProfileSection. It is false while a
    // logged-in fetch is running. It becomes true when the member-detail request ends, whether it
    // succeeds or fails, or at once when logged out.
    val membershipStateResolvedState = remember { mutableStateOf(false) }
    var membershipStateResolved by membershipStateResolvedState
    // Like the login flag, these holders are created as State objects and passed down whole, while
    // the delegated vars are only used to write to them inside the effect below.
    val isMemberActiveState = remember { mutableStateOf(false) }
    var isMemberActive by isMemberActiveState
    val memberExpireAtState = remember { mutableStateOf<String?>(null) }
    var memberExpireAt by memberExpireAtState
    // This default promotional line is written as the same literal in four places: here, on
    // logout, on detail failure, and when the member is inactive or has no expiry. A wording
    // change must touch all four.
    val marketingGuideDescriptionState = remember { mutableStateOf("无限次数，解锁更多场景") }
    var marketingGuideDescription by marketingGuideDescriptionState

    // The effect is keyed on both flags, so any change cancels the running coroutine and starts a
    // new one. Opening the drawer, closing it, logging in or logging out each re-runs this block,
    // and a request still in flight when the drawer closes is dropped.
    LaunchedEffect(isVisible, isLoggedIn) {
        // Closing the drawer clears nothing; the last values stay until the next opening
        // overwrites them.
        if (!isVisible) return@LaunchedEffect
        // The logged-out path sets a final, already resolved state without any network call.
        if (!isLoggedIn) {
            membershipSidebarEntryEnabled = false
            membershipMarketingCardEnabled = false
            membershipStateResolved = true
            isMemberActive = false
            memberExpireAt = null
            marketingGuideDescription = "无限次数，解锁更多场景"
            return@LaunchedEffect
        }
        // Clearing before the requests hides the membership row, entry and card while loading, so
        // values from an earlier opening or account do not show during the fetch.
        membershipStateResolved = false
        membershipSidebarEntryEnabled = false
        membershipMarketingCardEnabled = false

        // 侧边栏入口和营销卡片按「产品化能力开关」独立控制。
        membershipRepository.fetchSidebarState()
            .onSuccess {
                // Each switch controls its own element, so the entry can appear without the
                // marketing card and the card without the entry.
                membershipSidebarEntryEnabled = it.isSidebarEntryEnabled()
                membershipMarketingCardEnabled = it.isMarketingCardEnabled()
            }
            .onFailure {
                // 失败时保守降级：隐藏入口与营销卡片。
                membershipSidebarEntryEnabled = false
                membershipMarketingCardEnabled = false
            }

        // This call runs only after the switch request has returned, whatever its result. The two
        // requests run one after the other, and a switch failure does not skip this one.
        membershipRepository.fetchMembershipMe()
            .onSuccess {
                // 会员详情状态独立更新，失败不会影响上面的入口可见性。
                isMemberActive = it.isVip ?: false
                // A null isVip counts as not a member.
                memberExpireAt = it.validTo
                // An active member with a non-blank validTo gets the expiry sentence, with the
                // date shortened by formatShortDate. An active member with a blank validTo, or any
                // inactive user, gets the default line.
                marketingGuideDescription = if (isMemberActive && !it.validTo.isNullOrBlank()) {
                    "会员有效期至 ${formatShortDate(it.validTo)}，点击查看权益与续费。"
                } else {
                    "无限次数，解锁更多场景"
                }
                // Set in both branches, so the membership row appears once this request ends,
                // whether or not it succeeded.
                membershipStateResolved = true
            }
            .onFailure {
                // On failure the user is shown as a non-member with the default line, and the row
                // still becomes visible through the resolved flag below.
                isMemberActive = false
                memberExpireAt = null
                marketingGuideDescription = "无限次数，解锁更多场景"
                membershipStateResolved = true
            }
    }

    // Enter and exit both offset by minus the full panel width with the same spring, so the drawer
    // comes in from the left edge and leaves toward it. When isVisible turns false, the content
    // stays composed until the exit animation finishes.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInHorizontally(
            animationSpec = spring(dampingRatio = 0.82f, stiffness = 200f)
        ) { -it },
        exit = slideOutHorizontally(
            animationSpec = spring(dampingRatio = 0.82f, stiffness = 200f)
        ) { -it }
    ) {
        // The two can-show flags combine the caller's showMembershipEntry with the server
        // switches, so either one being false hides that element. For the resolved, member,
        // expiry, login and description inputs, the state holders are passed rather than their
        // current values.
        val content = SidebarAnimatedContent(
            panelWidth = drawerWidth,
            onDismiss = onDismiss,
            contentPadding = contentHorizontalPadding,
            onLogout = onLogoutClick,
            userManager = userManager,
            canShowMembershipEntry = showMembershipEntry && membershipSidebarEntryEnabled,
            onNavigateToLogin = onNavigateToLogin,
            onNavigateToMembership = onNavigateToMembership,
            canShowMarketingCard = showMembershipEntry && membershipMarketingCardEnabled,
            membershipStateResolved = membershipStateResolvedState,
            isMemberActive = isMemberActiveState,
            memberExpireAt = memberExpireAtState,
            isLoggedIn = isLoggedInState,
            marketingGuideDescription = marketingGuideDescriptionState,
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToHistory = onNavigateToFormHistory,
            onNavigateToFeedback = onNavigateToFeedback,
            shareAppEnabled = shareEnabled,
            onShareApp = onShowShare,
            onNavigateToTutorial = onNavigateToTutorial,
            hasUnreadMessageNotification = hasUnreadMessages,
            onNavigateToMessageNotifications = onMessagesClick
        )
        // The returned value is invoked with itself as the receiver, inside the AnimatedVisibility
        // content lambda.
        with(content) { invoke() }
    }
}

// MARK: - 用户信息区域

/**
 * 顶部用户信息卡片
 */
@Composable
internal fun UserProfileSection(
    userManager: UserManager,
    canShowMembershipEntry: Boolean,
    membershipStateResolved: Boolean,
    isMemberActive: Boolean,
    memberExpireAt: String?,
    onNavigateToLogin: () -> Unit,
    onNavigateToMembership: () -> Unit
) {
    // produceState starts with an empty string and calls getPhone once, when this section enters
    // the composition. A null result leaves the empty string in place.
    val phone by produceState(initialValue = "") {
        value = userManager.getPhone() ?: ""
    }
    // The login flag is collected again here rather than taken as a parameter, so this section
    // also starts in the logged-out layout on its first frame.
    val isLoggedIn by userManager.isLoggedIn.collectAsState(initial = false)
    val interactionSource = remember { MutableInteractionSource() }
    // Status and detail text depend only on the parameters. Active with an expiry shows a deadline
    // date, active with a blank expiry shows a syncing notice, and inactive shows a benefits
    // prompt.
    val membershipStatusText = if (isMemberActive) "已开通会员" else "未开通会员"
    val membershipDetailText = if (isMemberActive) {
        if (!memberExpireAt.isNullOrBlank()) "截止日期：${formatShortDate(memberExpireAt)}" else "有效期同步中"
    } else {
        "开通后享受会员权益"
    }

    // The whole header is clickable only while logged out, and a tap then opens the login screen.
    // Indication is null, so the tap shows no ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !isLoggedIn,
                onClick = onNavigateToLogin
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 头像 52dp
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFFE5E5EA),
                                Color(0xFFC7C7CC)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }

            // 名称 + 手机号（垂直排列）
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // The title switches on the login flag: a fixed label in dark text when logged in,
                // a login prompt in blue when not.
                Text(
                    text = if (isLoggedIn) "用户" else "点我登录",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(if (isLoggedIn) 0xFF111827 else 0xFF2563EB)
                )

                // The masked phone line appears only when logged in; formatPhone may still return
                // an empty line.
                if (isLoggedIn) {
                    Text(
                        text = formatPhone(phone),
                        color = Color(0xFF6B7280),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 0.dp),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // All three conditions must hold. Whenever a logged-in fetch starts,
        // membershipStateResolved drops to false, so the row disappears and comes back when the
        // detail request ends.
        if (canShowMembershipEntry && isLoggedIn && membershipStateResolved) {
            // Unlike the header, this row keeps the default click indication.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateToMembership)
                    .padding(top = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = membershipStatusText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFFA67C00)
                        )
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color(0xFF9CA3AF)
                        )
                    }
                    Text(
                        text = membershipDetailText,
                        fontSize = 11.sp,
                        color = Color(0xFF6B7280)
                    )
                }
            }
        }
    }
}

/**
 * Shows a fixed-height 112dp promotional card that calls onNavigateToMembership on tap, with no
 * ripple. The description is the only variable text and is kept to one line; the badge and other
 * labels are fixed. This composable does not itself check membership status.
 */
@Composable
internal fun MembershipGuideSection(
    guideDescription: String,
    onNavigateToMembership: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onNavigateToMembership
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        // The Card's own container is transparent, so this gradient box supplies the whole dark
        // background inside the card's rounded shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF2A2A2C),
                            Color(0xFF151516)
                        )
                    )
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // SpaceBetween keeps the title row at the top and the action row at the bottom, with
            // the description between them, inside the 112dp height less 12dp padding on each
            // side.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "限时折扣",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFFF1D592)
                    )
                    // The weighted spacer pushes the badge to the right end of the title row; the
                    // spacer in the action row does the same for the pill.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "未开通会员",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.White.copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
                // With maxLines 1, a long expiry sentence from Sidebar is cut to a single line.
                Text(
                    text = guideDescription,
                    fontSize = 11.sp,
                    color = Color.White.copy(alpha = 0.68f),
                    maxLines = 1
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "开通会员尽享专属特权",
                        fontSize = 10.sp,
                        color = Color(0xFFD4AF37).copy(alpha = 0.78f)
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "立即开通",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF382500),
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFFF1D592),
                                        Color(0xFFD4AF37)
                                    )
                                )
                            )
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}

// MARK: - 菜单组卡片容器（菜单项由内容传入）
@Composable
internal fun MenuGroupCard(
    content: @Composable ColumnScope.() -> Unit
) {
    // A plain white rounded container. It adds only a 1dp vertical inset and stacks whatever rows
    // the caller emits in its ColumnScope.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(vertical = 1.dp),
        verticalArrangement = Arrangement.Top
    ) {
        content()
    }
}

// MARK: - 单个菜单项（左右结构：icon + title）

/**
 * 侧边栏菜单项
 * 左侧图标（支持差异化颜色），右侧标题，按下时显示背景反馈
 */
@Composable
internal fun MenuItem(
    icon: ImageVector,
    label: String,
    iconColor: Color,
    hasRedDot: Boolean = false,
    onClick: () -> Unit
) {
    // The row owns its interaction source so the pressed state can drive the background colour.
    // The clickable below passes indication null, so this grey tint is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top
    ) {
        // heightIn keeps every row at least 50dp tall, even with a short label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .background(if (pressed) Color(0xFFF2F2F7) else Color.Transparent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = iconColor
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = label,
                color = Color(0xFF111827),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // The weighted spacer pushes the optional dot and the chevron to the right end,
            // whatever the label length.
            Spacer(modifier = Modifier.weight(1f))

            // The dot is 13dp with a 2dp white ring, placed 8dp before the chevron. It appears
            // only when the caller passes hasRedDot as true.
            if (hasRedDot) {
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(13.dp)
                        .clip(CircleShape)
                        .border(width = 2.dp, color = Color.White, shape = CircleShape)
                        .background(Color.Red)
                )
            }

            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.Gray.copy(alpha = 0.4f)
            )
        }
    }
}

/**
 * Shows a full-width logout button. Tapping it only opens a confirmation dialog, and onClick runs
 * only after the user confirms. showDialog is local remembered state, so the dialog goes away if
 * this button leaves the composition.
 */
@Composable
fun LogoutButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // 退出登录前弹窗确认
    var showDialog by remember { mutableStateOf(false) }

    // 退出登录确认弹窗
    if (showDialog) {
        // usePlatformDefaultWidth and decorFitsSystemWindows are false so the content fills the
        // dialog window instead of the platform's default width. Back press, outside click, the
        // backdrop and Cancel all just set showDialog to false.
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // 使用 matchParentSize 覆盖弹窗区域，点击遮罩关闭
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable { showDialog = false }
                        .background(Color.Black.copy(alpha = 0.4f))
                )
                // Declared after the backdrop, so the card is drawn over it, centred with 40dp
                // margins on each side.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp)
                        .align(Alignment.Center),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 20.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "确定要退出登录吗？",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF111827)
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            TextButton(
                                onClick = { showDialog = false },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(text = "取消", color = Color(0xFF6B7280))
                            }
                            // The dialog flag is cleared before onClick runs, so the dialog is
                            // already closing when the logout handler executes.
                            TextButton(
                                onClick = {
                                    showDialog = false
                                    onClick()
                                },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(text = "退出登录", color = Color(0xFFE53935))
                            }
                        }
                    }
                }
            }
        }
    }

    // 退出登录按钮
    Button(
        onClick = { showDialog = true },
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF667EEA).copy(alpha = 0.25f)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(
            text = "退出登录",
            color = Color(0xFF667EEA),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// MARK: - 辅助方法

/** 手机号带国家码并打码显示 */
private fun formatPhone(phone: String): String {
    // Only values of exactly 11 characters are formatted, and only the length is checked, not
    // whether they are digits. For example, 12345678901 becomes +86 123****8901; any other length
    // gives an empty line.
    if (phone.length != 11) return ""
    return "+86 ${phone.take(3)}****${phone.takeLast(4)}"
}

/**
 * Turns a server timestamp into year-month-day text. It tries three ISO-like patterns in order and
 * falls back to cutting the raw text. New parsers are created on every attempt, and the function
 * is called both from the effect and during composition.
 */
private fun formatShortDate(raw: String): String {
    // Order matters because SimpleDateFormat.parse reads from the start and ignores trailing text.
    // A value with milliseconds and an offset matches the first pattern. One with an offset but no
    // milliseconds fails the first at the missing dot and matches the second. One with
    // milliseconds but no offset fails the first two, and the third parses it, ignoring the
    // fraction.
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss"
    )
    for (pattern in formats) {
        try {
            // Locale.US keeps parsing independent of the device language. The parsers and the
            // formatter use the default time zone, so a timestamp with an offset is shown as the
            // calendar day in the device's zone, which can differ from the date written in the
            // string.
            val parser = SimpleDateFormat(pattern, Locale.US)
            // parse throws ParseException on a mismatch rather than returning null. The elvis
            // continue and the empty catch both move on to the next pattern.
            val date = parser.parse(raw) ?: continue
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            return formatter.format(date)
        } catch (_: Exception) {
        }
    }
    // When no pattern matches, the first ten characters are returned, which is the date for any
    // value that starts with year-month-day. A shorter string comes back unchanged.
    return if (raw.length >= 10) raw.substring(0, 10) else raw
}
