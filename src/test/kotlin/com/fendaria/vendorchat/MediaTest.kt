/*
 * Checks photo and voice-note sending against the in-memory backend, with MicShadow registered so
 * the recorder leaves known bytes. Each test compares what the app uploaded with what the backend
 * stored. It then checks playback: the photo through the app's image loader, the voice note
 * through the media player Host set up.
 */
package com.fendaria.vendorchat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.fendaria.vendorchat.data.ApiClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeScreens() = Host.closeAll()

    /**
     * The default page holds the newest messages oldest first, so last() is the message just sent.
     */
    private fun newestMessage() = ApiClient.api.messages(1).execute().body()!!.messages.last()

    @Test fun sendsAPickedPhotoWithTextAndShowsIt() {
        val scenario = Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        val photo = javaClass.getResourceAsStream("/photo.png")!!.readBytes()
        // The text is typed first so it goes out in the same message as the photo.
        compose.type("Shelf 4")
        compose.click("Pick a photo")
        // This must follow the click, because pickPhoto answers the picker the app has just
        // started.
        Host.pickPhoto(scenario, photo)
        compose.waitFor("Photo")
        val sent = newestMessage()
        assertEquals("Shelf 4", sent.body)
        // The backend keeps an uploaded part as received, so equal bytes show the app sent the
        // file unchanged.
        assertArrayEquals(photo, Host.backend.message(sent.id)!!.photo!!.bytes)
        // The image loader shares the API's client, so the stored file comes back with the bearer token.
        var loaded: ImageResult? = null
        // Both listeners set loaded, so the wait also ends on failure and the assertion tells the
        // two apart.
        val request = ImageRequest.Builder(Host.app).data(sent.image).listener(onSuccess = { _, r -> loaded = r }, onError = { _, r -> loaded = r })
        (Host.app as VendorChatApp).imageLoader.enqueue(request.build())
        // waitForIdle inside the condition lets the main thread run, so the listener can be
        // called.
        compose.waitUntil(10_000) { compose.waitForIdle(); loaded != null }
        assertTrue(loaded is SuccessResult)
    }

    @Test fun recordsSendsAndPlaysAVoiceNote() {
        Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        compose.click("Voice")
        // Cancel discards the recording and brings back the Voice button without sending anything.
        compose.click("Cancel recording")
        compose.waitFor("Voice")
        compose.click("Voice")
        compose.waitFor("Recording…")
        compose.click("Send voice note")
        compose.waitFor("Play")
        val stored = Host.backend.message(newestMessage().id)!!
        // Equal bytes show the app uploads exactly the file MicShadow wrote on stop.
        assertArrayEquals(MicShadow.RECORDED, stored.audio!!.bytes)
        // The backend stores audio_duration as the app sent it, so this checks the seconds the app
        // reported for a recording stopped at once.
        assertEquals(1, stored.audioDuration)
        compose.click("Play")
        // Play turns to Pause once the player reports the 3-second clip playing.
        compose.waitFor("Pause")
    }
}
