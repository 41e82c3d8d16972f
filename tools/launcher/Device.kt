package launcher

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import java.io.File
import java.util.concurrent.Executors
import java.util.WeakHashMap
import org.robolectric.Robolectric
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part (not app code): what the device does beside the app's screens. Its job scheduler runs the work
 * WorkManager enqueued once its time has come, its status bar holds the notifications the app posted, its permission
 * prompt is answered as the person does, an uncaught fault reaches the app's handler, and its storage can be kept from
 * one run to the next. The launcher's steps and the tests use it; nothing here computes what the app should.
 */
object Device {
    /** What one run of the scheduler did: each worker with the state it left, and the notifications it posted. */
    class WorkRun(val workers: List<String>, val posted: List<String>)

    /**
     * The device's job scheduler once the time of every enqueued job has come: each job is started through the app's own
     * WorkManager (its processor, as its job service does). The host does not wait out a job's period or back-off; it
     * moves the job's schedule back by what is left of it, as WorkManager's own test driver does. Waits until all ran.
     */
    fun runEnqueuedWork(context: Context): WorkRun {
        val before = activeNotifications(context).map { it.notification }
        val work = WorkManagerImpl.getInstance(context)
        val dao = work.workDatabase.workSpecDao()
        val started = offMain {
            dao.getAllUnfinishedWork().mapNotNull(dao::getWorkSpec).filter { it.state == WorkInfo.State.ENQUEUED }.onEach { spec ->
                val early = spec.calculateNextRunTime() - System.currentTimeMillis()
                if (early > 0) dao.setLastEnqueueTime(spec.id, spec.lastEnqueueTime - early)
                work.processor.startWork(StartStopToken(WorkGenerationalId(spec.id, spec.generation)))
            }
        }
        val end = System.currentTimeMillis() + 60_000
        while (work.processor.hasWork() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val workers = offMain { started.map { "${it.workerClassName.substringAfterLast('.')} -> ${dao.getState(it.id)}" } }
        return WorkRun(workers, activeNotifications(context).filter { posted -> before.none { it === posted.notification } }.map { describe(it.notification) })
    }

    /** The status bar: the notifications the app posted and has not cancelled, as "title: text". */
    fun notifications(context: Context): List<String> = activeNotifications(context).map { describe(it.notification) }

    private fun activeNotifications(context: Context) =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()

    private fun describe(n: Notification) =
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /** The person taps the notification on the status bar whose title or text holds [text]: its content intent is sent. */
    fun tapNotification(context: Context, text: String): String {
        val tapped = activeNotifications(context).map { it.notification }.firstOrNull { describe(it).contains(text, ignoreCase = true) }
            ?: error("no notification on the status bar shows $text")
        tapped.contentIntent.send()
        return describe(tapped)
    }

    /** The system's permission prompt for what the activity last asked, answered "Allow" as the person does; the permissions asked. */
    fun allowAskedPermissions(activity: Activity): List<String> {
        val asked = shadowOf(activity).lastRequestedPermission ?: return emptyList()
        val granted = asked.requestedPermissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (granted.isEmpty()) return emptyList()
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return granted
    }

    /** A fault as the device sees it: an exception that no code catches, on a thread of the app, reaches the handler the app installed. */
    fun crash(message: String) {
        Thread({ throw IllegalStateException(message) }, "crash step").apply { start(); join() }
    }

    /** Where the app's storage is kept between runs when the launcher is asked to (-Dlaunch.keep=<folder>), else null. */
    private val keptStorage: File? get() = System.getProperty("launch.keep")?.takeIf { it.isNotBlank() }?.let(::File)

    /** Before the app starts (the launcher's Application is created lazily): the kept storage becomes its data folder. */
    fun restoreStorage(packageName: String) {
        val kept = keptStorage?.takeIf { it.isDirectory } ?: return
        kept.copyRecursively(RuntimeEnvironment.getTempDirectory().createIfNotExists("$packageName-dataDir").toFile(), overwrite = true)
    }

    /** Keeps the app's data folder (shared prefs, files, databases) for the next run, as the device keeps it. */
    fun keepStorage(context: Context) {
        val kept = keptStorage ?: return
        kept.deleteRecursively()
        context.dataDir.copyRecursively(kept)
        println("== storage kept in $kept")
    }

    /** The app's services the device runs now, by class: one instance each, shared by starts and bindings. */
    private val services = HashMap<String, ServiceController<Service>>()
    private val surfaced = WeakHashMap<SurfaceView, DisplaySurface>()

    /**
     * From the app's start, what the device does for its components: a service the app binds is created on the binding (on
     * a device in the process its manifest names; here in the one process Robolectric has) and hands its binder to the
     * app; a SurfaceView gets its surface once it is laid out, as the display's compositor gives it one.
     */
    fun hostComponents(app: Application) {
        services.clear()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        for (info in declared.filter { it.name.startsWith(app.packageName) }) {
            val intent = Intent().setClassName(app, info.name)
            val binder = object : Binder() {
                private val bound by lazy { service(intent).onBind(intent) }
                override fun queryLocalInterface(descriptor: String): IInterface? = bound?.queryLocalInterface(descriptor)
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, info.name), binder)
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                val decor = activity.window.decorView
                decor.viewTreeObserver.addOnGlobalLayoutListener { layoutSurfaces(decor) }
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * The services the app started since the last call are created (once) and get the start command; those it stopped, or
     * that stopped themselves, are destroyed. The launcher runs this after each step; tests where a service matters.
     */
    fun runServices(app: Application) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (intent.component?.packageName != app.packageName) continue
            service(intent)
            services[intent.component!!.className]?.startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(intent: Intent): Service = services.getOrPut(intent.component!!.className) {
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
    }.get()

    /** After a layout: a SurfaceView that came gets its surface, one that left loses it. */
    private fun layoutSurfaces(decor: View) {
        surfaced.entries.filter { !it.key.isAttachedToWindow }.forEach { (view, holder) ->
            surfaced.remove(view)
            shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
            holder.surface.release()
        }
        createSurfaces(decor)
    }

    private fun createSurfaces(view: View) {
        if (view is SurfaceView && view.isAttachedToWindow && view.width > 0 && view.height > 0 && view !in surfaced) {
            val holder = DisplaySurface(view).also { surfaced[view] = it }
            shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) createSurfaces(view.getChildAt(i))
    }

    /** The surface the display gives a laid-out SurfaceView: its size is the view's. */
    private class DisplaySurface(private val view: SurfaceView) : SurfaceHolder {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface(): Surface = surface
        override fun getSurfaceFrame(): Rect = Rect(0, 0, view.width, view.height)
        override fun isCreating(): Boolean = false
        override fun addCallback(callback: SurfaceHolder.Callback) = view.holder.addCallback(callback)
        override fun removeCallback(callback: SurfaceHolder.Callback) = view.holder.removeCallback(callback)
        override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) = Unit
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) = Unit
        override fun setKeepScreenOn(screenOn: Boolean) = Unit
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
    }

    /**
     * The screen's coroutines run on the device's main thread, as Android's UI dispatcher runs them, and their delays
     * take real time. (The Compose test host otherwise resumes them on whatever thread a call finished on, such as an IO
     * thread, where a Toast the app shows afterwards cannot be made.) The launcher and the screen tests give it to their
     * Compose rule.
     */
    val mainThread: CoroutineContext = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    /** WorkManager's database refuses the main thread. */
    private fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try { return executor.submit(block).get() } finally { executor.shutdown() }
    }
}
