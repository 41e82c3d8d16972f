package launcher

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.ExperimentalTestApi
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
import androidx.test.platform.app.InstrumentationRegistry
import com.oblafen.streamforge.StreamForgeApp
import java.io.File
import java.security.Security
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.conscrypt.OpenSSLProvider
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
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
 * speech recogniser the app started hears the phrase), and
 * signin=<email>:<password>, done before the activity opens: signs in through the app's AccountManager (registering
 * the account on this fresh server the first time), as a person would on the account page; scroll=<text>, addon=<url>
 * and link=<uri> (see below).
 * The device's part: work (its scheduler runs the enqueued work; the notifications posted are printed),
 * second=<email>:<follow|befriend|share=<name>[:<ids>]|collaborate=<name>[:<ids>]|accept> (a second person's phone),
 * release=<series id> and cache=<title id> (the replacement server's world changes), sleep=<seconds> (time passes),
 * crash[=<message>] (an uncaught fault; the process ends), notification=<text> (the person taps the posted notification
 * whose title or text holds it), mail=<field label>:<email> (the person types the reset code mailed to the address). tap= also taps a shown AlertDialog's button. Activities the
 * app starts are opened and the steps go on there; launch.keep=<folder> keeps the app's storage between runs.
 */
@RunWith(HostRunner::class)
@OptIn(ExperimentalTestApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // so that kept storage is in place before the app starts (HostRunner)
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule(Device.mainThread)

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
        Device.hostComponents(context as android.app.Application)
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
        var scenario = ActivityScenario.launch<Activity>(launchIntent)
        var crashed = false
        try {
            settle()
            scenario = follow(scenario)
            for (step in steps) {
                if (gone(scenario)) break
                println("== step: $step")
                val (verb, arg) = step.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> if (!tapDialogButton(arg)) nodes(arg)[0].performClick()
                    "type" -> {
                        val (label, value) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value)
                    }
                    "wait" -> compose.waitUntil(120_000) { shadowOf(Looper.getMainLooper()).idle(); nodes(arg).fetchSemanticsNodes().isNotEmpty() }
                    // scroll=<text>: scrolls the first list that holds the text until it shows, so tap= reaches it
                    "scroll" -> compose.onAllNodes(hasScrollToNodeAction()).let { lists ->
                        check((0 until lists.fetchSemanticsNodes().size).any { i ->
                            runCatching { lists[i].performScrollToNode(hasText(arg, substring = true) or hasContentDescription(arg, substring = true)) }.isSuccess
                        }) { "no list holds $arg" }
                    }
                    "back" -> scenario.onActivity { (it as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: it.finish() }
                    // The person's phone approves the TV code on screen at approveUrl (the server's sign-in form).
                    // mail=<field label>:<email>: the person reads the reset code the server mailed to <email> and types it
                    "mail" -> {
                        val (label, email) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        val code = server!!.state.let { st -> st.resetCodes[st.accountByEmail(email)!!.id]!!.first }
                        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(code)
                    }
                    "approve" -> {
                        val (email, password) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        fun shownCode() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                            .let { texts -> texts.indexOf("Code").takeIf { it >= 0 }?.let { texts.getOrNull(it + 1) } }
                        compose.waitUntil(120_000) { shownCode() != null }
                        val code = shownCode()!!
                        val (status, reply) = serverCall("POST", "https://tv-login.example/approve",
                            body = JSONObject().put("code", code).put("email", email).put("password", password))
                        println("== approve: code $code as $email: $status $reply")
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
                    // The device's speech recogniser (the microphone was allowed at the prompt): the person says the phrase.
                    "voice" -> {
                        scenario.onActivity { activity ->
                            val recogniser = shadowOf(activity).nextStartedActivityForResult ?: error("no speech recogniser was started")
                            check(recogniser.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) { "started ${recogniser.intent}" }
                            shadowOf(activity).receiveResult(recogniser.intent, Activity.RESULT_OK,
                                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(arg)))
                        }
                    }
                    "work" -> Device.runEnqueuedWork(context).let { run ->
                        run.workers.forEach { println("== work: $it") }
                        run.posted.forEach { println("== notification posted: $it") }
                    }
                    "second" -> secondPhone(context as StreamForgeApp, arg)
                    "release" -> println("== server: " + serverCall("POST", "https://v3-cinemeta.strem.io/release/$arg").second)
                    "cache" -> println("== server: " + serverCall("POST", "https://stream-addon.example/cache/$arg").second)
                    // expire=<title id>: the title's stream links expire (404), as a debrid link does
                    "expire" -> println("== server: " + serverCall("POST", "https://stream-addon.example/expire/$arg").second)
                    "sleep" -> passTime((arg.toDouble() * 1000).toLong())
                    "notification" -> println("== notification tapped: " + Device.tapNotification(context, arg))
                    "crash" -> {
                        Device.crash(arg.ifBlank { "Launcher crash step" })
                        println("== crash: the app's process ends here, as the device ends it")
                        Device.keepStorage(context)
                        crashed = true
                        return
                    }
                    else -> error("unknown step $step")
                }
                settle()
                scenario = follow(scenario)
            }
            if (gone(scenario)) {
                println("== the app closed its last activity")
                return
            }
            var shown = name
            scenario.onActivity { shown = it.javaClass.name }
            println("== screen: $shown")
            val roots = compose.onAllNodes(isRoot())
            for (i in roots.fetchSemanticsNodes().indices) println(roots[i].printToString(Int.MAX_VALUE))
            // A Compose dialog's texts are in the semantics print above; an AlertDialog's are listed here.
            for (texts in shownDialogs().map { dialogTexts(it.window!!.decorView) }.filter { it.isNotEmpty() }) println("== dialog:\n" + texts.joinToString("\n") { "  " + it.replace("\n", "\n  ") })
            Device.notifications(context).takeIf { it.isNotEmpty() }?.let { all -> println("== notifications:\n" + all.joinToString("\n") { "  $it" }) }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                root.draw(canvas)
                for (dialog in shownDialogs()) dialog.window!!.decorView.let { d ->
                    canvas.save()
                    canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
                    d.draw(canvas)
                    canvas.restore()
                }
                val out = File("target/launch/${shown.substringAfterLast('.')}.png")
                out.parentFile!!.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${out.absolutePath}")
            }
        } finally {
            (below + scenario).forEach { s -> launchIntents[s]?.let { launched -> s.onActivity { it.intent = launched } }; s.close() }
            if (!crashed) Device.keepStorage(context)
        }
    }

    /**
     * The intents activities started with, kept when one takes a new intent: ActivityScenario follows its activity by the
     * intent it started with, so it is put back before the run's end closes the activity.
     */
    private val launchIntents = HashMap<ActivityScenario<Activity>, Intent>()

    /** The activities below the one on screen, as the device's back stack keeps them. */
    private val below = ArrayDeque<ActivityScenario<Activity>>()

    /**
     * As the device does: opens each activity the app started (and prints what it asked the device to open elsewhere, such
     * as a share sheet), goes back to the activity below once the one on top finished, and answers the app's permission
     * prompt as the person does (Allow). Returns the activity on screen.
     */
    private fun follow(current: ActivityScenario<Activity>): ActivityScenario<Activity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var top = current
        while (true) {
            val intent = shadowOf(context as android.app.Application).nextStartedActivity ?: break
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue // the system's prompt, answered below
            val target = intent.resolveActivity(context.packageManager)
            if (target?.packageName != context.packageName) {
                val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) // a share sheet's content
                println("== the app asked the device to open: " + (shared?.let {
                    "share sheet \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${it.type} \"${it.getStringExtra(Intent.EXTRA_TEXT)?.lines()?.first()}...\""
                } ?: "${intent.action} ${intent.dataString.orEmpty()}"))
                continue
            }
            var onTop = ""
            top.onActivity { onTop = it.javaClass.name }
            val singleTop = context.packageManager.getActivityInfo(target, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
                intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
            if (!gone(top) && onTop == target.className && singleTop) {
                // the activity on top takes the intent (onNewIntent) instead of a new instance, as its launch mode says
                top.onActivity { launchIntents.putIfAbsent(top, it.intent); InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                println("== new intent to: ${target.className}")
                settle()
                continue
            }
            println("== opened: ${target.className}")
            if (gone(top)) top.close() else top.moveToState(Lifecycle.State.CREATED).also { below.addLast(top) }
            top = ActivityScenario.launch(intent)
            settle()
        }
        while (gone(top) && below.isNotEmpty()) {
            top.close()
            top = below.removeLast().also { it.moveToState(Lifecycle.State.RESUMED) }
            top.onActivity { println("== back to: ${it.javaClass.name}") }
            settle()
        }
        if (!gone(top)) top.onActivity { activity ->
            Device.allowAskedPermissions(activity).forEach { println("== permission prompt: $it -> Allow") }
        }
        return top
    }

    /** An activity that finished (the device then destroys it) or was destroyed. */
    private fun gone(scenario: ActivityScenario<Activity>): Boolean {
        var finishing = scenario.state == Lifecycle.State.DESTROYED
        if (!finishing) scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    /** The framework dialogs on screen (AlertDialog); Compose dialogs are in the semantics tree. */
    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** A dialog's texts in order: title, message, then its buttons in brackets. */
    private fun dialogTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is Button -> listOf("[${view.text}]")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { dialogTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the button (or list item) of the top shown dialog whose text is [text]; false when no dialog shows one. */
    private fun tapDialogButton(text: String): Boolean {
        fun find(view: View): View? = when {
            !view.isShown -> null
            view is Button && view.text.toString().equals(text, ignoreCase = true) -> view
            // a list item (e.g. a device in the Cast route chooser)
            view is TextView && view.text.toString().equals(text, ignoreCase = true) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val found = shownDialogs().asReversed().firstNotNullOfOrNull { find(it.window!!.decorView) } ?: return false
        val row = generateSequence(found) { it.parent as? View }.firstOrNull { (it.parent as? AdapterView<*>) != null }
        val list = row?.parent as? AdapterView<*>
        if (found !is Button && list != null) list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
        else found.performClick()
        return true
    }

    /** second=<email>:<action>: a second person's phone acts on the account signed in here (see SecondPhone). */
    private fun secondPhone(app: StreamForgeApp, arg: String) {
        val (email, action) = arg.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val (verb, rest) = action.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val phone = SecondPhone(email)
        val target = { app.accountManager.state.value.activeProfileId ?: error("no account is signed in on the app (signin= first)") }
        val result = when (verb) {
            "follow" -> phone.follow(target())
            "befriend" -> phone.befriend(target())
            "share", "collaborate" -> {
                val (collection, ids) = rest.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "tt9100001" } }
                phone.share(target(), collection.ifBlank { "Shared by ${phone.name}" }, ids.split(",").map { it.trim() }, verb == "collaborate")
            }
            "accept" -> phone.acceptAll().joinToString("; ").ifEmpty { "nothing to accept" }
            else -> error("unknown second-phone action $action")
        }
        println("== second phone ($email) $action: $result")
    }

    /** Time passes on the device: real time for the app's threads, and the same on the main looper's and Compose's clocks. */
    private fun passTime(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
    }

    /** Nodes whose text or content description is [text], else those that contain it. */
    private fun nodes(text: String): SemanticsNodeInteractionCollection =
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))

    /** Lets network replies (real threads) arrive and the main looper and composition catch up; the screen's clock keeps time. */
    private fun settle() {
        repeat(12) {
            compose.waitForIdle()
            Thread.sleep(250)
            compose.mainClock.advanceTimeBy(250)
        }
        compose.waitForIdle()
        Device.runServices(ApplicationProvider.getApplicationContext())
        compose.waitForIdle()
    }
}
