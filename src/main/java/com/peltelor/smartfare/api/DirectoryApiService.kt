/*
 * Declares the Retrofit calls for the device endpoints under api/v2/device. Register and login
 * post only the serial number and return a DeviceAuthResponse, and every other call takes a token
 * in the Authorization header. All are suspend functions, so callers run them in a coroutine, and
 * non-success HTTP statuses arrive as exceptions rather than in the return types.
 */
package com.peltelor.smartfare.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DirectoryApiService {

    // ─── Device Authentication / Management ───

    @POST("api/v2/device/register")
    suspend fun registerDevice(
        @Body request: DeviceRegisterRequest
    ): DeviceAuthResponse

    @POST("api/v2/device/login")
    suspend fun loginDevice(
        @Body request: DeviceRegisterRequest
    ): DeviceAuthResponse

    /**
     * The token is sent exactly as passed, so any scheme prefix must already be part of it.
     */
    @GET("api/v2/device/{serialNumber}")
    suspend fun getDeviceConfig(
        @Header("Authorization") token: String,
        @Path("serialNumber") serialNumber: String
    ): DeviceConfigResponse

    @GET("api/v2/device/me")
    suspend fun getDeviceMe(
        @Header("Authorization") token: String
    ): DeviceConfigResponse

    @POST("api/v2/device/location")
    suspend fun reportLocation(
        @Header("Authorization") token: String,
        @Body request: DeviceLocationRequest
    ): GenericApiResponse

    /**
     * Null dates are left out of the query string.
     */
    @GET("api/v2/device/{serialNumber}/history")
    suspend fun getDeviceHistory(
        @Header("Authorization") token: String,
        @Path("serialNumber") serialNumber: String,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null
    ): DeviceHistoryResponse

    @POST("api/v2/device/logout")
    suspend fun logoutDevice(
        @Header("Authorization") token: String
    ): GenericApiResponse
}
