package com.vellezo.cbt.ui

import com.vellezo.cbt.model.OptionData
import com.vellezo.cbt.model.QuestionData
import com.vellezo.cbt.model.SubmitAnswerRequest
import com.vellezo.cbt.network.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the chosen option for one question as the answer within the given attempt; runs as a
 * coroutine body.
 */
internal class ActiveExamScreenActiveExamScreenClosure9x2x1x1x1x1(
    private val attemptId: Int,
    private val currentQuestion: QuestionData,
    private val option: OptionData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ApiClient.apiService.submitAnswer(
                attemptId,
                SubmitAnswerRequest(
                    currentQuestion.id,
                    option.id
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
