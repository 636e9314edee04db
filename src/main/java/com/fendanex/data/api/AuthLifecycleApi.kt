/*
 * Retrofit interface for the auth session: refresh posts a string map and returns a new
 * AuthPairResponse, while revoke returns the raw response body.
 */
package com.fendanex.data.api

import com.fendanex.data.model.AuthPairResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST

interface AuthLifecycleApi {

    @POST("/api/v1/miniapp/auth/refresh")
    suspend fun authRefresh(@Body body: Map<String, String>): Response<AuthPairResponse>

    @HTTP(method = "DELETE", path = "/api/v1/miniapp/auth/refresh/revoke", hasBody = true)
    suspend fun authRevoke(@Body body: Map<String, String>): Response<ResponseBody>
}
