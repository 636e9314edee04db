/*
 * Declares the backend HTTP endpoints the app calls, as Retrofit suspend functions covering
 * account auth, subscription and config fetches, device registration and status, traffic
 * accounting and telemetry. Calls that act for an account take the Authorization value as a
 * parameter on each call, while device-status identifies the caller only by X-Device-Id. Calls
 * declared as Response<T> hand back the HTTP code for the caller to branch on, as
 * DeviceStatusStore.refresh does with 200, 422 and 429. Calls with a plain return type throw on a
 * non-2xx reply instead.
 */
package com.fendanex.data.api

import com.fendanex.core.water.TransportModuleManifest
import com.fendanex.data.model.AccountIdResponse
import com.fendanex.data.model.AuthPairResponse
import com.fendanex.data.model.ConfigResponse
import com.fendanex.data.model.DeviceListResponse
import com.fendanex.data.model.DeviceRegisterRequest
import com.fendanex.data.model.DeviceRegisterResponse
import com.fendanex.data.model.DeviceRevokeResponse
import com.fendanex.data.model.DeviceStatusResponse
import com.fendanex.data.model.MeResponse
import com.fendanex.data.model.SubscriptionStatusResponse
import com.fendanex.data.model.TelegramLinkResponse
import com.fendanex.data.model.TrafficReportRequest
import com.fendanex.data.model.TrafficSummaryResponse
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segment the base URL carries.
 */
interface FendaNexApi {

    /**
     * Returns a plain map rather than Response, so a failed login surfaces as an exception, not as
     * a status code.
     */
    @POST("/api/v1/miniapp/auth")
    suspend fun authenticate(@Body body: Map<String, String>): Map<String, Any>

    /**
     * A null query parameter is left out of the URL. This throws on non-2xx rather than
     * returning a code.
     */
    @GET("/api/v1/clients/configs")
    suspend fun getConfigRanking(
        @Query("region") region: String?,
        @Query("network") network: String?,
        @Query("carrier") carrier: String?,
    ): ConfigResponse

    /** Subscription document for the authed account. */
    @GET("/api/v1/miniapp/configs/subscription.json")
    suspend fun getSubscription(@retrofit2.http.Header("Authorization") auth: String, @Query("network") network: String?): Response<ResponseBody>

    /**
     * Conditional subscription poll. Same endpoint as the unconditional
     * GET above, but sends `If-None-Match` with the given value.
     */
    @GET("/api/v1/miniapp/configs/subscription.json")
    suspend fun getSubscriptionConditional(
        @retrofit2.http.Header("Authorization") auth: String,
        @retrofit2.http.Header("If-None-Match") ifNoneMatch: String?,
        @Query("network") network: String?,
    ): Response<ResponseBody>

    // === Runtime clients configuration ===

    @GET("/api/v1/clients/version")
    suspend fun getClientVersion(): Response<ClientVersionResponse>

    /**
     * The raw ResponseBody leaves parsing to the caller, which must also consume or close it.
     */
    @GET("/api/v1/clients/decoys_manifest.json")
    suspend fun getDecoysManifest(): Response<ResponseBody>

    /**
     * Unlike the nullable query parameters in getConfigRanking, region is non-null here, so it
     * always appears in the URL.
     */
    @GET("/api/v1/clients/hostile_apps")
    suspend fun getHostileApps(@Query("region") region: String): Response<ResponseBody>

    @GET("/api/v1/clients/nodes")
    suspend fun getNodes(): Response<ResponseBody>

    /**
     * The only v2 path in this interface; the converter parses the body straight into a
     * TransportModuleManifest instead of returning raw bytes.
     */
    @GET("/api/v2/clients/transport_modules")
    suspend fun getTransportModules(
        @Query("platform") platform: String,
        @Query("abi") abi: String,
    ): Response<TransportModuleManifest>

    // === Device registration ===

    @POST("/api/v1/devices/register")
    suspend fun registerDevice(
        @Header("Authorization") auth: String,
        @Body body: DeviceRegisterRequest,
    ): Response<DeviceRegisterResponse>

