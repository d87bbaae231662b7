// The start: the device's part for running the app in its host, Robolectric. It installs the
// keystore stand-in, starts the stand-in server on the port of the base-URL setting, launches
// MainActivity, then writes a screenshot of what shows to target/start-screenshot.png and prints
// the screen's texts. Run it with the README's start command (mvn test -Dtest=StartApp).
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import android.view.WindowManagerGlobal
import com.jason.aismartcount.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val device = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AndroidKeyStoreStandIn.install()
                val server = StandInServer.start(androidx.test.core.app.ApplicationProvider.getApplicationContext())
                try { base.evaluate() } finally { server.shutdown() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    @Test
    fun start() {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            screenTexts().isNotEmpty()
        }
        compose.waitForIdle()
        // The activity's window first, then any dialog above it, centred as the device shows it.
        val windows = WindowManagerGlobal.getInstance().windowViews
        val screen = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows) {
            canvas.save()
            if (view !== screen) canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("Screen texts:")
        screenTexts().forEach { println("  $it") }
    }

    private fun screenTexts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
