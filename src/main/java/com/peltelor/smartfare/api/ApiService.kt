/*
 * Declares the Retrofit calls for fetching a token, looking up a student by card, reading a
 * balance and deducting from it.
 */
package com.peltelor.smartfare.api

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {

    @POST("auth/token/")
    suspend fun getAuthToken(
        @Body body: Map<String, String>
    ): AuthTokenResponse

    @GET("api/121212/smartcards/getstudent/serial/{value}")
    suspend fun getStudentByCard(
        @Path("value") cardId: String
    ): StudentResponse

    /**
     * The token goes into the header as given, so callers must add any scheme prefix themselves.
     */
    @GET("consumers/{user_reference}/balance/")
    suspend fun getUserBalance(
        @Path("user_reference") userReference: String,
        @Header("Authorization") token: String
    ): BalanceResponse

    /**
     * Sends the four fields as a form-encoded body; cost travels as text.
     */
    @FormUrlEncoded
    @POST("transactions/consumptions/")
    suspend fun deductBalance(
        @Header("Authorization") token: String,
        @Field("reference") reference: String,
        @Field("service") service: String,
        @Field("cost") cost: String,
        @Field("note") note: String
    ): DeductResponse
}
