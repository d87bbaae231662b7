/*
 * Declares the app's HTTP API as a Retrofit interface. Each suspend method maps to one endpoint:
 * Retrofit builds the request from the annotations, and Kotlin default arguments fill in omitted
 * query and header values at the call site. Every method returns Response, so non-2xx replies come
 * back as values, not exceptions, and callers must check isSuccessful and read body or errorBody
 * themselves. Authorization and X-Crypto-Session are plain string parameters, so callers supply
 * the full header values. Several methods share one endpoint and differ only in body, default
 * queries or reply type; for example, recognizeImage and getBoxData both post to count-image-dots,
 * with getBoxData's type defaulting to box.
 */
package com.jason.aismartcount.data.api

import com.jason.aismartcount.data.model.APIRecognitionResponse
import com.jason.aismartcount.data.model.AppUpdateResponse
import com.jason.aismartcount.data.model.BatchDeleteRequest
import com.jason.aismartcount.data.model.BatchDeleteResponse
import com.jason.aismartcount.data.model.ChangePasswordRequest
import com.jason.aismartcount.data.model.CheckCountConvertResponse
import com.jason.aismartcount.data.model.CreateAlipayPaymentData
import com.jason.aismartcount.data.model.CreatePaymentRequest
import com.jason.aismartcount.data.model.CreateWeChatPaymentData
import com.jason.aismartcount.data.model.DeviceCryptoSessionRequest
import com.jason.aismartcount.data.model.DeviceCryptoSessionResponse
import com.jason.aismartcount.data.model.DeviceKeyRegistrationRequest
import com.jason.aismartcount.data.model.DeviceKeyResponse
import com.jason.aismartcount.data.model.FeedbackMessageRequest
import com.jason.aismartcount.data.model.FeedbackRequest
import com.jason.aismartcount.data.model.FeedbackResponse
import com.jason.aismartcount.data.model.HistoryDetailApiResponse
import com.jason.aismartcount.data.model.LoginRequest
import com.jason.aismartcount.data.model.LoginResponse
import com.jason.aismartcount.data.model.MaterialCategoriesResponse
import com.jason.aismartcount.data.model.MaterialSearchEventRequest
import com.jason.aismartcount.data.model.MaterialSearchHotResponse
import com.jason.aismartcount.data.model.MembershipApiResponse
import com.jason.aismartcount.data.model.MembershipCreateOrderData
import com.jason.aismartcount.data.model.MembershipCreateOrderRequest
import com.jason.aismartcount.data.model.MembershipMeData
import com.jason.aismartcount.data.model.MembershipOrdersPayload
import com.jason.aismartcount.data.model.MembershipPlansPayload
import com.jason.aismartcount.data.model.MembershipQuoteData
import com.jason.aismartcount.data.model.MembershipQuoteRequest
import com.jason.aismartcount.data.model.MembershipServiceFaqPayload
import com.jason.aismartcount.data.model.MembershipSidebarStateData
import com.jason.aismartcount.data.model.NoteRequest
import com.jason.aismartcount.data.model.NoteResponse
import com.jason.aismartcount.data.model.PasswordLoginRequest
import com.jason.aismartcount.data.model.PaymentStatusData
import com.jason.aismartcount.data.model.PhoneTokenLoginRequest
import com.jason.aismartcount.data.model.RefreshTokenResponse
import com.jason.aismartcount.data.model.RegionBoxApiResponse
import com.jason.aismartcount.data.model.RegisterRequest
import com.jason.aismartcount.data.model.ResetPasswordRequest
import com.jason.aismartcount.data.model.SendCodeRequest
import com.jason.aismartcount.data.model.SendCodeResponse
import com.jason.aismartcount.data.model.ShareConfigApiResponse
import com.jason.aismartcount.data.model.ShareRewardClaimRequest
import com.jason.aismartcount.data.model.ShareRewardClaimResponse
import com.jason.aismartcount.data.model.ShareRewardStatusResponse
import com.jason.aismartcount.data.model.UploadApiResponse
import com.jason.aismartcount.data.model.VerifyCaptchaRequest
import com.jason.aismartcount.data.model.VerifyVerificationCodeRequest

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime, so nothing checks these paths, verbs or
 * parameter names against the server at compile time. Because every path starts with a slash,
 * Retrofit resolves it against the host of the base URL and drops any path segment the base URL
 * carries.
 */
