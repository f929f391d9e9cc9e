/*
 * Stand-in for the app's API server: HTTP on loopback at a free port, answering from
 * channels.json beside it. Endpoints: stream?id= (a channel's details, with token, headers and
 * link encoded as the app decodes them: JSON, then Base64, then StreamCodec), origin (a "self"
 * source's origin: answers its session header and the posted body) and resolve (the link
 * computed from what is posted, or a further token round while the channel asks for one).
 */
package server

import com.android.wopl.StreamCodec
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

class ApiServer : AutoCloseable {
    private val gson = Gson()
    private val channels: List<Map<String, Any>> =
        gson.fromJson(File("stubs/run/server/channels.json").readText(), object : TypeToken<List<Map<String, Any>>>() {}.type)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${http.address.hostString}:${http.address.port}/"

    init {
        http.createContext("/stream") { ex ->
            val id = form(ex.requestURI.rawQuery)["id"]
            val channel = channels.find { it["id"] == id }
            when {
                id.isNullOrEmpty() -> answer(ex, 400, "missing id")
                channel == null -> answer(ex, 200, gson.toJson(mapOf("status" to "not found")))
                else -> answer(ex, 200, gson.toJson(mapOf("status" to "ok", "details" to details(channel))))
            }
        }
        http.createContext("/origin") { ex ->
            val session = ex.requestHeaders.getFirst("X-Session")
            if (session == null) answer(ex, 403, "no session")
            else answer(ex, 200, "$session:${ex.requestBody.readBytes().decodeToString()}")
        }
        http.createContext("/resolve") { ex ->
            val post = form(ex.requestBody.readBytes().decodeToString())
            val channel = channels.first { it["id"] == post["type"] }
            val data = post.getValue("data")
            val round = data.substringAfter("round=").toInt()
            val source = post.getValue("source")
            answer(ex, 200, gson.toJson(
                if (round < (channel["rounds"] as Double).toInt()) mapOf("link" to encode(source), "token" to selfToken(channel, round + 1))
                else mapOf("link" to source.substringAfter(",") + "?auth=" + URLEncoder.encode(data, "UTF-8"))
            ))
        }
        http.start()
    }

    fun channel(id: String): Map<String, Any>? = channels.find { it["id"] == id }

    override fun close() = http.stop(0)

    private fun details(channel: Map<String, Any>): Map<String, Any?> {
        val self = channel["source"] == "self"
        return channel - "tokens" - "headers" - "player" + mapOf(
            "token" to if (self) selfToken(channel, 1) else channel["tokens"]?.let { encode(gson.toJson(it)) },
            "headers" to channel["headers"]?.let { encode(gson.toJson(it)) },
            "link" to if (self) encode("${url}origin,${channel["link"]}") else channel["link"]
        )
    }

    // the "self" chain: source name, header JSON, method (1: POST), body; each but the first two encoded
    private fun selfToken(channel: Map<String, Any>, round: Int) = encode(gson.toJson(listOf(
        channel["id"], encode(gson.toJson(mapOf("X-Session" to channel["session"]))), "1", encode("round=$round")
    )))

    private fun encode(text: String) = StreamCodec.encode(Base64.getEncoder().encodeToString(text.toByteArray()))

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
