package json

import com.google.gson.JsonElement

/**
 * Canonical JSON text of a Gson tree: the byte form that signed documents (the decoy manifest)
 * are signed over.
 *
 *  - object members sorted by key (String.compareTo, i.e. UTF-16 code units), written as
 *    `quote(key):canonicalize(value)` and joined by `,`, inside `{}`;
 *  - arrays in order, elements joined by `,`, inside `[]`;
 *  - strings quoted and escaped as [quote] does;
 *  - numbers and booleans as their JSON text; null as `null`;
 *  - no whitespace anywhere.
 */
object CanonicalJson {

    @JvmStatic
    fun canonicalize(element: JsonElement): String =
        when {
            element.isJsonNull -> "null"
            element.isJsonObject ->
                element.asJsonObject.entrySet()
                    .sortedWith { a, b -> a.key.compareTo(b.key) }
                    .joinToString(",", "{", "}") { "${quote(it.key)}:${canonicalize(it.value)}" }
            element.isJsonArray ->
                element.asJsonArray.joinToString(",", "[", "]") { canonicalize(it) }
            element.asJsonPrimitive.isString -> quote(element.asString)
            else -> element.asJsonPrimitive.toString()
        }

    /**
     * Quotes [text] as a JSON string: `"` and `\` are backslash-escaped, \b \f \n \r \t use their
     * short forms, other control characters below U+0020 become `\u00XX` (lower-case hex); every
     * other character is written as is.
     */
    @JvmStatic
    fun quote(text: String): String {
        val sb = StringBuilder(text.length + 2)
        sb.append('"')
        for (ch in text) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else ->
                    if (ch < ' ') {
                        sb.append("\\u00").append("%02x".format(ch.code))
                    } else {
                        sb.append(ch)
                    }
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
