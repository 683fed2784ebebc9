/*
 * Walks the sign-in flow from a signed-out launch: entering the phone number, requesting and
 * checking the code, and going back to the number. It checks both the screen texts and
 * ApiClient.tokenStore.
 */
package com.fendaria.vendorchat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.fendaria.vendorchat.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeScreens() = Host.closeAll()

    @Test fun signsInWithTheCodeTheBackendSent() {
        Host.launch(null)
        compose.type(Host.KARIM)
        compose.click("Send code")
        compose.waitFor("We sent a code to ${Host.KARIM}")
        // Five digits are refused for their length before any code check.
        compose.type("12345")
        compose.click("Verify")
        compose.waitFor("Enter the 6-digit code.")
        // The real code is read from the backend's SMS record. The wrong code is chosen so it can
        // never equal it: 111111 when the code happens to be 000000, else 000000.
        val code = Host.backend.lastCode(Host.KARIM)!!
        compose.type(if (code == "000000") "111111" else "000000")
        compose.click("Verify")
        compose.waitFor("The code is not correct.")
        // A wrong code saves no session.
        assertFalse(ApiClient.tokenStore.isLoggedIn)

        compose.type(code)
        compose.click("Verify")
        compose.waitFor("Dhaka Warehouse")
        assertTrue(ApiClient.tokenStore.isLoggedIn)
        // The name comes from the worker record the backend returns on verify.
        assertEquals("Karim Ahmed", ApiClient.tokenStore.workerName)
    }

    @Test fun refusesAnEmptyOrUnknownNumberAndGoesBackToIt() {
        Host.launch(null)
        compose.click("Send code")
        // An empty number is refused by the app with its own text.
        compose.waitFor("Enter your phone number.")
        compose.type("+10000000000")
        compose.click("Send code")
        // This is the backend's 404 message for an unknown number, shown as sent.
        compose.waitFor("No worker is registered with this number.")
        compose.type(Host.NASIMA)
        compose.click("Send code")
        compose.waitFor("6-digit code")
        // Change number returns to the phone step, so no Verify button is left.
        compose.click("Change number")
        compose.waitFor("Send code")
        assertFalse(compose.has("Verify"))
    }
}
