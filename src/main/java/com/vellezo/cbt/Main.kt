/*
 * Chooses one of three screens from two remembered values: with no user name the login screen
 * shows, with a name but no exam the exam list shows, and with both the exam shows; each screen's
 * callback sets or clears one value to move on.
 */
package com.vellezo.cbt

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.vellezo.cbt.ui.ActiveExamScreen
import com.vellezo.cbt.ui.DashboardScreen
import com.vellezo.cbt.ui.LoginScreen

// Log in, then the exam list, then one exam; finishing an exam loads the list again.
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "CBT") {
        MaterialTheme {
            var userName by remember { mutableStateOf<String?>(null) }
            var examId by remember { mutableStateOf<Int?>(null) }
            // Copied into locals so the when can treat them as non-null, since delegated
            // properties cannot be smart-cast.
            val name = userName
            val exam = examId
            when {
                name == null -> LoginScreen { userName = it }
                exam == null -> DashboardScreen(name) { examId = it }
                else -> ActiveExamScreen(exam) { examId = null }
            }
        }
    }
}
