/*
 * Stand-in for the player library com.android.wopl (not served): the text encoding of the API's
 * tokens, headers and links. Its own plain reversible form: hex of UTF-8.
 */
package com.android.wopl

object StreamCodec {
    fun encode(text: String): String = text.toByteArray().joinToString("") { "%02x".format(it) }

    // null for input not in that form
    fun decode(text: String?): String? {
        if (text == null || text.length % 2 != 0) return null
        val bytes = text.chunked(2).map { it.toIntOrNull(16)?.toByte() ?: return null }
        return String(bytes.toByteArray())
    }
}
