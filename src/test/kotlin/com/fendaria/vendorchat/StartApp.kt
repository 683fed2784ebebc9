/*
 * Runs the app as an interactive session. One test method launches MainActivity signed out, then
 * reads commands from standard input until quit or end of input. After each command it waits for
 * the app to settle, prints every text on screen and saves a screenshot, so a person or a script
 * can follow the app from a terminal.
 */
package com.fendaria.vendorchat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (build/start.sh): the app against the stub backend, driven from standard input. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val scenario = Host.launch(null)
        show(scenario)
        while (true) {
            // End of input ends the session just as quit does.
            val line = readlnOrNull()?.trim() ?: break
            // For "click Send code" the command is click and the argument is Send code; a line
            // with no space gets an empty argument.
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            // Throwable is caught because failed finds and waits throw errors as well as
            // exceptions. Only the first line of the message is printed, and the session goes on.
            try {
                when (command) {
                    "quit" -> break
                    "type" -> compose.type(argument)
                    "click" -> compose.click(argument)
                    "hold" -> compose.onNode(hasText(argument, substring = true)).performTouchInput { longClick() }
                    "photo" -> Host.pickPhoto(scenario, File(argument).readBytes())
                    else -> println("? type TEXT | click TEXT | hold TEXT | photo FILE | quit")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.first()}")
            }
            // The screen is shown again after every line, whether it failed or not.
            show(scenario)
        }
    }

    /** Lets the network answer, then prints the screen's texts and writes it to target/screen.png. */
    private fun show(scenario: androidx.test.core.app.ActivityScenario<MainActivity>) {
        // About a second of sleeps with idling in between, since network replies arrive on other
        // threads that idling alone may not wait for.
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Field contents print in brackets and content descriptions in parentheses, to tell
            // them apart from plain text.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        // The unmerged tree gives each node's own texts instead of merged ones.
        compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("--- screen ---\n" + texts.joinToString("\n") + "\n--------------")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is the decor view's size and is drawn through the native graphics mode
            // set on the class. The file is overwritten on each call.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
