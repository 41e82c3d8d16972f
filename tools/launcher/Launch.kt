package launcher

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.InputDevice
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.oblafen.streamforge.StreamForgeApp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowServiceManager
import stubserver.AllowPatch
import stubserver.ReplacementServer

/**
 * The host's launcher (not app code): starts the replacement server, lets the manifest's Application and the
 * named activity come up under Robolectric, runs a short list of steps, then prints the screen's text and
 * writes a PNG under target/launch/. Run through tools/launch.sh (README).
 *
 * launch.activity: class name, ".MainActivity" by default; launch.tv: television ui mode;
 * launch.steps: steps split by "|": tap=<text>, type=<field label>:<value>, wait=<text>, back, approve=<email>:<password>
 * (the person's phone approves the TV code shown), key=<up|down|left|right|center|back> (the remote), voice=<phrase> (the
 * speech recogniser the app started hears the phrase; the microphone is allowed if the app asked), and
 * signin=<email>:<password>, done before the activity opens: signs in through the app's AccountManager (registering
 * the account on this fresh server the first time), as a person would on the account page.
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
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touchscreen: focus moves by keys
        }
        var name = System.getProperty("launch.activity").orEmpty().ifBlank { ".MainActivity" }
        if (name.startsWith(".")) name = context.packageName + name
        val allSteps = System.getProperty("launch.steps").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
        val (signIns, steps) = allSteps.partition { it.startsWith("signin=") }
        for (step in signIns) {
            val (email, password) = step.removePrefix("signin=").split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val accounts = (context as StreamForgeApp).accountManager
            while (!accounts.state.value.restored) shadowOf(Looper.getMainLooper()).idle()
            val ok = runBlocking { accounts.login(email, password) || accounts.register(email, password, email.substringBefore('@')) }
            println("== $step: ${if (ok) "signed in" else accounts.state.value.errorMessage}")
        }
        ActivityScenario.launch<Activity>(Intent().setClassName(context, name)).use { scenario ->
            settle()
            for (step in steps) {
                println("== step: $step")
                val (verb, arg) = step.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> nodes(arg)[0].performClick()
                    "type" -> {
                        val (label, value) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value)
                    }
                    "wait" -> compose.waitUntil(120_000) { nodes(arg).fetchSemanticsNodes().isNotEmpty() }
                    "back" -> scenario.onActivity { (it as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: it.finish() }
                    // The person's phone approves the TV code on screen at approveUrl (the server's sign-in form).
                    "approve" -> {
                        val (email, password) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        fun shownCode() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                            .let { texts -> texts.indexOf("Code").takeIf { it >= 0 }?.let { texts.getOrNull(it + 1) } }
                        compose.waitUntil(120_000) { shownCode() != null }
                        val code = shownCode()!!
                        val approve = URL("https://tv-login.example/approve").openConnection() as HttpURLConnection
                        approve.requestMethod = "POST"
                        approve.doOutput = true
                        approve.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        approve.outputStream.use { out -> out.write(listOf("code" to code, "email" to email, "password" to password)
                            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
                        println("== approve: code $code as $email: HTTP ${approve.responseCode}")
                    }
                    // The remote's keys (a D-pad device): up, down, left, right, center (select), back.
                    "key" -> scenario.onActivity { activity ->
                        val code = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
                            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK)[arg] ?: error("unknown key $arg")
                        val remote = InputDevice.Builder().setId(1).setName("Remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
                        shadowOf(activity.getSystemService(InputManager::class.java)).addInputDevice(remote)
                        // As the window does for a D-pad key when no view has focus (ViewRootImpl).
                        if (activity.window.decorView.findFocus() == null) activity.window.decorView.restoreDefaultFocus()
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            val event = KeyEvent(0, 0, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
                            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
                            activity.dispatchKeyEvent(event)
                        }
                    }
                    // The device's speech recogniser: the person allows the microphone if asked, then says the phrase.
                    "voice" -> {
                        scenario.onActivity { activity ->
                            val asked = shadowOf(activity).lastRequestedPermission ?: return@onActivity
                            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                        }
                        settle()
                        scenario.onActivity { activity ->
                            val recogniser = shadowOf(activity).nextStartedActivityForResult ?: error("no speech recogniser was started")
                            check(recogniser.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) { "started ${recogniser.intent}" }
                            shadowOf(activity).receiveResult(recogniser.intent, Activity.RESULT_OK,
                                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(arg)))
                        }
                    }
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

    /** Lets network replies (real threads) arrive and the main looper and composition catch up; the screen's clock keeps time. */
    private fun settle() {
        repeat(12) {
            compose.waitForIdle()
            Thread.sleep(250)
            compose.mainClock.advanceTimeBy(250)
        }
        compose.waitForIdle()
    }
}
