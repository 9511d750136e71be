/*
 * Retrofit declaration of the device endpoints under api/v2/device. Every call is a suspend
 * function returning the raw Retrofit Response around an ApiResponse envelope. Callers must
 * therefore check both the HTTP status and the envelope's own fields. No auth parameter appears
 * here; the bearer header comes from the client's interceptor.
 */
package com.peltelor.smartfare.network

import com.peltelor.smartfare.network.model.ApiResponse
import com.peltelor.smartfare.network.model.BatchTripRecordRequest
import com.peltelor.smartfare.network.model.DeviceDto
import com.peltelor.smartfare.network.model.DeviceLocationRequest
import com.peltelor.smartfare.network.model.DeviceRegisterRequest
import com.peltelor.smartfare.network.model.PaginatedData
import com.peltelor.smartfare.network.model.TripRecordDto
import com.peltelor.smartfare.network.model.TripRecordRequest
import com.peltelor.smartfare.network.model.UpdateAppVersionRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SmartFareApiService {
    @POST("api/v2/device/register")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): Response<ApiResponse<DeviceDto>>

    /**
     * Login sends the same request body type as registration.
     */
    @POST("api/v2/device/login")
    suspend fun loginDevice(@Body request: DeviceRegisterRequest): Response<ApiResponse<DeviceDto>>

    @POST("api/v2/device/logout")
    suspend fun logoutDevice(): Response<ApiResponse<Unit>>

    @GET("api/v2/device/me")
    suspend fun getDeviceMe(): Response<ApiResponse<DeviceDto>>

    /**
     * Returns data as an untyped map, while getPaginatedTripRecords calls the same path with a
     * typed PaginatedData result and optional per_page.
     */
    @GET("api/v2/device/trip-records")
    suspend fun getTripRecords(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("page") page: Int = 1
    ): Response<ApiResponse<Map<String, Any?>>>

    /**
     * GET paginated trip records with optional date filters
     * Query params: start_date, end_date, page, per_page
     */
    @GET("api/v2/device/trip-records")
    suspend fun getPaginatedTripRecords(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("per_page") perPage: Int? = null,
        @Query("page") page: Int = 1
    ): Response<ApiResponse<PaginatedData<TripRecordDto>>>

    @POST("api/v2/device/trip-record")
    suspend fun submitTripRecord(@Body request: TripRecordRequest): Response<ApiResponse<TripRecordDto>>

    /**
     * Shares its path with submitTripRecord; only the request body and the list-shaped data
     * differ.
     */
    @POST("api/v2/device/trip-record")
    suspend fun submitBatchTripRecords(@Body request: BatchTripRecordRequest): Response<ApiResponse<List<TripRecordDto>>>

    @POST("api/v2/device/location")
    suspend fun sendLocation(@Body request: DeviceLocationRequest): Response<ApiResponse<Unit>>

    /**
     * The response data is a loose string-keyed map with no typed model.
     */
    @POST("api/v2/device/app-version")
    suspend fun updateAppVersion(@Body request: UpdateAppVersionRequest): Response<ApiResponse<Map<String, Any>>>
}
