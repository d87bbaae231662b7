/*
 * Holds the login screen's fixed slot content (phone placeholder, country-code prefix, clear and
 * close icons, agreement and privacy links, password-login and register labels, captcha dialog
 * title and buttons) as lambda values on one object. Callers pass these properties straight into
 * Compose slot parameters, so the same lambda instance is handed over on every call. Lambdas typed
 * with a RowScope receiver fit row-shaped content slots such as button content, and the rest fit
 * plain composable slots.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is held in this singleton object, so it is allocated once rather than on every
 * composition.
 */
internal object LoginScreenStaticContent {
    /**
     * Wraps PhonePlaceholder() so it can be passed where a no-argument composable slot is
     * expected.
     */
    val phonePlaceholder: @Composable () -> Unit = {
        PhonePlaceholder()
    }

    /**
     * Shown as the phone field's leading prefix; the country-code text itself comes from
     * PhoneCountryCode().
     */
    val countryCodePrefix: @Composable () -> Unit = {
        PhoneCountryCode()
    }

    /**
     * Gray at 60% opacity; "清空" is the description read by screen readers.
     */
    val clearPhoneIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "清空",
            Modifier.size(20.dp),
            Color.Gray.copy(alpha = 0.6f)
        )
    }

    /**
     * Same packed ARGB color as privacyPolicyLabel; change both together.
     */
    val userAgreementLabel: @Composable RowScope.() -> Unit = {
        Text(
            "用户协议",
            color = Color(0xFF667EEA),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * The RowScope receiver is not used by the Text; it is there only so the lambda matches a
     * RowScope content slot.
     */
    val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(
            "隐私声明",
            color = Color(0xFF667EEA),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Plain gray at 14sp with no weight, so it reads quieter than the 12sp Medium accent-coloured
     * agreement links.
     */
    val passwordLoginLabel: @Composable RowScope.() -> Unit = {
        Text(
            "密码登录",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }

    /**
     * Same faded gray as clearPhoneIcon but 24dp instead of 20dp.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "关闭",
            Modifier.size(24.dp),
            Color.Gray.copy(alpha = 0.6f)
        )
    }

    /**
     * Delegates to RegisterLinkLabel() inside a RowScope slot, like the agreement labels.
     */
    val registerLabel: @Composable RowScope.() -> Unit = {
        RegisterLinkLabel()
    }

    /**
     * The captcha title takes no receiver, unlike the confirm and cancel labels below, which are
     * RowScope button content.
     */
    val captchaDialogTitle: @Composable () -> Unit = {
        CaptchaDialogTitle()
    }

    /**
     * Confirm and cancel are kept as separate properties, so each dialog button gets its own
     * stable lambda.
     */
    val captchaConfirmLabel: @Composable RowScope.() -> Unit = {
        CaptchaConfirmLabel()
    }

    /**
     * Delegates to CaptchaCancelLabel(); pair it with captchaConfirmLabel when changing the
     * captcha dialog buttons.
     */
    val captchaCancelLabel: @Composable RowScope.() -> Unit = {
        CaptchaCancelLabel()
    }
}
