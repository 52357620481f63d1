package com.obbetor.pro.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call blocks on network I/O until the response is fully read.
 */
class XtreamApi(private val account: XtreamAccount) {

    private val baseUrl = account.host.trimEnd('/')

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Any status outside 200..299 throws IllegalStateException. The connection is disconnected on
     * every path, including failures.
     */
    private fun request(path: String): String {
        val url = URL("$baseUrl/$path")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")

            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }

            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The action text is appended unencoded, so callers must encode any extra parameters they
     * embed, such as category_id.
     */
    private fun apiUrl(action: String = ""): String {
        val params = "username=${encode(account.username)}&password=${encode(account.password)}"
        return if (action.isEmpty()) {
            "player_api.php?$params"
        } else {
            "player_api.php?$params&action=$action"
        }
    }

    fun getAccountInfo(): JSONObject {
        return JSONObject(request(apiUrl()))
    }

    fun getLiveCategories(): JSONArray {
        return JSONArray(request(apiUrl("get_live_categories")))
    }

    fun getLiveStreams(categoryId: String? = null): JSONArray {
        // A null or blank category requests every live stream.
        val action = if (categoryId.isNullOrBlank()) {
            "get_live_streams"
        } else {
            "get_live_streams&category_id=${encode(categoryId)}"
        }
        return JSONArray(request(apiUrl(action)))
    }

    fun getMovieCategories(): JSONArray {
        return JSONArray(request(apiUrl("get_vod_categories")))
    }

    fun getMovies(categoryId: String? = null): JSONArray {
        val action = if (categoryId.isNullOrBlank()) {
            "get_vod_streams"
        } else {
            "get_vod_streams&category_id=${encode(categoryId)}"
        }
        return JSONArray(request(apiUrl(action)))
    }

    fun getSeriesCategories(): JSONArray {
        return JSONArray(request(apiUrl("get_series_categories")))
    }

    fun getSeries(categoryId: String? = null): JSONArray {
        val action = if (categoryId.isNullOrBlank()) {
            "get_series"
        } else {
            "get_series&category_id=${encode(categoryId)}"
        }
        return JSONArray(request(apiUrl(action)))
    }

    fun getSeriesInfo(seriesId: String): JSONObject {
        if (seriesId.isBlank()) throw IllegalArgumentException("Series ID is empty")

        val action = "get_series_info&series_id=${encode(seriesId)}"
        return JSONObject(request(apiUrl(action)))
    }

    /**
     * No network call is made. A missing "episodes" object or season key gives an empty array, never
     * null.
     */
    fun getSeriesEpisodes(seriesInfo: JSONObject, seasonNumber: String): JSONArray {
        val episodes = seriesInfo.optJSONObject("episodes") ?: return JSONArray()
        return episodes.optJSONArray(seasonNumber) ?: JSONArray()
    }

    fun seriesEpisodeUrl(episodeId: String, containerExtension: String): String {
        if (episodeId.isBlank()) throw IllegalArgumentException("Episode ID is empty")
        // The extension is normalised, e.g. " .MKV" becomes "mkv". Anything that is not 1 to 10
        // lowercase letters or digits falls back to "mp4".
        val safeExtension = containerExtension
            .trim()
            .lowercase()
            .removePrefix(".")
            .takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
            ?: "mp4"

        return "$baseUrl/series/${encode(account.username)}/${encode(account.password)}/${encode(episodeId)}.$safeExtension"
    }

    fun liveStreamUrl(streamId: String): String {
        return "$baseUrl/live/${encode(account.username)}/${encode(account.password)}/$streamId.ts"
    }

    fun movieStreamUrl(streamId: String, containerExtension: String = "mp4"): String {
        if (streamId.isBlank()) throw IllegalArgumentException("Movie ID is empty")
        val safeExtension = containerExtension.trim().lowercase().removePrefix(".")
            .takeIf { it.matches(Regex("[a-z0-9]{1,10}")) } ?: "mp4"
        return "$baseUrl/movie/${encode(account.username)}/${encode(account.password)}/${encode(streamId)}.$safeExtension"
    }

    /**
     * Always assumes an mp4 container.
     */
    fun seriesStreamUrl(streamId: String): String {
        return seriesEpisodeUrl(streamId, "mp4")
    }
}
