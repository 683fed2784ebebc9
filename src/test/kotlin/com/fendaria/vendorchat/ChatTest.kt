/*
 * Drives the chat screens end to end under Robolectric. Each test signs a seeded worker in through
 * Host.launch, sometimes straight into a group, then finds nodes by their visible text. It checks
 * the result both on screen and through ApiClient against the in-memory backend. The tests rely on
 * that backend's seed data: Rahim belongs to groups 1 to 3, Nasima to groups 1 and 3, and group 2
 * does not allow member posts.
 */
package com.fendaria.vendorchat

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import com.fendaria.vendorchat.data.ApiClient
import com.fendaria.vendorchat.ui.TimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The empty rule starts no activity itself. Every screen comes from an ActivityScenario opened by
 * Host, and the rule's finders search whatever composition is showing.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Closing after each test matters because click() takes the first match in the tree, which
     * could otherwise belong to an earlier test's screen.
     */
    @After fun closeScreens() = Host.closeAll()

    /**
     * onNode needs exactly one match, so the held text must appear only once on screen; the long
     * press opens the message actions.
     */
    private fun hold(text: String) = compose.onNode(hasText(text, substring = true)).performTouchInput { longClick() }

    @Test fun listsTheGroupsAndOpensOne() {
        Host.launch(Host.RAHIM)
        compose.waitFor("Delivery Team")
        val group = ApiClient.api.groups().execute().body()!!.groups.first { it.name == "Delivery Team" }
        // With lastRead at 0 the backend counts the group's messages not sent by the viewer. Two
        // of the three seeded Delivery Team messages come from Nasima, so Rahim starts with 2
        // unread.
        assertFalse(group.unread == 0)
        // Each value the API reports for the row must show on screen as a substring: the initials,
        // the preview as sent, the unread count, and the time shortened by TimeFormat.short.
        listOf(group.initials!!, group.preview!!, group.unread.toString(), TimeFormat.short(group.lastMessageAt)).forEach {
            assertTrue(it, compose.has(it))
        }
        compose.click("Delivery Team")
        compose.waitFor("Leave group")
        // Only the plain tail after the marker-wrapped Urgent prefix is looked for, since
        // formatting changes that prefix.
        compose.waitFor("a customer in Banani needs delivery today.")
        // Opening the chat marks it read.
        compose.waitUntil(5_000) { ApiClient.api.groups().execute().body()!!.groups.first { it.id == group.id }.unread == 0 }
    }

    @Test fun readsAChatAndLoadsOlderMessagesAtTheTop() {
        Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        // A limit of 100 covers the whole group here, and a page lists messages oldest first, so
        // first() is the oldest message.
        val oldest = ApiClient.api.messages(1, limit = 100).execute().body()!!.messages.first()
        // The first page is the newest; reaching the top loads the older ones.
        val list = compose.onNode(hasScrollAction())
        // Each older page adds items above the top, so scrolling to index 0 is repeated until the
        // oldest seeded message, Shift note 1, is in the list.
        compose.waitUntil(10_000) { list.performScrollToIndex(0); compose.has("Shift note 1:") }
        compose.waitFor(TimeFormat.daySeparator(oldest.createdAt))
        compose.waitFor("Karim Ahmed")
        compose.waitFor("Pallet 3 is ready for pickup.")
        // Message 3 is seeded with asterisks around ready, and they must be gone from the shown
        // text.
        assertFalse(compose.has("*ready*"))
    }

    @Test fun sendsTextAndShowsErrorsUntilDismissed() {
        Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        // The error is the app's own text, not the backend's "The message is empty.", so the empty
        // send is caught in the app.
        compose.click("Send")
        compose.waitFor("Type a message or pick a photo.")
        compose.click("Dismiss")
        compose.waitUntil { !compose.has("Type a message or pick a photo.") }
        // The typed asterisks mark bold, so the shown bubble must read without them.
        compose.type("Pallets *arrived* at gate 2")
        compose.click("Send")
        compose.waitFor("Pallets arrived at gate 2")
    }

    @Test fun editsAndDeletesOnlyOwnMessages() {
        Host.launch(Host.RAHIM, groupId = 1)
        compose.waitFor("Dhaka Warehouse")
        // A fresh own message is inside the 15-minute edit window, so Edit is offered on it.
        compose.type("Truck at 5")
        compose.click("Send")
        compose.waitFor("Truck at 5")
        hold("Truck at 5")
        compose.click("Edit")
        compose.waitFor("Edit message")
        // type() writes into the last text field, which is the edit dialog's while the dialog is
        // open.
        compose.type("Truck at 6")
        compose.click("Save")
        compose.waitFor("Truck at 6")
        compose.waitFor("edited")

        hold("Truck at 6")
        compose.click("Delete")
        compose.waitFor("Delete this message?")
        // The first Delete is the message action; this second one is the dialog's confirming
        // button.
        compose.click("Delete")
        // The deleted message keeps its place as a placeholder, and the backend returns it with
        // its body hidden.
        compose.waitFor("This message was deleted")
        assertFalse(compose.has("Truck at 6"))
    }

    @Test fun postingClosedOffersNoComposer() {
        Host.launch(Host.RAHIM, groupId = 2)
        // Group 2 is seeded with member posting off, so a notice takes the place of the composer.
        compose.waitFor("Posting is closed in this group.")
        assertFalse(compose.has("Send"))
    }

    @Test fun leavesTheGroup() {
        // Nasima is a member of groups 1 and 3 only.
        Host.launch(Host.NASIMA)
        compose.waitFor("Delivery Team")
        compose.click("Delivery Team")
        compose.waitFor("Leave group")
        compose.click("Leave group")
        compose.click("Leave")
        compose.waitFor("Dhaka Warehouse")
        compose.waitUntil { !compose.has("Delivery Team") }
        // After she leaves, the backend lists only group 1 for her.
        assertEquals(listOf(1L), ApiClient.api.groups().execute().body()!!.groups.map { it.id })
    }
}
