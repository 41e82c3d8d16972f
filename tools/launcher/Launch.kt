package launcher

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblafen.streamforge.StreamForgeApp
import java.io.File
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.conscrypt.OpenSSLProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import stubserver.AllowPatch
import stubserver.ReplacementServer

/**
 * The host's launcher (not app code): starts the replacement server, lets the manifest's Application and the
 * named activity come up under Robolectric, runs a short list of steps, then prints the screen's text and
 * writes a PNG under target/launch/. Run through tools/launch.sh (README).
 *
 * launch.activity: class name, ".MainActivity" by default; launch.tv: television ui mode;
 * launch.steps: steps split by "|": tap=<text>, type=<field label>:<value>, wait=<text>, back, and
 * signin=<email>:<password>, done before the activity opens: signs in through the app's AccountManager (registering
 * the account on this fresh server the first time), as a person would on the account page; scroll=<text>, addon=<url>
 * and link=<uri> (see below).
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        private var server: ReplacementServer? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AllowPatch.install()
            // Robolectric makes Conscrypt the first security provider when it sets up the app; the server takes
            // it too, so that it answers TLS when started before the app.
            Security.insertProviderAt(OpenSSLProvider(), 1)
            server = ReplacementServer.start(System.getProperty("stub.address", "127.0.0.2"))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ShadowServiceManager.setServiceAvailability("credential", false) // the device has no system credential service
        if (!System.getProperty("launch.tv").toBoolean()) RuntimeEnvironment.setQualifiers("+w400dp-h800dp-port")
        else {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            shadowOf(context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        var name = System.getProperty("launch.activity").orEmpty().ifBlank { ".MainActivity" }
        if (name.startsWith(".")) name = context.packageName + name
        val allSteps = System.getProperty("launch.steps").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
        val (signIns, rest) = allSteps.partition { it.startsWith("signin=") }
        // addon=<url> (before the activity opens) adds an add-on through the app's StremioClient, as a person does
        // on Settings -> Add-ons; link=<uri> opens the activity with the link, as a tap on it does.
        val (preSteps, steps) = rest.partition { it.startsWith("addon=") || it.startsWith("link=") }
        for (step in signIns) {
            val (email, password) = step.removePrefix("signin=").split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val accounts = (context as StreamForgeApp).accountManager
            while (!accounts.state.value.restored) shadowOf(Looper.getMainLooper()).idle()
            val ok = runBlocking { accounts.login(email, password) || accounts.register(email, password, email.substringBefore('@')) }
            println("== $step: ${if (ok) "signed in" else accounts.state.value.errorMessage}")
        }
        var launchIntent = Intent().setClassName(context, name)
        for (step in preSteps) {
            val arg = step.substringAfter("=")
            if (step.startsWith("link=")) {
                val view = Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)
                val target = context.packageManager.resolveActivity(view, 0)?.activityInfo ?: error("no activity opens $arg")
                launchIntent = view.setClassName(target.packageName, target.name)
                println("== $step: opens ${target.name}")
            } else {
                val stremio = (context as StreamForgeApp).stremioClient
                stremio.addAddon(arg)
                val until = System.currentTimeMillis() + 60_000
                while (stremio.state.value.addons.none { it.manifestUrl == arg } && System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
                }
                println("== $step: ${stremio.state.value.error ?: "added"}")
            }
        }
        ActivityScenario.launch<Activity>(launchIntent).use { scenario ->
            settle()
            for (step in steps) {
                println("== step: $step")
                val (verb, arg) = step.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    // a node whose text is exactly the step's is taken before one that only contains it
                    "tap" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).let { if (it.fetchSemanticsNodes().isEmpty()) nodes(arg) else it }[0].performClick()
                    "type" -> {
                        val (label, value) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value)
                    }
                    "wait" -> compose.waitUntil(120_000) { nodes(arg).fetchSemanticsNodes().isNotEmpty() }
                    // scroll=<text>: scrolls the first list that holds the text until it shows, so tap= reaches it
                    "scroll" -> compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
                        check((0 until lists.fetchSemanticsNodes().size).any { i ->
                            runCatching { lists[i].performScrollToNode(hasText(arg, substring = true) or hasContentDescription(arg, substring = true)) }.isSuccess
                        }) { "no list holds $arg" }
                    }
                    "back" -> scenario.onActivity { (it as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: it.finish() }
                    else -> error("unknown step $step")
                }
                settle()
            }
            println("== screen: $name")
            val roots = compose.onAllNodes(isRoot())
            for (i in roots.fetchSemanticsNodes().indices) println(roots[i].printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/launch/${name.substringAfterLast('.')}.png")
                out.parentFile!!.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${out.absolutePath}")
            }
        }
    }

    private fun nodes(text: String): SemanticsNodeInteractionCollection =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))

    /** Lets network replies (real threads) arrive and the main looper and composition catch up. */
    private fun settle() {
        repeat(12) {
            compose.waitForIdle()
            Thread.sleep(250)
        }
        compose.waitForIdle()
    }
}
