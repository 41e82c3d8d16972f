// Replacement server (stand-in for the app's hosts), not app code: the host side's PATCH switch. The JVM's
// HttpURLConnection refuses "PATCH", which Android's accepts (SocialClient.updatePrivacy); the launcher and
// the test setup call AllowPatch.install() (needs --add-opens java.base/java.net=ALL-UNNAMED). App code is
// not changed.
package stubserver

import java.net.HttpURLConnection

object AllowPatch {
    @Synchronized
    fun install() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" in methods) return
        // The array has a fixed length and the field is static final, so the field is rewritten through Unsafe.
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val u = unsafe.javaClass
        val base = u.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = u.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long
        u.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java).invoke(unsafe, base, offset, methods + "PATCH")
    }
}
