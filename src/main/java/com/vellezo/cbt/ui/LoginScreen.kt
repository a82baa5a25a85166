/*
 * Shows the login form and hands the work to LoginClosure. The four remembered states are passed
 * to it as MutableState objects, so the closure writes the error text and loading flag back and
 * the form recomposes. Clicking the button clears the old error, sets loading and launches the
 * closure in the screen's coroutine scope. Success leaves through onLoginSuccess with the name to
 * show.
 */
package com.vellezo.cbt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoginSuccess: (String) -> Unit) {
    // Kept as state holders rather than delegated properties, since LoginClosure needs the holders
    // themselves to read and write them.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // An empty text means no error.
    val errorMessage = remember { mutableStateOf("") }
    // While true the button is replaced by a spinner, so a second login cannot start until the
    // closure's finally resets it.
    val isLoading = remember { mutableStateOf(false) }

    // Tied to this composition; leaving it cancels a login that is still running.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Masuk Ujian", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.width(360.dp)
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Kata Sandi") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(360.dp)
        )
        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        }
        if (isLoading.value) {
            CircularProgressIndicator()
        } else {
            // The error is cleared before loading is set, so a message from the previous try
            // disappears as the new one starts.
            Button(
                onClick = {
                    errorMessage.value = ""
                    isLoading.value = true
                    coroutineScope.launch(
                        block = LoginClosure(
                            onLoginSuccess, username, password, errorMessage, isLoading
                        )
                    )
                },
                modifier = Modifier.width(360.dp)
            ) { Text("Masuk") }
        }
    }
}
