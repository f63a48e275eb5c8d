/*
 * Stand-in for the Flap server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers every FlapNetwork call from its own data file (stubs/flap-data.json, images in
 * stubs/images). Point the app at it with the "server_baseurl" preference.
 */
package flap

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class FlapServer(private val folder: File = File("stubs")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val data = JsonParser().parse(File(folder, "flap-data.json").readText().replace("{base}", baseUrl)).asJsonObject
    private val sections = data.getAsJsonArray("sections").map { it.asJsonObject }
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val longUrls = ConcurrentHashMap<String, String>()
    /** Numbers uploads and short URLs, so requests at the same time get keys of their own. */
    private val nextKey = AtomicInteger()

    /** Path and query of each request received, in order. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        requests += exchange.requestURI.rawPath + "?" + (exchange.requestURI.rawQuery ?: "")
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = exchange.requestURI.path
        val segments = path.split('/')
        val answer: Pair<Int, Any>? = when {
            path == "/v1/social/sectionSearch" -> 200 to ok(JsonObject().apply { add("results", search(query.getValue("q"), query.getValue("type"))) })
            path.endsWith("/uploadImage") -> {
                val key = "${segments[2]}/${nextKey.getAndIncrement()}/${query["name"]}"
                uploads[key] = exchange.requestBody.readBytes()
                200 to ok(JsonPrimitive("$baseUrl/uploads/$key"))
            }
            path.endsWith("/shortenSection") -> section(query["sectionid"])?.let {
                val longUrl = "$baseUrl/section/${it.get("remoteid").asString}" + (query["action"]?.let { action -> "?action=$action" } ?: "")
                val shortUrl = "$baseUrl/s/${nextKey.getAndIncrement()}"
                longUrls[shortUrl] = longUrl
                200 to JsonObject().apply { addProperty("shortURL", shortUrl); addProperty("longURL", longUrl) }
            }
            path == "/v1/lengthenURL" -> longUrls[query["url"]]?.let { 200 to JsonObject().apply { addProperty("shortURL", query["url"]); addProperty("longURL", it) } }
            path.startsWith("/v1/static/") -> staticFile(segments.last(), query)?.let { 200 to it }
            path == "/v1/boards/info" -> 200 to JsonObject().apply { add("results", section(query["sections"])?.get("boards") ?: JsonArray()) }
            path == "/v1/feed" -> section(query["section"])?.let { 200 to ok(it.get("items")) }
            path.startsWith("/images/") -> File(folder, path).takeIf { it.isFile }?.let { 200 to it.readBytes() }
            path.startsWith("/uploads/") -> uploads[path.removePrefix("/uploads/")]?.let { 200 to it }
            path.startsWith("/metrics/") -> 200 to "ok"
            else -> null
        }
        val (status, body) = answer ?: (404 to JsonObject().apply { addProperty("success", false); addProperty("code", 404); addProperty("errormessage", "Not found: $path") })
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun ok(result: JsonElement) = JsonObject().apply { addProperty("success", true); addProperty("code", 200); add("result", result) }

    private fun section(remoteid: String?) = sections.find { it.get("remoteid").asString == remoteid }

    /** The sections of that type whose titles hold the query, without their boards and items. */
    private fun search(q: String, type: String) = JsonArray().apply {
        sections.filter { it.get("type").asString == type && it.get("title").asString.contains(q, ignoreCase = true) }
            .forEach { add(it.deepCopy().apply { remove("boards"); remove("items") }) }
    }

    /** A file by name; one with variants (contentGuide.json) by its locale, else its lang. */
    private fun staticFile(name: String, query: Map<String, String>): String? {
        val file = data.getAsJsonObject("static").get(name) ?: return null
        if (file.isJsonPrimitive) return file.asString
        val variants = file.asJsonObject
        return (variants.get(query["locale"]) ?: variants.get(query["lang"]))?.asString
    }

    override fun close() = server.stop(0)
}
