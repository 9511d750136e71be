/*
 * Submits many trip records in one request as a callable. It retries once after re-authenticating
 * when the server answers 401, and returns the created records or an error as a Result. The app
 * version is chosen as in device registration.
 */
package com.peltelor.smartfare.network

import android.util.Log
import com.peltelor.smartfare.network.model.BatchTripRecordRequest
import com.peltelor.smartfare.network.model.TripRecordDto
import com.peltelor.smartfare.network.model.TripRecordRequest

class SubmitBatchTripRecordsBlock(
    private val appVersion: String?,
    private val repository: SmartFareRepository,
    private val trips: List<TripRecordRequest>,
    private val serialNumber: String
) {
    suspend operator fun invoke(): Result<List<TripRecordDto>> {
        return try {
            val version = appVersion ?: SmartFareRepository.getAppVersion(repository.context)
            val request = BatchTripRecordRequest(
                appVersion = version,
                trips = trips
            )
            
            var response = repository.api.submitBatchTripRecords(request)

            // ensureAuthenticated is asked to restore the session for this serial. The same
            // request is resent once only when it returns true; otherwise the 401 response reaches
            // the failure branch.
            if (response.code() == 401) {
                val reRegistered = repository.ensureAuthenticated(serialNumber)
                if (reRegistered) {
                    response = repository.api.submitBatchTripRecords(request)
                }
            }

            val body = response.body()
            // For example, a 200 with success true and three records logs "3 items" and returns
            // them, while success false fails with the envelope message.
            if (response.isSuccessful && body?.success == true && body.data != null) {
                Log.i("SmartFareRepo", "✅ Batch trips submitted (${body.data.size} items)")
                Result.success(body.data)
            } else {
                val errorMsg =
                    body?.message ?: response.errorBody()?.string() ?: "HTTP ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // This also catches exceptions thrown while re-authenticating, returning them as
            // failures.
            Log.e("SmartFareRepo", "❌ Exception submitting batch trips: ${e.message}", e)
            Result.failure(e)
        }
    }
}
