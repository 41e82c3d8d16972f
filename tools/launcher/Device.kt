package launcher

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import java.io.File
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
