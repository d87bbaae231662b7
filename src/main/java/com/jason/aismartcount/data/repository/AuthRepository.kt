/*
 * Wraps the ApiService calls for captcha, SMS code, login, registration, password and
 * account-deletion flows, turning each HTTP response into a Kotlin Result. Each suspend method
 * builds a request model, calls the API and decides success from the HTTP status and, for some
 * calls, flags in the body. On failure it picks a message from the body, from the error body JSON
 * through the shared extractErrorMessage helper, or from a fixed Chinese fallback, and it converts
 * thrown exceptions to Result.failure. The class keeps no mutable state; only deactivateAccount
 * changes local data, through the UserManager it is given.
 */
package com.jason.aismartcount.data.repository

import com.google.gson.Gson
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.CaptchaResponse
import com.jason.aismartcount.data.model.ChangePasswordRequest
import com.jason.aismartcount.data.model.LoginData
import com.jason.aismartcount.data.model.LoginRequest
import com.jason.aismartcount.data.model.LoginResponse
import com.jason.aismartcount.data.model.PasswordLoginRequest
import com.jason.aismartcount.data.model.PhoneTokenLoginRequest
import com.jason.aismartcount.data.model.RefreshTokenResponse
import com.jason.aismartcount.data.model.RegisterRequest
import com.jason.aismartcount.data.model.ResetPasswordRequest
import com.jason.aismartcount.data.model.SendCodeRequest
import com.jason.aismartcount.data.model.SendCodeResponse
import com.jason.aismartcount.data.model.VerifyCaptchaRequest
import com.jason.aismartcount.data.model.VerifyVerificationCodeRequest
import java.io.IOException
import org.json.JSONObject

/**
 * apiService defaults to the shared RetrofitClient instance, and any other ApiService can be
 * passed in instead.
 */
class AuthRepository(private val apiService: ApiService = RetrofitClient.apiService) {

    /**
     * Sent with code login, phone-token login and registration, but not with password login.
     */
    private val registerSource = "android"

