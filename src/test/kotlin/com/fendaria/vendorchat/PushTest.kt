/*
 * Tests push handling with a real VendorMessagingService, built by Robolectric and fed by hand. It
 * covers token registration and removal around sign-in and log out, a message push that refreshes
 * the open chat and posts a notification, and opening the chat from that notification. No push
 * travels through Firebase: the test takes pushes from Host.backend.pushes and passes their data
 * to onMessageReceived.
 */
package com.fendaria.vendorchat

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.push.VendorMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeScreens() = Host.closeAll()

    /** The platform's part: Firebase is initialised, and the service gets the token and pushes. */
    private val service by lazy {
        // Being lazy, Firebase is initialised and the service created only when a test first uses
        // it, inside that test's application.
        FirebaseApp.initializeApp(Host.app)
        Robolectric.buildService(VendorMessagingService::class.java).create().get()
    }

    @Test fun logOutRemovesThePushTokenAndTheSession() {
        Host.launch(Host.NASIMA)
        // With a session present, the new token goes to the backend, which files it under Nasima.
        service.onNewToken("token-nasima")
        compose.waitUntil { "token-nasima" in Host.backend.pushTokens() }
        val session = ApiClient.tokenStore.apiToken
        compose.waitFor("Dhaka Warehouse")
        compose.click("Log out")
        compose.waitFor("Send code")
        assertFalse(ApiClient.tokenStore.isLoggedIn)
        assertFalse("token-nasima" in Host.backend.pushTokens())
        // Putting the old session back shows that log out ended it on the backend, not just in the
        // app, because the call is refused with 401.
        ApiClient.tokenStore.apiToken = session
        assertEquals(401, ApiClient.api.groups().execute().code())
    }

    @Test fun aPushRefreshesTheOpenChatNotifiesAndOpensIt() {
        ApiClient.tokenStore.clear()
        // With no session, the new token is not sent to the backend.
        service.onNewToken("token-rahim")
        assertFalse("token-rahim" in Host.backend.pushTokens())
        val chat = Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        // Signed out, the token was kept; signing in hands it to the backend.
        VendorMessagingService.registerToken(Host.app)
        compose.waitUntil { "token-rahim" in Host.backend.pushTokens() }

        // Karim is signed in only to post as him; Rahim's session is then put back so the app
        // refreshes as Rahim.
        val rahim = ApiClient.tokenStore.apiToken
        Host.signIn(Host.KARIM)
        // The backend records a push for every token whose owner is a group member other than the
        // sender, so token-rahim gets one.
        ApiClient.api.sendMessage(1, "Forklift is free".toRequestBody("text/plain".toMediaType())).execute()
        ApiClient.tokenStore.apiToken = rahim
        // Its data carries group_id 1, the group name as title, "Karim Ahmed: Forklift is free" as
        // body, and the group's channel.
        val push = Host.backend.pushes.last { it.token == "token-rahim" }
        // Delivering that data makes the open chat reload and show the new message.
        service.onMessageReceived(RemoteMessage.Builder(push.token).setData(push.data).build())
        compose.waitFor("Forklift is free")

        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.last()
        assertEquals(VendorChatApp.CHANNEL_CHAT, notification.channelId)
        assertEquals(R.drawable.ic_stat_chat, notification.smallIcon.resId)
        // The notification's PendingIntent holds the intent it will start, which must name group
        // 1.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(1L, open.getLongExtra(MainActivity.EXTRA_GROUP_ID, -1))
        // The chat is closed first, so the screen that appears next comes from the notification's
        // intent.
        chat.close()
        Host.open(open)
        compose.waitFor("Leave group")
        compose.waitFor("Dhaka Warehouse")

        // A push that names the alerts channel must be posted on that channel.
        service.onMessageReceived(RemoteMessage.Builder("t").setData(mapOf("group_id" to "3", "channel" to VendorChatApp.CHANNEL_ALERTS)).build())
        assertEquals(VendorChatApp.CHANNEL_ALERTS, manager.allNotifications.last().channelId)
    }
}
