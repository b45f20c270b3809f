/*
 * Drives the app as a scripted run rather than a check. The rule launches MainActivity, then run
 * replays steps from a system property, settling after each. It then walks the semantics tree to
 * print every text and draws the window into a PNG. settle keeps started SignalingService
 * instances running, since Robolectric only records startService calls.
 */
package ir.jaldenia.piva

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ir.jaldenia.piva.call.SignalingService
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs PivaApp and MainActivity in Robolectric against the server at -Dpiva.server,
 * does the steps of -Dpiva.steps ("type:09121112222|click:دریافت کد تایید|…"), then prints the
 * texts on the screen and leaves the screenshot target/screen.png. Services the app starts are run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        // Runs at construction, before the rule launches MainActivity, so the activity already
        // sees the chosen server.
        System.getProperty("piva.server")?.let { Prefs.server = it }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Each of the 20 rounds idles Compose, builds and starts at most one recorded service start,
     * and sleeps 100 ms. A settle therefore takes at least two seconds.
     */
    private fun settle() = repeat(20) {
        app.waitForIdle()
        shadowOf(app.activity.application).nextStartedService?.let {
            Robolectric.buildService(SignalingService::class.java, it).create().startCommand(0, 1)
        }
        Thread.sleep(100)
    }

    @Test
    fun run() {
        System.getProperty("piva.steps").orEmpty().split('|').filter { it.isNotBlank() }.forEach { step ->
            val (verb, arg) = step.split(':', limit = 2)
            // Each step needs a colon, and the argument keeps any further colons. The verb type
            // replaces the text of the single editable node; any other verb clicks the node
            // showing the argument.
            if (verb == "type") app.onNode(hasSetTextAction()).performTextReplacement(arg) else app.onNodeWithText(arg).performClick()
            settle()
        }
        settle()
        // Walks the unmerged tree depth-first, so each node's own texts come before its
        // children's. Blank texts are dropped.
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
                .map { it.text }.filter { it.isNotBlank() } + n.children.flatMap { texts(it) }
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("| $it") }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws on the UI thread into a bitmap the size of the window. The target directory,
        // relative to the working directory, must already exist for the write below.
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File("target/screen.png").absolutePath}")
    }
}
