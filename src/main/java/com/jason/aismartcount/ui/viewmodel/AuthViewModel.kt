/*
 * Drives the login, registration, captcha and password flows by calling AuthRepository in
 * viewModelScope and publishing the results as one AuthUiState flow, plus separate flows for the
 * captcha image bytes and for one-click-login failure. Each action sets isLoading, waits for a
 * Result from the repository, then folds it into state with copy, so fields it does not touch keep
 * their values. Successful login-style calls store the token and phone in UserManager before they
 * set loginSuccess. Failure messages are scanned for keywords to decide whether to fetch a captcha
 * and how long a resend cooldown lasts. The UI clears one-shot flags through the clear and consume
 * methods.
 */
package com.jason.aismartcount.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 认证ViewModel
 * 处理登录、注册、验证码等操作
 */
class AuthViewModel(
    private val authRepository: AuthRepository,
    private val userManager: UserManager
) : ViewModel() {

    /**
     * Single source of UI state. Every write is a read-then-copy of the current value, so flags
     * left by one call persist into the next: requiresCaptcha set by a failed send is still set
     * while a later login is loading.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Bytes from the last successful getCaptcha. Null until the first fetch, and a failed fetch
     * leaves the previous image in place.
     */
    private val _captchaImage = MutableStateFlow<ByteArray?>(null)
    val captchaImage: StateFlow<ByteArray?> = _captchaImage.asStateFlow()

    /**
     * Id paired with captchaImage and replaced only on a successful fetch. Callers read it and
     * pass it back as captchaId together with the user's answer.
     */
    var currentCaptchaId: String? = null
        private set
    /**
     * Shared by both send methods, so only one SMS send is in flight at a time and a second tap is
     * dropped silently. Every branch must clear it, or all later sends are blocked for the
     * ViewModel's lifetime.
     */
    private var isSendingVerificationCode = false
    
    /**
     * 60 seconds. Used after every successful send and for rate-limit errors that carry no
     * explicit wait time.
     */
    private val defaultVerificationCooldownMillis = 60_000L

    /**
     * 获取图形验证码
     */
    fun getCaptcha() {
        // On success the copy leaves requiresCaptcha unchanged. On failure it is forced to false,
        // so the UI is not left asking for a captcha it has no image for.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            authRepository.getCaptcha().fold(
                onSuccess = { captchaResponse ->
                    Log.d("AuthViewModel", "获取图形验证码成功，captchaId: ${captchaResponse.captchaId}, imageSize: ${captchaResponse.imageData.size}")
                    _captchaImage.value = captchaResponse.imageData
                    currentCaptchaId = captchaResponse.captchaId
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = null,
                        requiresCaptcha = _uiState.value.requiresCaptcha
                    )
                    Log.d("AuthViewModel", "图形验证码状态更新完成，requiresCaptcha: ${_uiState.value.requiresCaptcha}")
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "获取验证码失败",
                        requiresCaptcha = false
                    )
                }
            )
        }
    }

    /**
     * 发送验证码（用于登录、重置密码等已存在账号的场景）
     */
    fun sendVerificationCode(
        phone: String,
        captchaId: String? = null,
        captchaCode: String? = null
    ) {
        // Ignores the call while a send from either send method is still pending.
        if (isSendingVerificationCode) {
            return
        }

        // Set synchronously before launch, so a second call made before the coroutine starts
        // already sees it.
        isSendingVerificationCode = true
        viewModelScope.launch {
            // Resets verificationCodeSent, so a later success shows as a fresh false-to-true
            // change even if the UI never consumed the last one.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, verificationCodeSent = false, retryAfterSeconds = null)

            authRepository.sendVerificationCode(phone, captchaId, captchaCode).fold(
                onSuccess = {
                    isSendingVerificationCode = false
                    val now = System.currentTimeMillis()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        verificationCodeSent = true,
                        requiresCaptcha = false,
                        retryAfterSeconds = null,
                        verificationCooldownPhone = phone,
                        verificationCooldownUntilMillis = now + defaultVerificationCooldownMillis
                    )
                },
                onFailure = { error ->
                    isSendingVerificationCode = false
                    val errorMessage = error.message ?: "发送验证码失败"
                    val requiresCaptcha = errorMessage.contains("需要图形验证码") || errorMessage.contains("图形验证码")
                    val retryAfterSeconds = extractRetryAfterSeconds(errorMessage)
                    val isRateLimited = retryAfterSeconds != null ||
                        errorMessage.contains("请求次数过多") ||
                        errorMessage.contains("发送过于频繁") ||
                        errorMessage.contains("频繁")
                    val now = System.currentTimeMillis()
                    val cooldownUntil = when {
                        // The server gave a wait time. A message containing "30秒" yields 30, so
                        // the cooldown ends at now + 30_000 ms for this phone.
                        retryAfterSeconds != null -> now + retryAfterSeconds * 1000L
                        // A rate-limit keyword with no number falls back to the 60 s default. A
                        // plain error leaves cooldownUntil null, so any earlier cooldown phone and
                        // end time are kept.
                        isRateLimited -> now + defaultVerificationCooldownMillis
                        else -> null
                    }
                    Log.d("AuthViewModel", "发送验证码失败: $errorMessage, needsCaptcha: $requiresCaptcha")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = errorMessage,
                        requiresCaptcha = requiresCaptcha,
                        retryAfterSeconds = retryAfterSeconds,
                        verificationCooldownPhone = cooldownUntil?.let { phone } ?: _uiState.value.verificationCooldownPhone,
                        verificationCooldownUntilMillis = cooldownUntil ?: _uiState.value.verificationCooldownUntilMillis
                    )
                    if (requiresCaptcha) {
                        // getCaptcha starts its own coroutine and sets isLoading back to true
                        // right after this failure write, until the image arrives.
                        Log.d("AuthViewModel", "需要图形验证码，开始获取...")
                        getCaptcha()
                    }
                }
            )
        }
    }

    /**
     * 发送注册验证码（专用于注册，确保账号不存在）
     */
    fun sendRegisterVerificationCode(
        phone: String,
        captchaId: String? = null,
        captchaCode: String? = null
    ) {
        // Same in-flight guard as sendVerificationCode. Both methods share the flag.
        if (isSendingVerificationCode) {
            return
        }

        isSendingVerificationCode = true
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, verificationCodeSent = false, retryAfterSeconds = null)

            // A true result is treated as the number being free to register; false stops the flow
            // with an already-exists message.
            val checkResult = authRepository.checkPhone(phone)
            val checkError = checkResult.exceptionOrNull()
            if (checkError != null) {
                // Each early return clears the guard flag first, for the same reason as in the
                // send path.
                isSendingVerificationCode = false
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = checkError.message ?: "检查手机号失败"
                )
                return@launch
            }

            // Cannot throw here, because the failure case has already returned.
            val isAvailable = checkResult.getOrThrow()
            if (!isAvailable) {
                isSendingVerificationCode = false
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "账号已存在，请直接登录"
                )
                return@launch
            }
            
            // Same send call and success state as the login path. Failures go to the shared helper
            // below.
            authRepository.sendVerificationCode(phone, captchaId, captchaCode).fold(
                onSuccess = {
                    isSendingVerificationCode = false
                    val now = System.currentTimeMillis()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        verificationCodeSent = true,
                        requiresCaptcha = false,
                        retryAfterSeconds = null,
                        verificationCooldownPhone = phone,
                        verificationCooldownUntilMillis = now + defaultVerificationCooldownMillis
                    )
                },
                onFailure = { error ->
                    isSendingVerificationCode = false
                    handleSendVerificationCodeFailure(phone, error.message ?: "发送验证码失败")
                }
            )
        }
    }

    /**
     * Repeats the keyword, retry-time and cooldown rules written inline in sendVerificationCode,
     * so a change to those rules must be made in both places.
     */
    private fun handleSendVerificationCodeFailure(phone: String, errorMessage: String) {
        val requiresCaptcha = errorMessage.contains("需要图形验证码") || errorMessage.contains("图形验证码")
        val retryAfterSeconds = extractRetryAfterSeconds(errorMessage)
        val isRateLimited = retryAfterSeconds != null ||
            errorMessage.contains("请求次数过多") ||
            errorMessage.contains("发送过于频繁") ||
            errorMessage.contains("频繁")
        val now = System.currentTimeMillis()
        val cooldownUntil = when {
            retryAfterSeconds != null -> now + retryAfterSeconds * 1000L
            isRateLimited -> now + defaultVerificationCooldownMillis
            else -> null
        }
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            errorMessage = errorMessage,
            requiresCaptcha = requiresCaptcha,
            retryAfterSeconds = retryAfterSeconds,
            verificationCooldownPhone = cooldownUntil?.let { phone } ?: _uiState.value.verificationCooldownPhone,
            verificationCooldownUntilMillis = cooldownUntil ?: _uiState.value.verificationCooldownUntilMillis
        )
        if (requiresCaptcha) {
            getCaptcha()
        }
    }

    /**
     * Tries the patterns in order and returns the first one whose group parses as an Int.
     * "请60秒后再试" gives 60 from the first pattern, "retry_after": 45 gives 45 from the second, and
     * "seconds=10" gives 10 from the third. A number too large for Int makes toIntOrNull return
     * null, so the next pattern is tried.
     */
    private fun extractRetryAfterSeconds(message: String): Int? {
        val patterns = listOf(
            Regex("(\\d+)\\s*秒"),
            Regex("retry[_\\s-]?after[\"']?\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE),
            Regex("seconds[\"']?\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val match = pattern.find(message)
            val value = match?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null) {
                return value
            }
        }
        // Null tells callers to fall back to the keyword check for rate limiting.
        return null
    }

    /**
     * 验证验证码
     */
    fun verifyVerificationCode(phone: String, code: String, scene: String) {
        // Clears verificationCodeVerified first, so each success shows as a new true value.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, verificationCodeVerified = false)
            
            authRepository.verifyVerificationCode(phone, code, scene).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        verificationCodeVerified = true,
                        errorMessage = null
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "验证码错误或已过期",
                        verificationCodeVerified = false
                    )
                }
            )
        }
    }

    /**
     * 使用验证码登录
     */
    fun login(phone: String, code: String) {
        // On success the token and phone are saved only when present in the response, then
        // loginSuccess is set.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            authRepository.login(phone, code).fold(
                onSuccess = { loginData ->
                    // 保存Token和手机号
                    loginData.accessToken?.let { 
                        // A missing expiresIn falls back to UserManager's default lifetime in
                        // seconds.
                        userManager.saveToken(it, loginData.expiresIn ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS)
                    }
                    loginData.phone?.let { userManager.savePhone(it) }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loginSuccess = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "登录失败"
                    )
                }
            )
        }
    }

    /**
     * 使用 phone_token 一键登录（带5秒超时）
     */
    fun loginWithPhoneToken(token: String) {
        // Same success handling as login, but a timeout or failure also raises
        // oneClickLoginFailed.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            // 包装5秒超时
            val result = withTimeoutOrNull(5000L) {
                // withTimeoutOrNull cancels this call after 5000 ms and returns null. The
                // repository returns a non-null Result, so null here means only a timeout.
                authRepository.loginWithPhoneToken(token)
            }
            
            if (result == null) {
                // 超时
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "一键登录超时"
                )
                // Stays true until resetOneClickLoginFailed is called. It is kept apart from
                // errorMessage, so clearError does not reset it.
                _oneClickLoginFailed.value = true
                return@launch
            }
            
            result.fold(
                onSuccess = { loginData ->
                    // 保存Token和手机号
                    loginData.accessToken?.let { 
                        userManager.saveToken(it, loginData.expiresIn ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS)
                    }
                    loginData.phone?.let { userManager.savePhone(it) }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loginSuccess = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "一键登录失败"
                    )
                    _oneClickLoginFailed.value = true
                }
            )
        }
    }
    
    // 一键登录是否失败
    private val _oneClickLoginFailed = MutableStateFlow(false)
    /**
     * Declared below the methods that write it, but property initializers run at construction,
     * before any launched coroutine can use it.
     */
    val oneClickLoginFailed: StateFlow<Boolean> = _oneClickLoginFailed.asStateFlow()
    
    /**
     * 重置一键登录失败标志
     */
    fun resetOneClickLoginFailed() {
        // Plain reset with no loading or error change. Call it after the UI has reacted to the
        // failure.
        _oneClickLoginFailed.value = false
    }

    /**
     * 注册
     */
    fun register(phone: String, code: String, password: String) {
        // A successful registration logs the user in: the token and phone are stored and
        // loginSuccess is set, as in login.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            authRepository.register(phone, code, password).fold(
                onSuccess = { loginData ->
                    // 保存Token和手机号
                    loginData.accessToken?.let { 
                        userManager.saveToken(it, loginData.expiresIn ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS)
                    }
                    loginData.phone?.let { userManager.savePhone(it) }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loginSuccess = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "注册失败"
                    )
                }
            )
        }
    }

    /**
     * 使用密码登录
     */
    fun loginWithPassword(
        phone: String,
        password: String,
        captchaId: String? = null,
        captchaCode: String? = null
    ) {
        // Optional captcha fields are forwarded as given, normally currentCaptchaId and the user's
        // answer after an earlier failure asked for one.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            authRepository.loginWithPassword(phone, password, captchaId, captchaCode).fold(
                onSuccess = { loginData ->
                    loginData.accessToken?.let {
                        userManager.saveToken(it, loginData.expiresIn ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS)
                    }
                    loginData.phone?.let { userManager.savePhone(it) }
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loginSuccess = true
                    )
                },
                onFailure = { error ->
                    val errorMessage = error.message ?: "登录失败"
                    // 检查是否需要图形验证码
                    val needsCaptcha = errorMessage.contains("验证码") || errorMessage.contains("captcha", ignoreCase = true)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = errorMessage,
                        requiresCaptcha = needsCaptcha
                    )
                    if (needsCaptcha) {
                        // Any failure message with "验证码" or "captcha" in any case counts as a
                        // captcha request. This is a broader match than the send path uses, and it
                        // starts a new image fetch.
                        getCaptcha()
                    }
                }
            )
        }
    }

    /**
     * 重置密码
     */
    fun resetPassword(phone: String, code: String, newPassword: String) {
        viewModelScope.launch {
            // passwordResetSuccess is cleared at the start, so each success shows as a new true
            // value.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, passwordResetSuccess = false)
            
            authRepository.resetPassword(phone, code, newPassword).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = null,
                        passwordResetSuccess = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "重置密码失败",
                        passwordResetSuccess = false
                    )
                }
            )
        }
    }

    /**
     * 修改密码
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        viewModelScope.launch {
            // Without a stored token the method only sets an error and never shows loading.
            val token = userManager.getToken()
            if (token == null) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "请先登录"
                )
                return@launch
            }
            
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            
            // No success flag is set, so completion shows only as isLoading false with
            // errorMessage null.
            authRepository.changePassword(token, oldPassword, newPassword).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = null
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "修改密码失败"
                    )
                }
            )
        }
    }

    /**
     * 注销账号（需已登录）
     */
    fun deactivateAccount() {
        viewModelScope.launch {
            // The token serves only as a logged-in check. The repository receives userManager
            // itself.
            val token = userManager.getToken()
            if (token == null) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "请先登录"
                )
                return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // Success sets loginSuccess to false and leaves errorMessage as it was. That was null
            // after the loading write above.
            authRepository.deactivateAccount(userManager).fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loginSuccess = false
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "注销失败"
                    )
                }
            )
        }
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        // Clears only the message. requiresCaptcha and the cooldown fields stay as they are.
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * 清除需要验证码标志
     */
    fun clearRequiresCaptcha() {
        // Hides the captcha prompt. captchaImage and currentCaptchaId are kept.
        _uiState.value = _uiState.value.copy(requiresCaptcha = false)
    }

    /**
     * 消费验证码发送成功状态
     */
    fun consumeVerificationCodeSent() {
        // One-shot event: call it after reacting to a send, so the flag is not handled twice.
        _uiState.value = _uiState.value.copy(verificationCodeSent = false)
    }

    /**
     * 消费验证码验证成功状态
     */
    fun consumeVerificationCodeVerified() {
        // One-shot event, consumed the same way as consumeVerificationCodeSent.
        _uiState.value = _uiState.value.copy(verificationCodeVerified = false)
    }
}
