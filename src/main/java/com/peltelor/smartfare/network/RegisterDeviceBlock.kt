/*
 * Registers this device with the backend as a one-shot callable. It resolves the app version,
 * posts the serial number with that version, and stores any returned token through
 * SmartFareApiClient so later requests send it. The device data or the error comes back wrapped in
 * a Result, and exceptions are caught and returned as failures rather than thrown.
 */
package com.peltelor.smartfare.network

import android.util.Log
import com.peltelor.smartfare.network.model.DeviceDto
import com.peltelor.smartfare.network.model.DeviceRegisterRequest

class RegisterDeviceBlock(
    private val appVersion: String?,
    private val repository: SmartFareRepository,
    private val serialNumber: String
) {
    suspend operator fun invoke(): Result<DeviceDto> {
        return try {
            // A non-null appVersion passed in is used as is; only a null one is looked up from the
            // repository's context.
            val version = appVersion ?: SmartFareRepository.getAppVersion(repository.context)
            Log.i(
                "SmartFareRepo",
                "🔑 Registering device V2: serial=$serialNumber, app_version=$version"
            )
            val response = repository.api.registerDevice(
                DeviceRegisterRequest(
                    serialNumber = serialNumber,
                    appVersion = version
                )
            )

            val body = response.body()
            // Success needs all three: a 2xx status, success == true in the envelope and non-null
            // data.
            if (response.isSuccessful && body?.success == true && body.data != null) {
                // A successful body with a null or empty token still returns success but leaves
                // the stored token unchanged.
                if (!body.token.isNullOrEmpty()) {
                    SmartFareApiClient.saveStoredToken(repository.context, body.token)
                    Log.i("SmartFareRepo", "✅ Device registered & authenticated successfully")
                }
                Result.success(body.data)
            } else {
                // Error text prefers the envelope message, then the raw error body, then the
                // status, for example "HTTP 500".
                val errorMsg =
                    body?.message ?: response.errorBody()?.string() ?: "HTTP ${response.code()}"
                Log.e("SmartFareRepo", "❌ Device registration failed: $errorMsg")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("SmartFareRepo", "❌ Exception during device registration: ${e.message}", e)
            Result.failure(e)
        }
    }
}