    // === Devices list ===
    @GET("/api/v1/devices")
    suspend fun listDevices(
        @Header("Authorization") auth: String,
        @Header("X-Device-Id") deviceId: String,
    ): Response<DeviceListResponse>

    /**
     * Retrofit percent-encodes deviceId into the path segment, so a value containing a slash stays
     * one segment.
     */
    @POST("/api/v1/devices/{device_id}/revoke")
    suspend fun revokeDevice(
        @Header("Authorization") auth: String,
        @Path("device_id") deviceId: String,
    ): Response<DeviceRevokeResponse>

    /**
     * Returns the device's current status.
     *
     * GET /api/v1/clients/device-status
     * Headers: X-Device-Id (no Authorization header).
     */
    @GET("/api/v1/clients/device-status")
    suspend fun getDeviceStatus(
        @Header("X-Device-Id") deviceId: String,
    ): Response<com.fendanex.data.model.DeviceStatusResponse>

    /** Current account identity. */
    @GET("/api/v1/miniapp/me")
    suspend fun getMe(@Header("Authorization") auth: String): Response<MeResponse>

    @GET("/api/v1/miniapp/account-id")
    suspend fun getAccountId(@Header("Authorization") auth: String): Response<AccountIdResponse>

    @POST("/api/v1/miniapp/auth/telegram-link/initiate")
    suspend fun telegramLinkInitiate(@Header("Authorization") auth: String): Response<TelegramLinkResponse>

    /**
     * Response<Unit> keeps the status code for the caller while ignoring the body.
     */
    @POST("/api/v1/miniapp/auth/telegram-link/remove")
    suspend fun telegramLinkRemove(@Header("Authorization") auth: String): Response<Unit>

    // === miniapp account-id auth ===
    @POST("/api/v1/miniapp/auth/account-id/login")
    suspend fun accountIdLogin(@Body body: Map<String, String>): Response<AuthPairResponse>

    /**
     * Has the clients prefix but still takes an Authorization header, unlike getDeviceStatus.
     */
    @GET("/api/v1/clients/subscription/status")
    suspend fun getSubscriptionStatus(@Header("Authorization") auth: String): Response<SubscriptionStatusResponse>

    @GET("/api/v1/miniapp/referral/summary")
    suspend fun getReferralSummary(@Header("Authorization") auth: String): Response<ReferralSummary>

    // === quota bucket ===
    @GET("/api/v1/clients/traffic")
    suspend fun getTrafficSummary(
        @Header("Authorization") auth: String,
        @Query("period") period: String = "current_month",
    ): Response<TrafficSummaryResponse>

    // === device-local traffic accounting ===
    @POST("/api/v1/clients/traffic/report")
    suspend fun reportTraffic(
        @Header("Authorization") auth: String,
        @Body body: TrafficReportRequest,
    ): Response<ResponseBody>

    // === telemetry ===

    @POST("/api/v1/telemetry/events")
    suspend fun sendTelemetry(@Body body: com.google.gson.JsonObject)

    @POST
    suspend fun sendTelemetryTo(@Url url: String, @Body body: com.google.gson.JsonObject)

    /**
     * Returns Response, so a rejected crash report yields a code instead of throwing like
     * sendTelemetry does.
     */
    @POST("/api/v1/clients/crash_report")
    suspend fun sendCrashReport(@Body body: com.google.gson.JsonObject): Response<ResponseBody>

    /**
     * Returns a plain map, so an unhealthy reply with a non-2xx code throws rather than returning.
     */
    @retrofit2.http.GET("/healthz")
    suspend fun health(): Map<String, String>

    /**
     * Both this and sendConnEvent return Response<ResponseBody>, so callers read the code and must
     * close the body.
     */
    @POST("/api/v1/telemetry/meta")
    suspend fun sendMetaMeasurement(@Body body: MetaMeasurementBody): Response<ResponseBody>

    @POST("/api/v1/telemetry/conn_event")
    suspend fun sendConnEvent(@Body body: ConnEventBody): Response<ResponseBody>
}
