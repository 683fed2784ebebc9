/*
 * Sets up everything a test needs from outside the app. On first use it starts one in-memory
 * backend and publishes its URL. It signs workers in through the app's own API calls, launches
 * MainActivity through ActivityScenario, and keeps each scenario so teardown can close it. Tests
 * call launch first, then use the ComposeTestRule extensions at the end to find nodes by text or
 * content description, while pickPhoto and MicShadow play the system photo picker and the
 * microphone.
 */
package com.fendaria.vendorchat

import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.SendOtpRequest
import com.fendaria.vendorchat.data.VerifyRequest
import com.fendaria.vendorchat.stub.StubBackend
import java.io.ByteArrayInputStream
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The host's part in a Robolectric run: the stub backend the app is pointed at, a session made
 * through the app's own API, the device's media player and photo picker.
 */
object Host {
    /**
     * These numbers match the seeded workers, whose numbers end in their ids: 1 Rahim, 2 Karim, 3
     * Nasima.
     */
    const val RAHIM = "+8801700000001"
    const val KARIM = "+8801700000002"
    const val NASIMA = "+8801700000003"

    /**
     * Starting the server in this initializer chooses the port and sets the system property before
     * launch or signIn can reach the API.
     */
    val backend = StubBackend().also { System.setProperty("vendorchat.baseUrl", it.start()) }

    init {
        // On a device, Retrofit sees Android's VM and calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik")
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes what the test launched, so no screen of it lives on into the next test. */
    fun closeAll() {
        // runCatching keeps one failing close, such as that of a scenario the test already closed,
        // from stopping the others or failing the teardown.
        launched.forEach { runCatching { it.close() } }
        launched.clear()
    }

    /** Signs [phone]'s worker in (or no one, for null) and starts the app, as the launcher or a notification would. */
    fun launch(phone: String?, groupId: Long = -1L): ActivityScenario<MainActivity> {
        // Clearing first keeps an earlier test's session from carrying over; with a null phone the
        // app starts signed out.
        ApiClient.tokenStore.clear()
        if (phone != null) signIn(phone)
        // Every source plays as a 3-second clip on the device's player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // The permission is granted up front, so the app finds the microphone permission already
        // held.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The group extra is always put; -1 is also the default PushTest reads from an intent that
        // lacks it.
        return open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_GROUP_ID, groupId))
    }

    /**
     * Every scenario opened here, including one from a notification's intent, is tracked for
     * closeAll.
     */
    fun open(intent: Intent): ActivityScenario<MainActivity> = ActivityScenario.launch<MainActivity>(intent).also { launched += it }

    fun signIn(phone: String) {
        // Makes the same two OTP calls as the login screen, taking the code from the backend's
        // record of the last SMS. The saved session replaces any current one, which lets tests act
        // as another worker for a moment.
        val otp = ApiClient.api.sendOtp(SendOtpRequest(phone)).execute().body()!!
        val verified = ApiClient.api.verifyOtp(VerifyRequest(otp.otp_id, backend.lastCode(phone)!!)).execute().body()!!
        ApiClient.tokenStore.saveSession(verified.token, verified.worker.id, verified.worker.name, verified.worker.registrationId)
    }

    /** Answers the open photo picker with [bytes] behind a content Uri, as the system picker would. */
    fun pickPhoto(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) = scenario.onActivity { activity ->
        val uri = Uri.parse("content://com.fendaria.vendorchat.test/photo_${System.nanoTime()}.png")
        // Each photo gets a new timestamped Uri, so a stream registered earlier is never reused.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The app must already have started the picker, or there is no started activity to answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** The device's microphone: Robolectric's MediaRecorder writes nothing, so a stop leaves [RECORDED] in the file. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // The bytes are written after super.stop(), into the file the app set as output, which the
        // app then uploads.
        File(outputPath).writeBytes(RECORDED)
    }

    companion object {
        /**
         * 2048 bytes in a repeating, varied pattern, so MediaTest can compare the upload byte for
         * byte.
         */
        val RECORDED = ByteArray(2048) { (it % 251).toByte() }
    }
}

/**
 * Text matches as a substring and content descriptions match exactly. It keeps polling up to the
 * timeout, 10 seconds by default, before waitUntil throws.
 */
fun ComposeTestRule.waitFor(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Uses the same match as waitFor, but checks once without waiting.
 */
fun ComposeTestRule.has(text: String) =
    onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

/**
 * Unlike waitFor, the text must match exactly and the node must be clickable. Of several matches
 * the first in tree order is clicked; with none, the index fails.
 */
fun ComposeTestRule.click(text: String) =
    onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())[0].performClick()

/** Types into the text field in front: a dialog's, else the screen's. */
fun ComposeTestRule.type(text: String) = onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
