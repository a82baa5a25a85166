/*
 * Runs a login as a coroutine body. It first requests the CSRF cookie, then posts the typed
 * username and password. On success it passes a name to onLoginSuccess. Otherwise it writes a
 * message into errorMessage, and it clears isLoading whatever the outcome.
 */
package com.vellezo.cbt.ui

import androidx.compose.runtime.MutableState
import com.vellezo.cbt.network.ApiClient
import kotlinx.coroutines.CoroutineScope

internal class LoginClosure(
    private val onLoginSuccess: (String) -> Unit,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Any exception here skips the login call and lands in the connection-error branch.
            ApiClient.apiService.getCsrfCookie()
            val response = ApiClient.apiService.login(
                mapOf(
                    "username" to username.value,
                    "password" to password.value
                )
            )
            // A successful HTTP status whose body lacks success true is still treated as wrong
            // credentials.
            if (response.isSuccessful && response.body()?.success == true) {
                // Prefer the display name, then the account name, then what was typed in
                onLoginSuccess(
                    response.body()?.user?.name
                        ?: response.body()?.user?.username
                        ?: username.value
                )
            } else {
                errorMessage.value = "Username atau kata sandi tidak sesuai."
            }
        } catch (e: Exception) {
            errorMessage.value = "Tidak dapat terhubung ke server."
            e.printStackTrace()
        } finally {
            // This sits in finally, so loading ends after success, refusal or exception alike.
            isLoading.value = false
        }
    }
}
