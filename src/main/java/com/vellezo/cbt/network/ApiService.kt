/*
 * Declares the server calls as suspend Retrofit functions returning Response, so an error status
 * comes back as a value to check with isSuccessful, while a network failure is thrown.
 */
package com.vellezo.cbt.network

import com.vellezo.cbt.model.AvailableExamsResponse
import com.vellezo.cbt.model.LoginResponse
import com.vellezo.cbt.model.StartExamResponse
import com.vellezo.cbt.model.SubmitAnswerRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The exam server's calls, as shared/api.md gives them.
 */
interface ApiService {
    /**
     * Called before login so the XSRF-TOKEN cookie is already in ApiClient's map when the login
     * request is sent.
     */
    @GET("sanctum/csrf-cookie")
    suspend fun getCsrfCookie(): Response<Unit>

    /**
     * Gson writes the map as a JSON object with one field per entry.
     */
    @POST("login")
    suspend fun login(@Body credentials: Map<String, String>): Response<LoginResponse>

    @GET("api/exams")
    suspend fun getAvailableExams(): Response<AvailableExamsResponse>

    @POST("api/exams/{examId}/start")
    suspend fun startExam(@Path("examId") examId: Int): Response<StartExamResponse>

    @POST("api/attempts/{attemptId}/answers")
    suspend fun submitAnswer(
        @Path("attemptId") attemptId: Int,
        @Body request: SubmitAnswerRequest
    ): Response<Unit>

    @POST("api/attempts/{attemptId}/finish")
    suspend fun finishExam(@Path("attemptId") attemptId: Int): Response<Unit>
}
