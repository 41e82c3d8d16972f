// Stand-in for libmpv's is.xyz.mpv.MPVLib (mpv-android), which can't be had here: a player that
// shows nothing but keeps the properties and events MpvController reads (loaded file, pause,
// time-pos advancing on a timer thread while not paused, duration from an MP4 'mvhd' box of a
// local file or of an http(s) URL's first bytes, audio tracks from the MP4, added subtitle tracks; END_FILE when
// a started file fails to open, is stopped or is replaced, as libmpv sends it).
package `is`.xyz.mpv

import android.content.Context
import android.view.Surface
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Property values can only be set and observed here; mpv-android's MPVLib also has getters such as
 * getPropertyString, which this object lacks.
 */
object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    private const val FORMAT_STRING = 1
    private const val FORMAT_FLAG = 3
    private const val FORMAT_INT64 = 4
    private const val FORMAT_DOUBLE = 5
    private const val EVENT_END_FILE = 7
    private const val EVENT_FILE_LOADED = 8
    private const val LOG_ERROR = 20
    private const val HEAD_BYTES = 1 shl 20

    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    private val properties = HashMap<String, String>()
    private val observed = HashMap<String, Int>()
    private var surface: Surface? = null
    private var clock: Thread? = null
    private var loadGeneration = 0
    private var fileActive = false
    private var audioTracks = 0
    private var subtitleTracks = 0

    /**
     * Only resets the property table to pause no, speed 1.0 and video-aspect-override -1; no
     * player core is made, and the context is not read.
     */
    @Synchronized
    fun create(context: Context) {
        properties.clear()
        observed.clear()
        properties["pause"] = "no"
        properties["speed"] = "1.0"
        properties["video-aspect-override"] = "-1"
    }

    @Synchronized
    fun init() {
        if (clock != null) return
        clock = Thread({
            var last = System.nanoTime()
            while (!Thread.currentThread().isInterrupted) {
                try { Thread.sleep(250L) } catch (_: InterruptedException) { break }
                val now = System.nanoTime()
                tick((now - last) / 1e9)
                last = now
            }
        }, "mpv-clock").apply { isDaemon = true; start() }
    }

    fun destroy() {
        val thread = synchronized(this) { clock.also { clock = null; loadGeneration++ } }
        thread?.interrupt()
        synchronized(this) { properties.clear(); observed.clear(); surface = null; fileActive = false }
    }

    @Synchronized
    fun attachSurface(surface: Surface) {
        this.surface = surface
    }

    @Synchronized
    fun detachSurface() {
        surface = null
    }

    fun addObserver(observer: EventObserver) { observers.add(observer) }
    fun removeObserver(observer: EventObserver) { observers.remove(observer) }
    fun addLogObserver(observer: LogObserver) { logObservers.add(observer) }
    fun removeLogObserver(observer: LogObserver) { logObservers.remove(observer) }

    fun setOptionString(name: String, value: String) = setPropertyString(name, value)

    fun setPropertyBoolean(name: String, value: Boolean) = setPropertyString(name, if (value) "yes" else "no")

    fun setPropertyDouble(name: String, value: Double) = setPropertyString(name, value.toString())

    /**
     * Any name is stored and echoed to observers, whereas libmpv refuses names of properties it
     * does not have.
     */
    fun setPropertyString(name: String, value: String) {
        synchronized(this) { properties[name] = value }
        emit(name)
    }

    fun observeProperty(name: String, format: Int) {
        synchronized(this) { observed[name] = format }
        emit(name)
    }

    fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> loadFile(cmd[1])
            "stop" -> {
                val ended = synchronized(this) {
                    loadGeneration++
                    listOf("path", "time-pos", "duration").forEach(properties::remove)
                    fileActive.also { fileActive = false }
                }
                listOf("path", "time-pos", "duration").forEach(::emit)
                if (ended) event(EVENT_END_FILE)
            }
            "seek" -> {
                val target = synchronized(this) {
                    val current = properties["time-pos"]?.toDoubleOrNull() ?: return
                    val amount = cmd[1].toDouble()
                    // Only a mode starting with relative is read; anything else, absolute-percent
                    // included, is taken as absolute seconds, unlike mpv.
                    val position = if (cmd.getOrNull(2).orEmpty().startsWith("relative")) current + amount else amount
                    val duration = properties["duration"]?.toDoubleOrNull() ?: Double.MAX_VALUE
                    position.coerceIn(0.0, duration)
                }
                setPropertyDouble("time-pos", target)
            }
            "cycle-values" -> {
                val values = cmd.drop(2)
                val current = synchronized(this) { properties[cmd[1]] }
                setPropertyString(cmd[1], values[(values.indexOf(current) + 1) % values.size])
            }
            "cycle" -> {
                // For any property but aid the subtitle count is used, so cycling other properties
                // gives 1..count then no, unlike mpv, which steps the property's own values.
                val (current, count) = synchronized(this) {
                    properties[cmd[1]] to if (cmd[1] == "aid") audioTracks else subtitleTracks
                }
                val values = (1..count).map(Int::toString) + "no"
                setPropertyString(cmd[1], values[(values.indexOf(current) + 1) % values.size])
            }
            "sub-add" -> {
                val source = cmd[1]
                // Only a path starting with / is checked for existence; other sources are never
                // opened, though the count and selection still change, while mpv loads them.
                if (source.startsWith("/") && !File(source).isFile) error("sub-add: cannot open $source")
                val id = synchronized(this) { ++subtitleTracks }
                if (cmd.getOrNull(2) != "auto") setPropertyString("sid", id.toString())
            }
            else -> error("unknown command ${cmd.firstOrNull()}")
        }
    }

    /**
     * Only cmd[1] is read, so loadfile flags such as append are ignored and every call replaces
     * the current file.
     */
    private fun loadFile(url: String) {
        if (synchronized(this) { fileActive.also { fileActive = true } }) event(EVENT_END_FILE)
        val (generation, userAgent, headerFields) = synchronized(this) {
            loadGeneration++
            subtitleTracks = 0
            listOf("path", "time-pos", "duration").forEach(properties::remove)
            Triple(loadGeneration, properties["user-agent"], properties["http-header-fields"].orEmpty())
        }
        Thread({
            val info = runCatching { openHead(url, userAgent, headerFields).use(::readMp4Info) }
            synchronized(this) {
                if (generation != loadGeneration) return@Thread
                if (info.isFailure) fileActive = false
                info.onSuccess { (duration, audio) ->
                    audioTracks = audio
                    properties["path"] = url
                    properties["time-pos"] = "0.0"
                    properties["aid"] = if (audio > 0) "1" else "no"
                    properties["sid"] = "no"
                    if (duration != null) properties["duration"] = duration.toString()
                }
            }
            info.onSuccess {
                event(EVENT_FILE_LOADED)
                listOf("path", "aid", "sid", "time-pos", "duration").forEach(::emit)
            }.onFailure { error ->
                logObservers.forEach { it.logMessage("stream", LOG_ERROR, "Failed to open $url: ${error.message}") }
                event(EVENT_END_FILE)
            }
        }, "mpv-open").start()
    }

    private fun openHead(url: String, userAgent: String?, headerFields: String): InputStream {
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            return (if (url.startsWith("file:", true)) File(URI(url)) else File(url)).inputStream()
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        headerFields.split(',').filter { ':' in it }.forEach {
            connection.setRequestProperty(it.substringBefore(':').trim(), it.substringAfter(':').trim())
        }
        connection.setRequestProperty("Range", "bytes=0-${HEAD_BYTES - 1}")
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            error("HTTP error $code")
        }
        return connection.inputStream
    }

    /** Duration in seconds (null when no 'mvhd' is found in the first bytes) and audio track count. */
    private fun readMp4Info(input: InputStream): Pair<Double?, Int> {
        val buffer = ByteArray(HEAD_BYTES)
        var filled = 0
        while (filled < HEAD_BYTES) filled += input.read(buffer, filled, HEAD_BYTES - filled).takeIf { it >= 0 } ?: break
        val head = buffer.copyOf(filled)
        var duration: Double? = null
        var audio = 0
        fun walk(from: Int, to: Int) {
            var offset = from
            while (offset + 8 <= to) {
                val data = DataInputStream(head.inputStream(offset, to - offset))
                var size = data.readInt().toLong() and 0xffffffffL
                val type = String(head, offset + 4, 4, Charsets.ISO_8859_1)
                var body = offset + 8
                if (size == 1L) { data.readInt(); size = data.readLong(); body += 8 }
                if (size == 0L) size = (to - offset).toLong()
                if (size < 8) return
                val end = minOf(offset.toLong() + size, to.toLong()).toInt()
                when (type) {
                    "moov", "trak", "mdia" -> walk(body, end)
                    "mvhd" -> DataInputStream(head.inputStream(body, end - body)).run {
                        val version = readByte().toInt()
                        skipBytes(3)
                        val scale: Long
                        val units: Long
                        if (version == 1) { skipBytes(16); scale = readInt().toLong() and 0xffffffffL; units = readLong() }
                        else { skipBytes(8); scale = readInt().toLong() and 0xffffffffL; units = readInt().toLong() and 0xffffffffL }
                        if (scale > 0) duration = units.toDouble() / scale
                    }
                    "hdlr" -> if (end - body >= 12 && String(head, body + 8, 4, Charsets.ISO_8859_1) == "soun") audio++
                }
                offset = end
            }
        }
        walk(0, head.size)
        return duration to audio
    }

    private fun tick(seconds: Double) {
        val reachedEnd = synchronized(this) {
            val position = properties["time-pos"]?.toDoubleOrNull() ?: return
            if (properties["pause"] == "yes") return
            val speed = properties["speed"]?.toDoubleOrNull() ?: 1.0
            val duration = properties["duration"]?.toDoubleOrNull()
            var next = position + seconds * speed
            // keep-open: playback stops paused on the last frame.
            val end = duration != null && next >= duration
            if (end) next = duration!!
            properties["time-pos"] = next.toString()
            if (end) properties["pause"] = "yes"
            end
        }
        emit("time-pos")
        if (reachedEnd) emit("pause")
    }

    private fun event(eventId: Int) = observers.forEach { it.event(eventId) }

    /**
     * Observers run on the thread that made the change (the caller, mpv-clock or mpv-open), not on
     * one event thread as libmpv delivers them.
     */
    private fun emit(name: String) {
        val (format, value) = synchronized(this) { (observed[name] ?: return) to properties[name] }
        observers.forEach { observer ->
            when {
                value == null -> observer.eventProperty(name)
                format == FORMAT_FLAG -> observer.eventProperty(name, value == "yes")
                format == FORMAT_DOUBLE -> value.toDoubleOrNull()?.let { observer.eventProperty(name, it) }
                format == FORMAT_INT64 -> value.toDoubleOrNull()?.let { observer.eventProperty(name, it.toLong()) }
                format == FORMAT_STRING -> observer.eventProperty(name, value)
                else -> observer.eventProperty(name)
            }
        }
    }
}
