// Replacement server (stand-in for the app's hosts), not app code: a tiny JSON reader and writer, so the
// server needs only the JDK and runs the same standalone and inside the Robolectric JVM. Null members are
// left out (the app's org.json optString reads a JSON null as the text "null").
package stubserver

typealias Obj = MutableMap<String, Any?>

fun obj(vararg pairs: Pair<String, Any?>): Obj = linkedMapOf(*pairs)

object Json {
    fun parse(text: String): Any? = Reader(text).run { val v = value(); skip(); require(i == s.length) { "trailing data" }; v }

    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(b: StringBuilder, v: Any?) {
        when (v) {
            null -> b.append("null")
            is String -> quote(b, v)
            is Boolean -> b.append(v)
            is Double -> if (v.isFinite()) b.append(if (v == Math.floor(v) && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()) else b.append("null")
            is Float -> write(b, v.toDouble())
            is Number -> b.append(v.toLong())
            is Map<*, *> -> { b.append('{'); var first = true
                for ((k, x) in v) { if (x == null) continue; if (!first) b.append(','); first = false; quote(b, k.toString()); b.append(':'); write(b, x) }
                b.append('}') }
            is Iterable<*> -> { b.append('['); var first = true
                for (x in v) { if (!first) b.append(','); first = false; write(b, x) }
                b.append(']') }
            else -> quote(b, v.toString())
        }
    }

    private fun quote(b: StringBuilder, s: String) {
        b.append('"')
        for (c in s) when {
            c == '"' -> b.append("\\\"")
            c == '\\' -> b.append("\\\\")
            c == '\n' -> b.append("\\n")
            c == '\r' -> b.append("\\r")
            c == '\t' -> b.append("\\t")
            c < ' ' -> b.append(String.format("\\u%04x", c.code))
            else -> b.append(c)
        }
        b.append('"')
    }

    private class Reader(val s: String) {
        var i = 0
        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun value(): Any? {
            skip()
            require(i < s.length) { "unexpected end" }
            return when (val c = s[i]) {
                '{' -> { i++; val m = linkedMapOf<String, Any?>(); skip()
                    if (s[i] == '}') { i++; return m }
                    while (true) { skip(); val k = string(); skip(); require(s[i++] == ':') { "':' expected" }
                        m[k] = value(); skip(); if (s[i++] == '}') break else require(s[i - 1] == ',') { "',' expected" } }
                    m }
                '[' -> { i++; val l = mutableListOf<Any?>(); skip()
                    if (s[i] == ']') { i++; return l }
                    while (true) { l.add(value()); skip(); if (s[i++] == ']') break else require(s[i - 1] == ',') { "',' expected" } }
                    l }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> { require(c == '-' || c.isDigit()) { "bad JSON at $i" }
                    val start = i; i++
                    while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
                    val t = s.substring(start, i)
                    if (t.any { it in ".eE" }) t.toDouble() else t.toLong() }
            }
        }
        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "bad JSON at $i" }; i += w.length; return v }
        fun string(): String {
            require(s[i++] == '"') { "string expected" }
            val b = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s[i++]) {
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}

// Lenient readers over parsed JSON, in the spirit of the app's optString/optInt.
fun Map<*, *>?.str(key: String): String = (this?.get(key) as? String)?.trim().orEmpty()
/**
 * Because str trims, a whitespace-only value counts as absent here; org.json's optString returns
 * strings untrimmed.
 */
fun Map<*, *>?.strOrNull(key: String): String? = str(key).takeIf { it.isNotEmpty() }
/**
 * A numeric string such as "5.5" gives null here, where org.json's optLong and optInt parse it as
 * a double and truncate it to 5.
 */
fun Map<*, *>?.long(key: String): Long? = when (val v = this?.get(key)) { is Number -> v.toLong(); is String -> v.trim().toLongOrNull(); else -> null }
fun Map<*, *>?.int(key: String): Int? = long(key)?.toInt()
/**
 * Unlike org.json's optBoolean, any nonzero number reads as true here, and only the lower-case
 * strings "true" and "false" are accepted, where org.json ignores case.
 */
fun Map<*, *>?.bool(key: String): Boolean? = when (val v = this?.get(key)) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> v.toBooleanStrictOrNull(); else -> null }
fun Map<*, *>?.list(key: String): List<Any?> = this?.get(key) as? List<Any?> ?: emptyList()
fun Map<*, *>?.objs(key: String): List<Map<*, *>> = list(key).filterIsInstance<Map<*, *>>()
fun Map<*, *>?.map(key: String): Map<*, *>? = this?.get(key) as? Map<*, *>
