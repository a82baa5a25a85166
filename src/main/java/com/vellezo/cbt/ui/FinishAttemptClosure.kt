package com.vellezo.cbt.ui

import com.vellezo.cbt.network.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Ends the attempt on the server, then hands control back through onFinishExam.
 */
internal class FinishAttemptClosure(
    private val attemptId: Int,
    private val onFinishExam: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ApiClient.apiService.finishExam(attemptId)
            // Reached only if finishExam returned without throwing.
            onFinishExam()
        } catch (e: Exception) {
            e.printStackTrace()
            // The exam screen is closed even when finishing on the server fails
            onFinishExam()
        }
    }
}
