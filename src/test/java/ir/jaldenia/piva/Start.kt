package ir.jaldenia.piva

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs PivaApp and MainActivity in Robolectric against the server at -Dpiva.server,
 * prints the texts on the screen and leaves the screenshot target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    init {
        System.getProperty("piva.server")?.let { Prefs.server = it }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        app.waitForIdle()
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
                .map { it.text }.filter { it.isNotBlank() } + n.children.flatMap { texts(it) }
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("| $it") }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File("target/screen.png").absolutePath}")
    }
}
