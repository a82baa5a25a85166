package com.vellezo.cbt.ui

import com.vellezo.cbt.model.OptionData
import com.vellezo.cbt.model.QuestionData
import com.vellezo.cbt.model.SubmitAnswerRequest
import com.vellezo.cbt.network.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the chosen option for one question as the answer within the given attempt; runs as a
 * coroutine body. A save that throws or that the server refuses runs onFailed.
 */
internal class SaveAnswerClosure(
    private val attemptId: Int,
    private val currentQuestion: QuestionData,
    private val option: OptionData,
    private val onFailed: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = ApiClient.apiService.submitAnswer(
                attemptId,
                SubmitAnswerRequest(
                    currentQuestion.id,
                    option.id
                )
            )
            if (!response.isSuccessful) onFailed()
        } catch (e: Exception) {
            e.printStackTrace()
            onFailed()
        }
    }
}
