/*
 * Tests rules that need no driven screen. These are TimeFormat's labels and edit window,
 * formatMessage's styling and links, ChatViewModel's paging and refresh, and how backend refusals
 * reach actionError. ChatViewModel is built directly and polled through the compose rule, which
 * keeps the main thread turning.
 */
package com.fendaria.vendorchat

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontWeight
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.data.EditRequest
import com.fendaria.vendorchat.ui.TimeFormat
import com.fendaria.vendorchat.ui.chat.ChatViewModel
import com.fendaria.vendorchat.ui.chat.formatMessage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * MainActivity is launched for each test, giving formatMessage a place to compose and the view
     * models a running main thread.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs the main thread to idle before each check, so work the view model posts there can
     * finish.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    @Test fun timeFormatNamesTodayYesterdayAndOlderDays() {
        val zone = ZoneId.systemDefault()
        // Times are built at 09:05 in the default zone, so the expected labels hold wherever the
        // test runs.
        val today = LocalDate.now().atTime(9, 5).atZone(zone).toInstant().toString()
        val yesterday = LocalDate.now().minusDays(1).atTime(9, 5).atZone(zone).toInstant().toString()
        val older = LocalDate.of(2024, 3, 7).atTime(9, 5).atZone(zone).toInstant().toString()
        assertEquals("09:05", TimeFormat.short(today))
        assertEquals("Yesterday", TimeFormat.short(yesterday))
        // Older days show as day, month and two-digit year.
        assertEquals("07/03/24", TimeFormat.short(older))
        assertEquals("Today", TimeFormat.daySeparator(today))
        assertEquals("07 March 2024", TimeFormat.daySeparator(older))
        // time() gives the clock time whatever the day.
        assertEquals("09:05", TimeFormat.time(older))
        // Null, empty and unparseable input all give an empty label.
        listOf(null, "", "not a time").forEach { assertEquals("", TimeFormat.short(it)); assertEquals("", TimeFormat.daySeparator(it)) }

        val now = Instant.now()
        // The window is open only before 15 minutes have passed: 14 minutes back is inside,
        // exactly 15 is outside.
        assertTrue(TimeFormat.isWithinEditWindow(now.minusSeconds(14 * 60).toString(), 15))
        assertFalse(TimeFormat.isWithinEditWindow(now.minusSeconds(15 * 60).toString(), 15))
        // An unparseable time never counts as inside the window.
        assertFalse(TimeFormat.isWithinEditWindow("garbage", 15))
    }

    @Test fun formatMessageStylesMarkersAndLinksButNotInsideLinks() {
        lateinit var text: AnnotatedString
        // formatMessage is composable, so it runs inside setContent and hands its result out
        // through the captured variable.
        compose.activity.setContent { text = formatMessage("*Stock* _low_ ~gone~, see www.example.com/a_b_c. 2*3*4 shop.community") }
        compose.waitForIdle()
        // Marker pairs are removed, but the underscores inside the link and the asterisks in 2*3*4
        // stay.
        assertEquals("Stock low gone, see www.example.com/a_b_c. 2*3*4 shop.community", text.text)
        assertEquals(FontWeight.Bold, text.spanStyles.single { text.text.substring(it.start, it.end) == "Stock" }.item.fontWeight)
        // Only the www address is linked; shop.community, which has no www, gets no link.
        val link = text.getLinkAnnotations(0, text.length).single()
        assertEquals("https://www.example.com/a_b_c", (link.item as LinkAnnotation.Url).url)
        assertEquals("www.example.com/a_b_c", text.text.substring(link.start, link.end))
    }

    /**
     * Sends through the API as whoever Host last signed in.
     */
    private fun send(text: String) =
        ApiClient.api.sendMessage(1, text.toRequestBody("text/plain".toMediaType())).execute().body()!!.message

    @Test fun chatKeepsOlderPagesAcrossRefreshesAndJumpsToANewPage() {
        ApiClient.tokenStore.clear()
        Host.signIn(Host.KARIM)
        // Draft is posted first so that it is recent enough to edit and lands in the newest page.
        val draft = send("Draft")
        val chat = ChatViewModel(1, Host.app)
        waitFor { !chat.loading }
        val firstPage = chat.messages.size
        chat.loadOlder()
        waitFor { chat.messages.size > firstPage }
        val held = chat.messages.map { it.id }
        // Held messages stay in ascending id order after the older page is put in front.
        assertEquals(held.sorted(), held)

        // A held message that changed is updated in place, and the older pages stay.
        ApiClient.api.editMessage(draft.id, EditRequest("Final")).execute()
        chat.refresh()
        waitFor { chat.messages.first { it.id == draft.id }.body == "Final" }
        assertEquals(held, chat.messages.map { it.id })

        // An unseen id means the newest page replaces the list.
        send("A new one")
        chat.refresh()
        // Going back to one page's size shows the older pages were dropped.
        waitFor { chat.messages.size == firstPage }
        assertEquals("A new one", chat.messages.last().body)
    }

    @Test fun refusedActionsReachActionError() {
        ApiClient.tokenStore.clear()
        Host.signIn(Host.RAHIM)
        val chat = ChatViewModel(1, Host.app)
        waitFor { !chat.loading }
        // The first own message in the page is a seeded one, hours old, so the backend refuses the
        // edit on time.
        val oldOwn = chat.messages.first { it.mine && !it.deleted }
        chat.edit(oldOwn.id, "Too late")
        waitFor { chat.actionError == "Messages can only be edited within 15 minutes." }
        // A message by another worker cannot be deleted, and the backend refuses with 403.
        chat.delete(chat.messages.first { !it.mine }.id)
        waitFor { chat.actionError == "You can only delete your own messages." }
        // Group 2 does not allow member posts, so sending there fails with the backend's message.
        val closed = ChatViewModel(2, Host.app)
        closed.send("Hello", null)
        waitFor { closed.actionError == "Only admins can post in this group." }
        // errorBodyMessage gives null for a body that is not JSON, and the message field of a JSON
        // body otherwise.
        assertNull(ApiClient.errorBodyMessage("<html>oops</html>"))
        assertEquals("x", ApiClient.errorBodyMessage("""{"message":"x"}"""))
    }
}
