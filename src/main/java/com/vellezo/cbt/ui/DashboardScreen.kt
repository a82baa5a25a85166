/*
 * Shows a greeting and the exams the server reports. One request runs when the screen enters
 * composition and a spinner shows until it ends. After that, either an error text shows, or one
 * block per exam with its subject, teacher, duration and any earlier attempt. Each block's button
 * passes that exam's id to onStartExam.
 */
package com.vellezo.cbt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellezo.cbt.model.ExamData
import com.vellezo.cbt.network.ApiClient

@Composable
fun DashboardScreen(userName: String, onStartExam: (Int) -> Unit) {
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var exams by remember { mutableStateOf<List<ExamData>>(emptyList()) }

    // The Unit key runs this once per entry into composition; Main composes the screen anew after
    // an exam, so the list is fetched again then.
    LaunchedEffect(Unit) {
        try {
            val response = ApiClient.apiService.getAvailableExams()
            val data = response.body()?.data
            // A 200 reply with success false, null data or an empty body still counts as failure.
            if (response.isSuccessful && response.body()?.success == true && data != null) {
                exams = data
            } else {
                errorMessage = "Gagal memuat daftar ujian"
            }
        } catch (e: Exception) {
            errorMessage = "Koneksi terputus: ${e.message}"
            e.printStackTrace()
        } finally {
            // Cleared on every path, so the spinner never stays after an error.
            isLoading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Selamat datang, $userName", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Ujian yang tersedia:")
        if (isLoading) {
            CircularProgressIndicator()
        } else if (errorMessage != null) {
            Text(errorMessage!!, color = MaterialTheme.colorScheme.error)
        }
        // Drawn regardless of the error, so after a failure the list is just empty.
        exams.forEach { exam ->
            HorizontalDivider()
            Text(exam.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Mapel: ${exam.subject?.name ?: "-"} | Guru: ${exam.teacher?.name ?: "-"}" +
                    " | Durasi: ${exam.duration_minutes} menit"
            )
            // The status line appears only when an attempt exists, and a null score shows "-"; for
            // example, status completed with score 66.67 gives "Status: completed | Nilai: 66.67".
            exam.attempt?.let { Text("Status: ${it.status} | Nilai: ${it.score ?: "-"}") }
            Button(onClick = { onStartExam(exam.id) }) { Text("Kerjakan") }
        }
    }
}
