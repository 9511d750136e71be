package com.peltelor.smartfare.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * AuthInterceptor: Adds Accept: application/json to all outgoing requests and,
 * when a token is available, Authorization: Bearer <token>
 */
class AuthInterceptor(private val tokenProvider: () -> String?) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
            .header("Accept", "application/json")
        
        // Get token from provider and add to Authorization header
        val token = tokenProvider()
        // A null, empty or whitespace-only token sends the request without an Authorization header
        // rather than with an empty bearer.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        
        // Accept is always set, even when no token is added.
        return chain.proceed(builder.build())
    }
}
