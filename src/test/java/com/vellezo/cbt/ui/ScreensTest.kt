/*
 * Drives each screen through the Compose test rule against a MockWebServer started once for the
 * class. Each test registers canned replies by "METHOD path" in answers, composes one screen and
 * acts on nodes found by their text. It then checks what the callbacks received and, through
 * requests, what was sent. ApiClient is a single object, so its base URL comes from the property
 * set when the server starts, and its cookies carry over between tests; answers and requests are
 * emptied before each test.
 */
package com.vellezo.cbt.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The screens, their closures and ApiClient against a MockWebServer that answers as shared/api.md says. */
class ScreensTest {
    @get:Rule
    val rule = createComposeRule()

    companion object {
        // Answers by "METHOD path"; every request is recorded.
        val answers = mutableMapOf<String, MockResponse>()
        // The dispatcher appends from the server's thread while the test thread reads, hence a
        // thread-safe list.
        val requests = CopyOnWriteArrayList<RecordedRequest>()
        private val server = MockWebServer()

        // JUnit 4 calls @BeforeClass only on a static method, which @JvmStatic provides for a
        // companion function.
        @JvmStatic
        @BeforeClass
        fun startServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests += request
                    // Any call without a registered answer gets a 404, which Retrofit reports as
                    // an unsuccessful response.
                    return answers["${request.method} ${request.url.encodedPath}"] ?: MockResponse(404)
                }
            }
            server.start()
            // ApiClient reads the setting once, when it is first used.
            System.setProperty("cbt.api.url", server.url("/").toString())
        }

        // Headers are given as name and value in turn, as headersOf takes them; the body defaults
        // to empty.
        fun answer(call: String, code: Int, body: String = "", vararg headers: String) {
            answers[call] = MockResponse(code, headersOf(*headers), body)
        }

        // Returns the latest matching request and throws if none was made, so calling it alone
        // asserts the call happened.
        fun request(call: String) = requests.last { "${it.method} ${it.url.encodedPath}" == call }
    }

    @Before
    fun clear() {
        answers.clear()
        requests.clear()
    }

    private fun waitForText(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The returned list collects names passed to onLoginSuccess; the button is found by exact
     * text, so the title that merely contains it is not matched.
     */
    private fun logIn(password: String): MutableList<String> {
        val loggedIn = mutableListOf<String>()
        rule.setContent { LoginScreen { loggedIn += it } }
        rule.onNodeWithText("Username").performTextInput("budi")
        rule.onNodeWithText("Kata Sandi").performTextInput(password)
        rule.onNodeWithText("Masuk").performClick()
        return loggedIn
    }

    @Test
    fun loginSendsTheTypedCredentialsWithTheXsrfHeaderAndHandsOnTheName() {
        // The token arrives percent-encoded in the cookie; the header check below shows that the
        // interceptor decodes it.
        answer("GET /sanctum/csrf-cookie", 204, "", "Set-Cookie", "XSRF-TOKEN=ab%2Bc%3D; Path=/")
        answer("POST /login", 200, """{"success":true,"user":{"name":"Budi Santoso","username":"budi"}}""")
        val loggedIn = logIn("rahasia")
        rule.waitUntil(5000) { loggedIn.isNotEmpty() }
        assertEquals(listOf("Budi Santoso"), loggedIn)
        val login = request("POST /login")
        assertEquals("ab+c=", login.headers["X-XSRF-TOKEN"])
        // Gson keeps the map's entry order, so the body matches this exact text.
        assertEquals("""{"username":"budi","password":"rahasia"}""", login.body!!.utf8())
    }

    @Test
    fun wrongPasswordShowsTheError() {
        answer("GET /sanctum/csrf-cookie", 204)
        // Status 422 makes isSuccessful false, so the closure shows its error and never calls
        // onLoginSuccess.
        answer("POST /login", 422, """{"success":false,"errors":{"username":["salah"]}}""")
        val loggedIn = logIn("salah")
        waitForText("Username atau kata sandi tidak sesuai.")
        assertEquals(emptyList<String>(), loggedIn)
    }

    @Test
    fun dashboardListsTheExamsAndHandsOnTheChosenId() {
        answer(
            "GET /api/exams", 200, """{"success":true,"data":[
            {"id":7,"title":"Ujian IPA","duration_minutes":45,"subject":{"id":1,"name":"Biologi"},
             "teacher":{"id":2,"name":"Bu Sri"},"attempt":{"id":3,"status":"completed","score":66.67}}]}"""
        )
        val started = mutableListOf<Int>()
        rule.setContent { DashboardScreen("Budi") { started += it } }
        waitForText("Ujian IPA")
        rule.onNodeWithText("Biologi", substring = true).assertExists()
        rule.onNodeWithText("Bu Sri", substring = true).assertExists()
        rule.onNodeWithText("45 menit", substring = true).assertExists()
        rule.onNodeWithText("Status: completed | Nilai: 66.67").assertExists()
        rule.onNodeWithText("Kerjakan").performClick()
        assertEquals(listOf(7), started)
    }

    @Test
    fun dashboardShowsAnErrorWhenTheServerReportsFailure() {
        // The HTTP status is 200, but success false alone sends the screen to its error text.
        answer("GET /api/exams", 200, """{"success":false,"data":null}""")
        rule.setContent { DashboardScreen("Budi") {} }
        waitForText("Gagal memuat daftar ujian")
    }

    @Test
    fun examShowsSavedAnswersAndTimeThenSavesChoicesAndFinishes() {
        // Gives attempt 9 and 125 remaining seconds, that is 2 min 5 s; question 1 has option 12
        // saved and question 2 has nothing saved.
        answer(
            "POST /api/exams/5/start", 200, """{"success":true,"attempt":{"id":9,"status":"in_progress"},
            "exam":{"id":5,"title":"Matematika","duration_minutes":30},"remaining_seconds":125.0,
            "questions":[
              {"id":1,"question_text":"7 x 8?","options":[{"id":11,"question_id":1,"option_text":"54"},
                {"id":12,"question_id":1,"option_text":"56"}]},
              {"id":2,"question_text":"9 x 9?","options":[{"id":21,"question_id":2,"option_text":"81"},
                {"id":22,"question_id":2,"option_text":"72"}]}],
            "answers":[{"id":1,"question_id":1,"option_id":12},{"id":2,"question_id":2,"option_id":null}]}"""
        )
        answer("POST /api/attempts/9/answers", 200, """{"success":true}""")
        answer("POST /api/attempts/9/finish", 200, """{"success":true}""")
        var finished = false
        rule.setContent { ActiveExamScreen(5) { finished = true } }
        waitForText("7 x 8?")
        // The substring "02:0" holds from 02:05 down to 02:00, leaving a few seconds for the clock
        // to tick before the check.
        rule.onNodeWithText("Sisa Waktu: 02:0", substring = true).assertExists()
        // Option 12 is the second option of question 1, so the second selectable node must be
        // selected.
        rule.onAllNodes(isSelectable())[1].assertIsSelected()

        rule.onNodeWithText("Berikutnya").performClick()
        // Question 2's saved option is null, so nothing is selected there.
        rule.onAllNodes(isSelected()).assertCountEquals(0)
        rule.onAllNodes(isSelectable())[1].performClick()
        // Saving runs in a coroutine, so the test waits for the request before reading its body.
        rule.waitUntil(5000) { requests.any { it.url.encodedPath.endsWith("/answers") } }
        assertEquals("""{"question_id":2,"option_id":22}""", request("POST /api/attempts/9/answers").body!!.utf8())
        // A refused save puts the saved choice back.
        answer("POST /api/attempts/9/answers", 422, """{"success":false}""")
        rule.onAllNodes(isSelectable())[0].performClick()
        // Polled, since the old choice comes back only after the 422 reply arrives.
        rule.waitUntil(5000) { runCatching { rule.onAllNodes(isSelectable())[1].assertIsSelected() }.isSuccess }

        rule.onNodeWithText("Selesaikan Ujian").performClick()
        rule.waitUntil(5000) { finished }
        request("POST /api/attempts/9/finish")
    }

    @Test
    fun examFinishesWhenTheTimeRunsOut() {
        // With one remaining second and no questions, the test expects the screen to finish the
        // attempt and call back without any click.
        answer(
            "POST /api/exams/5/start", 200, """{"success":true,"attempt":{"id":9,"status":"in_progress"},
            "exam":{"id":5,"title":"IPA","duration_minutes":1},"remaining_seconds":1.0,"questions":[],"answers":[]}"""
        )
        answer("POST /api/attempts/9/finish", 200, """{"success":true}""")
        var finished = false
        rule.setContent { ActiveExamScreen(5) { finished = true } }
        rule.waitUntil(5000) { finished }
        request("POST /api/attempts/9/finish")
    }

    @Test
    fun refusedStartShowsTheServersMessageAndBack() {
        // The refused start comes back with HTTP 200; the test expects the server's message on
        // screen and a back button that calls the callback.
        answer("POST /api/exams/5/start", 200, """{"success":false,"message":"Ujian sudah selesai."}""")
        var back = false
        rule.setContent { ActiveExamScreen(5) { back = true } }
        waitForText("Ujian sudah selesai.")
        rule.onNodeWithText("Kembali").performClick()
        assertEquals(true, back)
    }
}