interface ApiService {
    
    /**
     * The reply is left as a raw ResponseBody, so the caller decides how to read the bytes and
     * must close the body to release the connection.
     */
    @GET("/api/v1/auth/captcha")
    suspend fun getCaptcha(): Response<ResponseBody>
    
    /**
     * Retrofit URL-encodes the phone number into the query string; the untyped map reply means the
     * caller looks up result keys by name.
     */
    @GET("/api/v1/auth/check-phone")
    suspend fun checkPhone(@Query("phone") phone: String): Response<Map<String, Any>>
    
    @POST("/api/v1/auth/send-verification-code")
    suspend fun sendVerificationCode(@Body request: SendCodeRequest): Response<SendCodeResponse>
    
    /**
     * Registration parses into the same LoginResponse as the login calls, so a successful register
     * can be handled like a login.
     */
    @POST("/api/v1/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<LoginResponse>
    
    /**
     * Unlike sendVerificationCode, the verify and reset replies are untyped maps.
     */
    @POST("/api/v1/auth/verify-verification-code")
    suspend fun verifyVerificationCode(@Body request: VerifyVerificationCodeRequest): Response<Map<String, Any>>
    
    /**
     * Reset carries no Authorization header, unlike changePassword below, which requires the
     * caller's token.
     */
    @POST("/api/v1/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<Map<String, Any>>
    
    /**
     * login and loginWithPassword post to the same path; only the serialized body differs,
     * LoginRequest versus PasswordLoginRequest, and both parse into LoginResponse.
     */
    @POST("/api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>
    
    @POST("/api/v1/auth/login")
    suspend fun loginWithPassword(@Body request: PasswordLoginRequest): Response<LoginResponse>
    
    @POST("/api/v1/auth/phone-auth-login")
    suspend fun phoneAuthLogin(@Body request: PhoneTokenLoginRequest): Response<LoginResponse>
    
    @POST("/api/v1/auth/change-password")
    suspend fun changePassword(@Header("Authorization") token: String, @Body request: ChangePasswordRequest): Response<Map<String, Any>>
    
    /**
     * Logout, refresh and deactivate send only the token header and no body parameter.
     */
    @POST("/api/v1/auth/logout")
    suspend fun logout(@Header("Authorization") token: String): Response<Map<String, Any>>
    
    /**
     * Refreshing takes the current token value in Authorization and returns the new one in
     * RefreshTokenResponse.
     */
    @POST("/api/v1/auth/refresh-token")
    suspend fun refreshToken(@Header("Authorization") token: String): Response<RefreshTokenResponse>
    
    @POST("/api/v1/auth/deactivate")
    suspend fun deactivateAccount(@Header("Authorization") token: String): Response<Map<String, Any>>

    /**
     * Captcha verification needs no token, so it can run before login, paired with getCaptcha.
     */
    @POST("/api/v1/auth/verify-captcha")
    suspend fun verifyCaptcha(@Body request: VerifyCaptchaRequest): Response<Map<String, Any>>
    
    // 图片上传
    @Multipart
    @POST("/api/v1/upload/image")
    suspend fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("upload_source") uploadSource: RequestBody? = null
    ): Response<UploadApiResponse>
    
    // 设备密钥协商与管理
    @POST("/api/v1/crypto/device-session")
    suspend fun createDeviceCryptoSession(
        @Header("Authorization") token: String,
        @Body request: DeviceCryptoSessionRequest
    ): Response<DeviceCryptoSessionResponse>

    /**
     * The device-key calls need both the user token and an X-Crypto-Session value. GET reads, POST
     * registers and DELETE revokes the key at one path, and all three parse into
     * DeviceKeyResponse.
     */
    @GET("/api/v1/crypto/device-key")
    suspend fun getDeviceKey(
        @Header("Authorization") token: String,
        @Header("X-Crypto-Session") cryptoSession: String
    ): Response<DeviceKeyResponse>

    /**
     * Only registration sends a body; it shares the read call's path and headers.
     */
    @POST("/api/v1/crypto/device-key")
    suspend fun registerDeviceKey(
        @Header("Authorization") token: String,
        @Header("X-Crypto-Session") cryptoSession: String,
        @Body request: DeviceKeyRegistrationRequest
    ): Response<DeviceKeyResponse>

    /**
     * Revocation has no body parameter; the session and token headers alone identify the key.
     */
    @DELETE("/api/v1/crypto/device-key")
    suspend fun revokeDeviceKey(
        @Header("Authorization") token: String,
        @Header("X-Crypto-Session") cryptoSession: String
    ): Response<DeviceKeyResponse>

    // 图片识别（需要Token）
    @POST("/api/v1/count/count-image-dots")
    suspend fun recognizeImage(
        @Header("Authorization") token: String,
        @Header("X-Crypto-Session") cryptoSession: String,
        @Header("X-Crypto-Version") cryptoVersion: String = "2",
        @Query("img_url") imageUrl: String,
        @Query("type") materialType: String,
        @Query("secure") secure: String = "true",
        @Query("upload_source") uploadSource: String,
        @Query("id") countConvertId: String? = null
    ): Response<APIRecognitionResponse>

    // 区域框识别（需要Token）
    @POST("/api/v1/count/count-image-dots")
    suspend fun getBoxData(
        @Header("Authorization") token: String,
        @Header("X-Crypto-Session") cryptoSession: String,
        @Header("X-Crypto-Version") cryptoVersion: String = "2",
        @Query("img_url") imageUrl: String,
        @Query("type") type: String = "box",
        @Query("upload_source") uploadSource: String = "android_app",
        @Query("id") countConvertId: String? = null
    ): Response<RegionBoxApiResponse>
    
    // 初始化数圈参数（需要Token）
    @POST("/api/v1/count/update")
    suspend fun updateCount(
        @Header("Authorization") token: String,
        @Query("id") id: String,
        @Query("circles") circles: Int
    ): Response<Map<String, Any>>
    
    // 历史记录相关接口
    @GET("/api/v1/count/history")
    suspend fun getHistoryRecords(
        @Query("start_time") startTime: String? = null,
        @Query("end_time") endTime: String? = null,
        @Query("convert_type") convertType: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ResponseBody>
    
    /**
     * Retrofit URL-encodes the id into the path, so an id containing a slash is sent as %2F rather
     * than as an extra segment. Detail and single delete share this path and differ only by verb.
     */
    @GET("/api/v1/count/history/{id}")
    suspend fun getHistoryRecordDetail(
        @Path("id") id: String
    ): Response<HistoryDetailApiResponse>
    
    // 删除单条历史记录
    @DELETE("/api/v1/count/history/{id}")
    suspend fun deleteHistoryRecord(
        @Path("id") id: String
    ): Response<Map<String, Any>>
    
    /**
     * Batch delete sends all ids in one body, not one DELETE per record.
     */
    @POST("/api/v1/count/history/batch-delete")
    suspend fun batchDeleteHistoryRecords(
        @Body request: BatchDeleteRequest
    ): Response<BatchDeleteResponse>
    
    // 笔记相关接口（需要Token）
    @GET("/api/v1/note/{count_convert_id}")
    suspend fun getNote(
        @Header("Authorization") token: String,
        @Path("count_convert_id") countConvertId: String
    ): Response<NoteResponse>
    
    /**
     * Saving posts to the plural notes path, while get and delete by count-convert id use the
     * singular note path, so each path string must stay as written.
     */
    @POST("/api/v1/notes/save")
    suspend fun createOrUpdateNote(
        @Header("Authorization") token: String,
        @Body request: NoteRequest
    ): Response<NoteResponse>
    
    /**
     * The update is a PUT that identifies the note by the note_id query and sends the full
     * NoteRequest as the body.
     */
    @PUT("/api/v1/notes/update")
    suspend fun updateNote(
        @Header("Authorization") token: String,
        @Query("note_id") noteId: String,
        @Body request: NoteRequest
    ): Response<NoteResponse>
    
    /**
     * Deletion is keyed by the count-convert id, not by note id.
     */
    @DELETE("/api/v1/note/{count_convert_id}")
    suspend fun deleteNote(
        @Header("Authorization") token: String,
        @Path("count_convert_id") countConvertId: String
    ): Response<Map<String, Any>>
    
    /**
     * The raw body is returned, so the caller parses the note itself and must close the body.
     */
    @GET("/api/v1/notes/get")
    suspend fun getNoteById(
        @Header("Authorization") token: String,
        @Query("note_id") noteId: String
    ): Response<ResponseBody>  // 返回原始响应
    
    /**
     * The count-convert id travels as a query value; the reply is typed as
     * CheckCountConvertResponse.
     */
    @GET("/api/v1/notes/check-count-convert")
    suspend fun checkCountConvertExists(
        @Header("Authorization") token: String,
        @Query("count_convert_id") countConvertId: String
    ): Response<CheckCountConvertResponse>
    
    // 反馈相关接口
    @POST("/api/v1/feedback/submit")
    suspend fun submitFeedback(
        @Header("Authorization") authorization: String? = null,  // 可选
        @Body request: FeedbackRequest
    ): Response<FeedbackResponse>
    
    /**
     * With no arguments this requests page=1&page_size=10; detail, messages and send-message also
     * return raw bodies.
     */
    @GET("/api/v1/feedback/list")
    suspend fun getFeedbackList(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 10
    ): Response<ResponseBody>

    // 获取单条反馈详情 - 使用 ResponseBody
    @GET("/api/v1/feedback/{id}")
    suspend fun getFeedbackDetail(
        @Path("id") id: String
    ): Response<ResponseBody>

    // 获取消息列表 - 使用 ResponseBody
    @GET("/api/v1/feedback/{id}/messages")
    suspend fun getFeedbackMessages(
        @Path("id") id: String
    ): Response<ResponseBody>

    // 发送消息 - 使用 ResponseBody
    @POST("/api/v1/feedback/{id}/messages")
    suspend fun sendFeedbackMessage(
        @Path("id") id: String,
        @Body request: FeedbackMessageRequest
    ): Response<ResponseBody>
    
    /**
     * Calling getNotifications(page = 2) sends page=2&page_size=50&platform=android, because the
     * omitted values come from the defaults.
     */
    @GET("/api/v1/notifications")
    suspend fun getNotifications(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50,
        @Query("platform") platform: String = "android"
    ): Response<ResponseBody>

    /**
     * The unread count is returned raw, so the caller extracts the number from the JSON.
     */
    @GET("/api/v1/notifications/unread-count")
    suspend fun getNotificationUnreadCount(
        @Query("platform") platform: String = "android"
    ): Response<ResponseBody>

    /**
     * The id goes into the path and is URL-encoded by Retrofit.
     */
    @GET("/api/v1/notifications/{id}")
    suspend fun getNotificationDetail(
        @Path("id") id: String
    ): Response<ResponseBody>

    /**
     * The platform query defaults to android here too, matching the list and count calls.
     */
    @POST("/api/v1/notifications/{id}/read")
    suspend fun markNotificationRead(
        @Path("id") id: String,
        @Query("platform") platform: String = "android"
    ): Response<ResponseBody>

    /**
     * With no arguments this asks for the camera_sidebar scene on android; other scenes need an
     * explicit scene argument.
     */
    @GET("/api/v1/app/share-config")
    suspend fun getShareConfig(
        @Query("platform") platform: String = "android",
        @Query("scene") scene: String = "camera_sidebar"
    ): Response<ShareConfigApiResponse>

    /**
     * Status and claim take no Authorization parameter.
     */
    @GET("/api/v1/app/share-reward/status")
    suspend fun getShareRewardStatus(): Response<ShareRewardStatusResponse>

    @POST("/api/v1/app/share-reward/claim")
    suspend fun claimShareReward(
        @Body request: ShareRewardClaimRequest
    ): Response<ShareRewardClaimResponse>

    /**
     * All three headers are nullable, and Retrofit omits a header whose value is null, so
     * getMaterialCategories() sends none of them. With If-None-Match set to a stored tag, the
     * server may answer 304; that is outside 200–299, so isSuccessful is false and body() is null,
     * and the data must come from what the caller stored earlier.
     */
    @GET("/api/v1/material-categories")
    suspend fun getMaterialCategories(
        @Header("Authorization") token: String? = null,
        @Header("If-None-Match") ifNoneMatch: String? = null,
        @Header("X-Version") xVersion: String? = null
    ): Response<MaterialCategoriesResponse>

    @Headers("Accept: application/json")
    @GET("/api/v1/material-search/hot")
    suspend fun getMaterialSearchHot(
        @Query("limit") limit: Int = 5
    ): Response<MaterialSearchHotResponse>

    /**
     * A Unit response discards the reply body, so only the status code is available. Both the
     * Authorization and X-Device-ID values are required.
     */
    @Headers("Accept: application/json")
    @POST("/api/v1/material-search/events")
    suspend fun postMaterialSearchEvent(
        @Header("Authorization") authorization: String,
        @Header("X-Device-ID") deviceId: String,
        @Body request: MaterialSearchEventRequest
    ): Response<Unit>

    /**
     * Membership and payment replies are wrapped in the generic MembershipApiResponse envelope,
     * whose type argument is the payload type.
     */
    @GET("/api/v1/membership/me")
    suspend fun getMembershipMe(): Response<MembershipApiResponse<MembershipMeData>>

    @GET("/api/v1/membership/plans")
    suspend fun getMembershipPlans(): Response<MembershipApiResponse<MembershipPlansPayload>>

    @POST("/api/v1/membership/quote")
    suspend fun getMembershipQuote(
        @Body request: MembershipQuoteRequest
    ): Response<MembershipApiResponse<MembershipQuoteData>>

    @GET("/api/v1/membership/service-faq")
    suspend fun getMembershipServiceFaq(): Response<MembershipApiResponse<MembershipServiceFaqPayload>>

    @GET("/api/v1/membership/sidebar-state")
    suspend fun getMembershipSidebarState(): Response<MembershipApiResponse<MembershipSidebarStateData>>

    /**
     * Page and size have no defaults. The query name is size, not page_size, and a null status is
     * left out of the query.
     */
    @GET("/api/v1/membership/orders")
    suspend fun getMembershipOrders(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("status") status: String? = null
    ): Response<MembershipApiResponse<MembershipOrdersPayload>>

    /**
     * The caller supplies the key. Under the common Idempotency-Key convention, retries of one
     * order send the same key so the server can treat them as one.
     */
    @POST("/api/v1/membership/orders")
    suspend fun createMembershipOrder(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: MembershipCreateOrderRequest
    ): Response<MembershipApiResponse<MembershipCreateOrderData>>

    /**
     * Both payment methods post the same request type to one path and differ only in the reply
     * type. The caller must choose the method whose payload type matches the reply it expects.
     */
    @POST("/api/v1/payments/create")
    suspend fun createAlipayPayment(
        @Body request: CreatePaymentRequest
    ): Response<MembershipApiResponse<CreateAlipayPaymentData>>

    @POST("/api/v1/payments/create")
    suspend fun createWeChatPayment(
        @Body request: CreatePaymentRequest
    ): Response<MembershipApiResponse<CreateWeChatPaymentData>>

    /**
     * The order number is URL-encoded into the path.
     */
    @GET("/api/v1/payments/{order_no}/status")
    suspend fun getPaymentStatus(
        @Path("order_no") orderNo: String
    ): Response<MembershipApiResponse<PaymentStatusData>>

    /**
     * current_version has no default and must be passed; platform defaults to android.
     */
    @GET("/api/v1/config/app-update")
    suspend fun checkAppUpdate(
        @Query("platform") platform: String = "android",
        @Query("current_version") currentVersion: String
    ): Response<AppUpdateResponse>
}
