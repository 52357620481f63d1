/*
 * Stand-in for an Xtream Codes IPTV provider's server, on a local port with the JDK's HTTP server.
 * Every reply is computed from the request and stubs/xtream-data.json: player_api.php with its
 * actions, the live, movie and series stream paths, and the images, which the data names by path
 * and this server turns into URLs on itself. A stream path with a known id serves a short MPEG-TS
 * computed here: a PAT, a PMT and one second of silent MPEG audio in PES packets with their PTS.
 */
package com.obbetor.pro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class XtreamStandIn private constructor(private val server: HttpServer, private val data: JSONObject) {
    val address: String get() = "http://127.0.0.1:${server.address.port}"
    val username: String get() = data.getJSONObject("user_info").getString("username")
    val password: String get() = data.getJSONObject("user_info").getString("password")

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        when {
            path == "/player_api.php" -> api(exchange, query(exchange.requestURI.rawQuery), base)
            path.startsWith("/images/") && path.endsWith(".png") -> send(exchange, 200, "image/png", File(DIR, "placeholder.png").readBytes())
            else -> stream(exchange, path.split("/"))
        }
    }

    private fun api(exchange: HttpExchange, params: Map<String, String>, base: String) {
        if (params["username"] != username || params["password"] != password) {
            return send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
        }
        val category = params["category_id"]
        val body: Any = when (params["action"]) {
            null -> JSONObject().put("user_info", data.getJSONObject("user_info"))
            "get_live_categories" -> data.getJSONArray("live_categories")
            "get_live_streams" -> filtered("live_streams", category, base)
            "get_vod_categories" -> data.getJSONArray("vod_categories")
            "get_vod_streams" -> filtered("vod_streams", category, base)
            "get_series_categories" -> data.getJSONArray("series_categories")
            "get_series" -> filtered("series", category, base)
            "get_series_info" -> data.getJSONObject("series_info").optJSONObject(params["series_id"].orEmpty())
                ?.let { withUrls(it, base) } ?: JSONObject()
            else -> return send(exchange, 400, "text/plain", "Unknown action".toByteArray())
        }
        send(exchange, 200, "application/json", body.toString().toByteArray())
    }

    private fun filtered(list: String, category: String?, base: String): JSONArray {
        val all = data.getJSONArray(list)
        val result = JSONArray()
        for (index in 0 until all.length()) {
            val item = all.getJSONObject(index)
            if (category == null || item.optString("category_id") == category) result.put(withUrls(item, base))
        }
        return result
    }

    /** A copy whose image paths are URLs on this server, as a provider's are. */
    private fun withUrls(item: JSONObject, base: String): JSONObject {
        val copy = JSONObject(item.toString())
        for (key in listOf("stream_icon", "cover", "cover_big", "movie_image")) {
            copy.optString(key).takeIf { it.startsWith("/") }?.let { copy.put(key, base + it) }
        }
        copy.optJSONObject("info")?.let { copy.put("info", withUrls(it, base)) }
        return copy
    }

    /** /live/U/P/ID.ts, /movie/U/P/ID.EXT and /series/U/P/ID.EXT: a short MPEG-TS for a known id. */
    private fun stream(exchange: HttpExchange, parts: List<String>) {
        val file = parts.getOrNull(4).orEmpty()
        val id = file.substringBeforeLast('.')
        val extension = file.substringAfterLast('.', "")
        val known = parts.size == 5 && decode(parts[2]) == username && decode(parts[3]) == password && when (parts[1]) {
            "live" -> extension == "ts" && items("live_streams").any { it.optString("stream_id") == id }
            "movie" -> items("vod_streams").any { it.optString("stream_id") == id && it.optString("container_extension") == extension }
            "series" -> episodes().any { it.optString("id") == id && it.optString("container_extension") == extension }
            else -> false
        }
        if (!known) return send(exchange, 404, "text/plain", "Not found".toByteArray())
        send(exchange, 200, "video/mp2t", transportStream())
    }

    private fun items(list: String): List<JSONObject> =
        data.getJSONArray(list).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun episodes(): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val infos = data.getJSONObject("series_info")
        for (series in infos.keys()) {
            val seasons = infos.getJSONObject(series).getJSONObject("episodes")
            for (season in seasons.keys()) {
                val list = seasons.getJSONArray(season)
                for (index in 0 until list.length()) result.add(list.getJSONObject(index))
            }
        }
        return result
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        /** The folder of the stand-ins, from the project's root, where Maven runs the tests. */
        val DIR = File("stubs")

        private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

        private const val PMT_PID = 0x1000
        private const val AUDIO_PID = 0x100

        /**
         * One second of silent MPEG-1 Layer III audio (128 kbit/s, 44.1 kHz, mono), one frame per PES
         * packet with its PTS, after a PAT and a PMT that name it as the program's only stream.
         */
        private fun transportStream(): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            val pat = byteArrayOf(0, 1, 0xC1.toByte(), 0, 0, 0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())
            val pmt = byteArrayOf(0, 1, 0xC1.toByte(), 0, 0, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0,
                3, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0)
            packets(out, 0, section(0, pat), 0)
            packets(out, PMT_PID, section(2, pmt), 0)
            var counter = 0
            for (frame in 0 until 38) {
                val pts = 90_000L + frame * 1152L * 90_000 / 44_100
                val audio = ByteArray(417).also { it[0] = -1; it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte() }
                val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), ((audio.size + 8) shr 8).toByte(), (audio.size + 8).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
                    (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xFE) or 1).toByte(),
                    (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte())
                counter = packets(out, AUDIO_PID, header + audio, counter)
            }
            return out.toByteArray()
        }

        /** A PSI section with [table] id, its length and its CRC-32, behind a zero pointer field. */
        private fun section(table: Int, body: ByteArray): ByteArray {
            val length = body.size + 4
            val section = byteArrayOf(table.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte()) + body
            var crc = -1
            for (byte in section) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return byteArrayOf(0) + section + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }

        /**
         * [payload] in 188-byte TS packets on [pid], the last one filled with adaptation-field stuffing,
         * counting on from [first]; returns the next continuity counter.
         */
        private fun packets(out: java.io.ByteArrayOutputStream, pid: Int, payload: ByteArray, first: Int): Int {
            var offset = 0
            var counter = first
            while (offset < payload.size) {
                val size = minOf(184, payload.size - offset)
                val stuffing = 184 - size
                out.write(0x47)
                out.write((if (offset == 0) 0x40 else 0) or (pid shr 8))
                out.write(pid and 0xFF)
                out.write((if (stuffing > 0) 0x30 else 0x10) or (counter++ and 0x0F))
                if (stuffing > 0) {
                    out.write(stuffing - 1)
                    if (stuffing > 1) out.write(ByteArray(stuffing - 1) { if (it == 0) 0 else -1 })
                }
                out.write(payload, offset, size)
                offset += size
            }
            return counter
        }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }

        /** Starts a server on a free local port that serves [data], by default xtream-data.json's. */
        fun start(data: JSONObject = JSONObject(File(DIR, "xtream-data.json").readText())): XtreamStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val standIn = XtreamStandIn(server, data)
            server.createContext("/") { exchange ->
                try {
                    standIn.handle(exchange)
                } catch (error: Exception) {
                    standIn.send(exchange, 500, "text/plain", error.toString().toByteArray())
                }
            }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            return standIn
        }
    }
}
