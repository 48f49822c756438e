/*
 * Builds and caches a single Retrofit service and rebuilds it only when a different base URL is
 * requested. Each request passes a BASIC logging interceptor and then a custom one. The custom
 * interceptor adds a foreground header, forwards the call and reports to DebugLogger. It logs
 * non-2xx replies with their body, 2xx bodies that contain a success-false flag, plain success
 * lines, and thrown failures.
 */
package com.example.data

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    private var currentBaseUrl = "https://api.chatservice.example/"

    /**
     * Read by the interceptor on every request, so changing it takes effect without rebuilding the
     * client.
     */
    var isAppForeground: Boolean = false

    private var service: ApiService? = null

    fun getService(baseUrl: String = currentBaseUrl): ApiService {
        val formattedUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        // The comparison uses the normalized form, so "x" and "x/" reuse the same service; a call
        // with no argument reuses the stored URL.
        if (service == null || currentBaseUrl != formattedUrl) {
            currentBaseUrl = formattedUrl
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }

            val customInterceptor = Interceptor { chain ->
                val originalRequest = chain.request()
                val requestBuilder = originalRequest.newBuilder()

                if (isAppForeground) {
                    requestBuilder.header("X-App-State", "foreground")
                }

                val request = requestBuilder.build()
                val urlStr = request.url.toString()
                val method = request.method
                try {
                    val response = chain.proceed(request)
                    if (!response.isSuccessful) {
                        val errBody = try {
                            // peekBody copies up to 1 MiB without consuming the response, so the
                            // caller still receives the full error body.
                            response.peekBody(1024 * 1024).string()
                        } catch (e: Exception) {
                            "Failed to read error body: ${e.message}"
                        }
                        DebugLogger.logApiError("Retrofit", urlStr, response.code, response.message, errBody)
                    } else {
                        // Check for success: false in body without consuming the main stream
                        try {
                            if (response.body != null) {
                                val bodyStr = response.peekBody(1024 * 1024).string()
                                // Simple check for "success":false or "success": false
                                if (bodyStr.contains("\"success\":false") || bodyStr.contains("\"success\": false")) {
                                    // Takes the first "message" string value as the reason; the
                                    // match stops at the first quote, including an escaped one.
                                    val errorMsg = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(bodyStr)?.groupValues?.get(1)
                                    DebugLogger.logApiError("API", urlStr, response.code, errorMsg ?: "success equals false in JSON", bodyStr)
                                } else {
                                    // Only the last path segment is logged, e.g. "HTTP POST
                                    // /messages.php"; it is an empty string if the URL has none.
                                    DebugLogger.addLog(LogType.CLIENT, "Network", "HTTP $method /${request.url.pathSegments.lastOrNull() ?: ""}")
                                }
                            } else {
                                DebugLogger.addLog(LogType.CLIENT, "Network", "HTTP $method /${request.url.pathSegments.lastOrNull() ?: ""} -> 200 OK (no body)")
                            }
                        } catch (e: Throwable) {
                            // ignore body parse errors
                        }
                    }
                    // The response is returned as received, whatever was logged.
                    response
                } catch (e: Throwable) {
                    DebugLogger.logNetworkError("Retrofit", urlStr, e)
                    // Rethrown so the caller still sees the failure after it has been logged.
                    throw e
                }
            }

            // Logging is added first, so it sees each request before the foreground header is set.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(customInterceptor)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(formattedUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            service = retrofit.create(ApiService::class.java)
        }
        // Non-null here because the branch above assigns it whenever it was null.
        return service!!
    }
}
