/*
 * Defines each navigation destination as a singleton holding its route pattern, where {name} parts
 * are argument placeholders for the navigation graph. Objects with arguments also offer
 * createRoute, which fills those placeholders to build a concrete route to navigate to. Some
 * builders pass values through Uri.encode so any characters fit in one segment, while the others
 * insert the value as given.
 */
package com.jason.aismartcount.ui.navigation

import android.net.Uri

/**
 * 应用的页面导航路由
 */
sealed class Screen(val route: String) {
    object Camera : Screen("camera")
    object History : Screen("history")
    // 笔记页：通过路由参数传递 countConvertId
    object Note : Screen("note/{countConvertId}") {
        /**
         * For example, createRoute("42") yields "note/42", which matches the pattern with
         * countConvertId = "42".
         */
        fun createRoute(countConvertId: String) = "note/$countConvertId"
    }
    object HistoryDetail : Screen("history_detail/{recordId}") {
        fun createRoute(recordId: String) = "history_detail/$recordId"
    }
    object Settings : Screen("settings")
    object CategorySettings : Screen("category_settings")
    object AppUpdate : Screen("app_update")
    object MessageNotifications : Screen("message_notifications")
    object Feedback : Screen("feedback")
    object FeedbackMessageDetail : Screen("feedback_message_detail/{feedbackId}") {
        /**
         * Uri.encode escapes characters such as '/' and '?', so an id like "a/b" becomes "a%2Fb"
         * and stays a single path segment.
         */
        fun createRoute(feedbackId: String) = "feedback_message_detail/${Uri.encode(feedbackId)}"
    }
    object FormHistory : Screen("form_history")
    object FormDetail : Screen("form_detail/{formId}") {
        fun createRoute(formId: String) = "form_detail/$formId"
    }
    object FormCreation : Screen("form_creation")
    object OfficialNotificationDetail : Screen("official_notification_detail/{notificationId}") {
        fun createRoute(notificationId: String) =
            "official_notification_detail/${Uri.encode(notificationId)}"
    }
    object OfficialNotificationWeb : Screen("official_notification_web/{url}") {
        /**
         * A full URL contains ':' and '/' characters, and encoding them lets the whole URL fit the
         * single {url} segment.
         */
        fun createRoute(url: String) = "official_notification_web/${Uri.encode(url)}" 
    }
    
    // 会员中心路由
    object MembershipCenter : Screen("membership_center")
    object MembershipOrders : Screen("membership_orders")
    object AboutUs : Screen("about_us")
    object Tutorial : Screen("tutorial")
    object CustomerServiceWeChat : Screen("customer_service_wechat")
    
    // 登录/注册路由
    object PrivacyGate : Screen("privacy_gate")
    object LoginEntry : Screen("login_entry")
    // 密码登录页面（支持传递手机号参数）
    object PasswordLogin : Screen("password_login?phone={phone}") {
        /**
         * A blank phone such as "" or "  " gives the bare "password_login" with no query; any
         * other value is encoded and appended as the phone parameter.
         */
        fun createRoute(phone: String = "") = 
            if (phone.isNotBlank()) "password_login?phone=${Uri.encode(phone)}" else "password_login"
    }
    // 验证码登录页面（需要手机号参数）
    object VerificationCode : Screen("verification_code/{phone}") {
        fun createRoute(phone: String) = "verification_code/$phone"
    }
    // 注册页面
    object Register : Screen("register")
    // 注册验证码页面（需要手机号参数）
    object RegisterVerificationCode : Screen("register_verification_code/{phone}") {
        fun createRoute(phone: String) = "register_verification_code/$phone"
    }
    // 注册设置密码页面（需要手机号和验证码参数）
    object RegisterSetPassword : Screen("register_set_password/{phone}/{code}") {
        /**
         * Arguments fill the placeholders in order, so createRoute("p", "c") yields
         * "register_set_password/p/c".
         */
        fun createRoute(phone: String, code: String) = "register_set_password/$phone/$code"
    }
    // 忘记密码页面
    object ForgotPassword : Screen("forgot_password")
    // 忘记密码验证码页面（需要手机号参数）
    object ForgotPasswordVerificationCode : Screen("forgot_password_verification_code/{phone}") {
        fun createRoute(phone: String) = "forgot_password_verification_code/$phone"
    }
    // 忘记密码设置新密码页面（需要手机号和验证码参数）
    object ForgotPasswordSetPassword : Screen("forgot_password_set_password/{phone}/{code}") {
        fun createRoute(phone: String, code: String) = "forgot_password_set_password/$phone/$code"
    }
    object Login : Screen("login")
    // 服务协议和隐私政策页面
    object UserAgreement : Screen("user_agreement")
    object PrivacyPolicy : Screen("privacy_policy")
}