    /**
     * 获取图形验证码（返回图片字节）
     * captchaId 从 X-Captcha-ID 头获取
     */
    suspend fun getCaptcha(): Result<CaptchaResponse> {
        return try {
            val response = apiService.getCaptcha()
            if (response.isSuccessful && response.body() != null) {
                // A missing header still yields success, with an empty captchaId that callers then
                // pass to verifyCaptcha, sendVerificationCode or loginWithPassword.
                val captchaId = response.headers()["X-Captcha-ID"] ?: ""
                // bytes() consumes the OkHttp body stream, so the body is read only once here.
                val bytes = response.body()!!.bytes()
                Result.success(CaptchaResponse(bytes, captchaId))
            } else {
                Result.failure(IOException("获取验证码失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 验证图形验证码
     */
    suspend fun verifyCaptcha(captchaId: String, captchaCode: String): Result<Boolean> {
        return try {
            val request = VerifyCaptchaRequest(captchaId, captchaCode.trim())
            val response = apiService.verifyCaptcha(request)
            if (response.isSuccessful) {
                // 响应体为空时视为验证通过
                val success = response.body()?.let { it["success"] as? Boolean ?: false } ?: true
                Result.success(success)
            } else {
                Result.failure(IOException("验证失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 检查手机号是否可注册
     */
    suspend fun checkPhone(phone: String): Result<Boolean> {
        return try {
            val response = apiService.checkPhone(phone)
            if (response.isSuccessful) {
                // A missing or non-Boolean can_register defaults to true, so an unclear 2xx reply
                // counts as registrable.
                val canRegister = response.body()?.get("can_register") as? Boolean ?: true
                Result.success(canRegister)
            } else {
                Result.failure(IOException("检查手机号失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 发送验证码
     */
    suspend fun sendVerificationCode(
        phone: String, 
        captchaId: String? = null, 
        captchaCode: String? = null
    ): Result<Unit> {
        return try {
            val request = SendCodeRequest(phone, captchaId, captchaCode)
            val response = apiService.sendVerificationCode(request)
            val body = response.body()
            // A 2xx status is not enough; the parsed body must also pass isSendCodeSuccessful.
            if (response.isSuccessful && isSendCodeSuccessful(body)) {
                Result.success(Unit)
            } else {
                // On a 2xx whose body is rejected, errorBody is null, so the message comes from
                // body.message or the fallback.
                val errorBody = response.errorBody()?.string()
                val message = body?.message
                    ?: extractErrorMessage(errorBody)
                    ?: "发送失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun isSendCodeSuccessful(body: SendCodeResponse?): Boolean {
        // A null body gives false. {"success":false,"code":200} gives true, because code 200 is
        // checked on its own; a body with neither success nor code counts only if data is present.
        return body?.success == true || body?.code == 0 || body?.code == 200 || (body?.success == null && body?.code == null && body?.data != null)
    }

    /**
     * 独立校验短信验证码
     */
    suspend fun verifyVerificationCode(phone: String, code: String, scene: String): Result<Unit> {
        return try {
            val request = VerifyVerificationCodeRequest(phone, code, scene)
            val response = apiService.verifyVerificationCode(request)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // Any 2xx counts as a match; the response body is never inspected.
                val message = extractErrorMessage(response.errorBody()?.string())
                    ?: "验证码错误或已过期"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns null only for a null or blank input, so callers' fallbacks apply only then. Text
     * that is not JSON, or JSON without message, detail or error, comes back whole as the message.
     */
    private fun extractErrorMessage(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val json = JSONObject(errorBody)
            val message = json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("detail").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
            // The -1 fallback plus takeIf ignores zero and negative values. For example,
            // {"message":"发送过于频繁","retry_after":60} yields "发送过于频繁，请60秒后再试".
            val retryAfter = json.optInt("retry_after", -1).takeIf { it > 0 }
                ?: json.optInt("retryAfter", -1).takeIf { it > 0 }
                ?: json.optInt("seconds", -1).takeIf { it > 0 }
            when {
                // The contains check stops a second hint when the message already shows the
                // number, as in "请60秒后再试" with retry_after 60.
                message != null && retryAfter != null && !message.contains(retryAfter.toString()) ->
                    "$message，请${retryAfter}秒后再试"
                message != null -> message
                else -> errorBody
            }
        } catch (_: Throwable) {
            errorBody
        }
    }

    /**
     * 登录
     */
    suspend fun login(phone: String, code: String): Result<LoginData> {
        return try {
            val request = LoginRequest(phone, code, registerSource)
            val response = apiService.login(request)
            // The body's success must be exactly true; a missing flag fails. On a non-2xx status
            // Retrofit's body() is null, so the message is always the fixed fallback and the error
            // body is not read.
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                // Even with success true, a missing or empty access token is treated as a failure.
                if (data != null && !data.accessToken.isNullOrEmpty()) {
                    Result.success(data)
                } else {
                    Result.failure(IOException("登录失败: token为空"))
                }
            } else {
                val message = response.body()?.message ?: "登录失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 刷新登录状态
     */
    suspend fun refreshToken(currentToken: String): Result<LoginData> {
        return try {
            // The "Bearer " prefix is added here, so callers pass the raw token.
            val response = apiService.refreshToken("Bearer $currentToken")
            val body = response.body()
            // A null body or a null resolvedData() both fall through to the failure branch.
            val data = body?.resolvedData()
            if (response.isSuccessful && data != null && !data.accessToken.isNullOrBlank()) {
                Result.success(data)
            } else {
                val errorBody = response.errorBody()?.string()
                // Unlike the other methods, failure here is an AuthApiException carrying the
                // parsed error code, which may be null, the HTTP status and the message.
                val code = extractErrorCode(errorBody)
                // Only the "message" key of the error body is used here, with no detail, error or
                // retry-after handling.
                val message = body?.message
                    ?: runCatching { if (errorBody.isNullOrBlank()) null else JSONObject(errorBody).optString("message").takeIf { it.isNotBlank() } }.getOrNull()
                    ?: "刷新登录状态失败"
                Result.failure(AuthApiException(code, response.code(), message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Checks "code", then "error_code", then a nested error.code, and returns the first non-blank
     * one. For example, {"error":{"code":"TOKEN_EXPIRED"}} yields "TOKEN_EXPIRED", and invalid
     * JSON yields null.
     */
    private fun extractErrorCode(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(errorBody)
            json.optString("code").takeIf { it.isNotBlank() }
                ?: json.optString("error_code").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * 一键登录
     * 将一键登录token发送给后端完成登录
     *
     * @param token 一键登录token
     * @return 登录结果
     */
    suspend fun loginWithPhoneToken(token: String): Result<LoginData> {
        return try {
            val request = PhoneTokenLoginRequest(token, registerSource)
            val response = apiService.phoneAuthLogin(request)
            // Uses the same success and token checks as login, with its own failure texts.
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                if (data != null && !data.accessToken.isNullOrEmpty()) {
                    Result.success(data)
                } else {
                    Result.failure(IOException("一键登录失败: token 为空"))
                }
            } else {
                val message = response.body()?.message ?: "一键登录失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 密码登录
     */
    suspend fun loginWithPassword(
        phone: String, 
        password: String,
        captchaId: String? = null,
        captchaCode: String? = null
    ): Result<LoginData> {
        return try {
            // The captcha fields are optional and forwarded as given, and no registerSource is
            // sent.
            val request = PasswordLoginRequest(phone, password, captchaId, captchaCode)
            val response = apiService.loginWithPassword(request)
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                if (data != null && !data.accessToken.isNullOrEmpty()) {
                    Result.success(data)
                } else {
                    Result.failure(IOException("登录失败: token为空"))
                }
            } else {
                val message = response.body()?.message ?: "登录失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 用户注册
     * 注册成功后返回 LoginData
     */
    suspend fun register(phone: String, code: String, password: String): Result<LoginData> {
        return try {
            val request = RegisterRequest(phone, code, password, registerSource)
            val response = apiService.register(request)
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                if (data != null && !data.accessToken.isNullOrEmpty()) {
                    Result.success(data)
                } else {
                    Result.failure(IOException("注册失败: token为空"))
                }
            } else {
                val errorBody = response.errorBody()?.string()
                // Unlike the login methods, a failure here also looks at the parsed error body
                // before using the fallback.
                val message = response.body()?.message ?: extractErrorMessage(errorBody) ?: "注册失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 重置密码（通过手机号验证码重置）
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String): Result<Unit> {
        return try {
            val request = ResetPasswordRequest(phone, code, newPassword)
            val response = apiService.resetPassword(request)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // 尝试从错误响应体中提取后端返回的错误消息
                val errorBody = response.errorBody()?.string()
                var message = "重置密码失败"
                // Parsed with Gson into a map, only a String "message" or "detail" is used. There
                // is no retry hint, and a parse error keeps the default text.
                try {
                    if (!errorBody.isNullOrEmpty()) {
                        val gson = Gson()
                        val map = gson.fromJson(errorBody, Map::class.java)
                        message = map["message"] as? String ?: map["detail"] as? String ?: message
                    }
                } catch (_: Exception) {
                    // 解析失败，使用默认消息
                }
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 修改密码
     */
    suspend fun changePassword(token: String, oldPassword: String, newPassword: String): Result<Unit> {
        return try {
            val request = ChangePasswordRequest(oldPassword, newPassword)
            // The token is forwarded unchanged, with no Bearer prefix added, unlike refreshToken
            // and deactivateAccount.
            val response = apiService.changePassword(token, request)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val message = extractErrorMessage(response.errorBody()?.string()) ?: "修改密码失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 注销账号
     */
    suspend fun deactivateAccount(userManager: UserManager): Result<Unit> {
        return try {
            // With no stored token the method returns failure before any network call.
            val token = userManager.getToken() ?: return Result.failure(Exception("未登录"))
            val response = apiService.deactivateAccount("Bearer $token")
            if (response.isSuccessful) {
                // 清除本地账号数据
                userManager.clearForAccountDeletion()
                Result.success(Unit)
            } else {
                val message = extractErrorMessage(response.errorBody()?.string()) ?: "注销失败"
                Result.failure(IOException(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
