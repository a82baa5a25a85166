/*
 * Runs one exam attempt question by question. On entry it asks the server to start the exam and
 * loads the exam, attempt, questions, remaining time and earlier answers into remembered Compose
 * state; after that it counts the time down each second. The screen shows a spinner while loading,
 * an error with a back button if the start failed, a notice if there are no questions, and
 * otherwise the current question with its options, an mm:ss countdown and previous/next
 * navigation. Picking an option updates the local answer map first and then launches a save for
 * the attempt. The last question offers a finish button, and running out of time finishes the
 * attempt the same way; the timer only starts once loading has ended, because its effect is keyed
 * on the loading flag.
 */
package com.vellezo.cbt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellezo.cbt.model.ExamAttempt
import com.vellezo.cbt.model.ExamData
import com.vellezo.cbt.model.QuestionData
import com.vellezo.cbt.network.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * examId keys the start request, so a different examId reruns it; onFinishExam is called from the
 * error screen's back button, from the finish button and when time runs out.
 */
@Composable
fun ActiveExamScreen(examId: Int, onFinishExam: () -> Unit) {
    // Starts true so the first frame shows the spinner; it is only cleared when the start request
    // ends.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var examData by remember { mutableStateOf<ExamData?>(null) }
    var attemptData by remember { mutableStateOf<ExamAttempt?>(null) }
    var questions by remember { mutableStateOf<List<QuestionData>>(emptyList()) }
    // Index into questions, kept between 0 and questions.size - 1 by the navigation buttons.
    var currentQuestionIndex by remember { mutableIntStateOf(0) }
    // Saved answers: key = question index, value = option id
    val selectedOptions = remember { mutableStateMapOf<Int, Int>() }
    // Seconds left as reported by the server at start; the timer effect lowers it by one per tick
    // and the header shows it as mm:ss.
    var remainingSeconds by remember { mutableLongStateOf(0L) }

    // Scope tied to this composable's time on screen; answer saves and the finish request launched
    // from clicks run in it and are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Runs once per examId; all results are written to the state above, which recomposes the
    // screen.
    LaunchedEffect(examId) {
        try {
            val response = ApiClient.apiService.startExam(examId)
            if (response.isSuccessful && response.body()?.success == true) {
                // The condition above only passes when body() returned a body whose success is
                // true.
                val body = response.body()!!
                examData = body.exam
                attemptData = body.attempt
                questions = body.questions
                remainingSeconds = body.remaining_seconds.toLong()

                // Populate previously saved answers
                body.answers.forEach { answer ->
                    val qIdx = questions.indexOfFirst { it.id == answer.question_id }
                    // Saved answers are keyed by the question's position in this list, not by
                    // question id, so the list order must not change after loading. An answer
                    // whose question_id matches no loaded question, or that has no option, is dropped.
                    if (qIdx != -1 && answer.option_id != null) {
                        selectedOptions[qIdx] = answer.option_id
                    }
                }
            } else {
                // A missing body or a null message falls back to the fixed error text.
                errorMessage = response.body()?.message ?: "Gagal memulai ujian"
            }
        } catch (e: Exception) {
            // Any exception thrown by the request or by reading the response lands here, and the
            // exception message is added to the error text.
            errorMessage = "Koneksi terputus: ${e.message}"
            e.printStackTrace()
        } finally {
            // Cleared on success and on failure alike, which both ends the spinner and lets the
            // timer effect, keyed on isLoading, run.
            isLoading = false
        }
    }

    // Timer
    LaunchedEffect(isLoading, remainingSeconds) {
        // Each decrement changes a key of this effect, so the running effect is cancelled and
        // relaunched. In practice every launch waits about one second and ticks once. Counting
        // stops at zero, and no tick starts while loading. At zero the attempt is finished as the
        // finish button does.
        if (!isLoading && remainingSeconds > 0) {
            while (remainingSeconds > 0) {
                delay(1000)
                remainingSeconds--
            }
        } else if (!isLoading) {
            // invoke(this) passes the effect's own coroutine scope. A start with remaining_seconds
            // of 0 therefore finishes right after loading. When the start failed, attemptData was
            // never set, so nothing is finished and the error screen waits for its back button.
            attemptData?.let { FinishAttemptClosure(it.id, onFinishExam).invoke(this) }
        }
    }

    // The error is checked before the empty list, so a failed start that loaded no questions shows
    // the error rather than the no-questions text.
    if (isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (errorMessage != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(errorMessage!!, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onFinishExam) { Text("Kembali") }
            }
        }
    } else if (questions.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Tidak ada soal.")
        }
    } else {
        // For example, 125 seconds gives 2 minutes and 5 seconds, shown as "02:05"; %02d only sets
        // a minimum width, so 6000 seconds shows as "100:00".
        val minutes = remainingSeconds / 60
        val seconds = remainingSeconds % 60
        val timeString = String.format("%02d:%02d", minutes, seconds)
        val title = examData?.title ?: "Sedang Ujian"

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Ujian: $title", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Surface(
                    color = Color(0xFFFEE2E2),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(
                        text = "Sisa Waktu: $timeString",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(0xFF991B1B),
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))

            // Question
            val currentQuestion = questions[currentQuestionIndex]
            // Indexing is in range here because questions is not empty in this branch and the
            // buttons keep the index within bounds; the number shown counts from 1.
            Text(
                text = "${currentQuestionIndex + 1}. ${currentQuestion.question_text ?: "..."}",
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Options
            currentQuestion.options?.forEach { option ->
                val isSelected = selectedOptions[currentQuestionIndex] == option.id
                // A question whose options are null renders no option rows.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The local selection is set before the network save is launched, so the radio
                    // button shows the choice at once; a save that fails or is refused puts the
                    // earlier choice back, unless a later click replaced it. Without an attempt the
                    // choice is kept only on screen.
                    RadioButton(
                        selected = isSelected,
                        onClick = {
                            // Save answer immediately
                            val questionIndex = currentQuestionIndex
                            val previous = selectedOptions[questionIndex]
                            selectedOptions[currentQuestionIndex] = option.id
                            attemptData?.let { attempt ->
                                coroutineScope.launch(
                                    block = SaveAnswerClosure(attempt.id, currentQuestion, option) {
                                        // questionIndex was captured at click time, so the revert
                                        // targets the question that was answered even if the user
                                        // has since moved to another one.
                                        if (selectedOptions[questionIndex] == option.id) {
                                            // With no earlier choice the key is removed rather
                                            // than set, so no radio button on that question shows
                                            // as selected.
                                            if (previous == null) selectedOptions.remove(questionIndex) else selectedOptions[questionIndex] = previous
                                        }
                                    }
                                )
                            }
                        }
                    )
                    Text(option.option_text ?: "", modifier = Modifier.padding(start = 8.dp), fontSize = 16.sp)
                }
            }

            // Takes the leftover height of the column, so the navigation row sits at the bottom of
            // the screen.
            Spacer(modifier = Modifier.weight(1f))

            // Navigation
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The button is disabled at the first question, and the click handler also checks
                // the index, so the index never goes below zero.
                Button(
                    onClick = { if (currentQuestionIndex > 0) currentQuestionIndex-- },
                    modifier = Modifier.weight(1f),
                    enabled = currentQuestionIndex > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                ) { Text("Sebelumnya") }

                Spacer(modifier = Modifier.width(16.dp))

                // On the last question the finish button replaces the next button, so incrementing
                // can never move the index past questions.size - 1.
                if (currentQuestionIndex < questions.size - 1) {
                    Button(
                        onClick = { currentQuestionIndex++ },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2563EB))
                    ) { Text("Berikutnya") }
                } else {
                    // With an attempt, finishing runs in the screen's coroutine scope, and
                    // FinishAttemptClosure receives onFinishExam; without an attempt, onFinishExam
                    // is called directly and no request is made.
                    Button(
                        onClick = {
                            attemptData?.let { attempt ->
                                coroutineScope.launch(block = FinishAttemptClosure(attempt.id, onFinishExam))
                            } ?: onFinishExam()
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                    ) { Text("Selesaikan Ujian") }
                }
            }
        }
    }
}
