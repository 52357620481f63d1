/*
 * Checks how XtreamApi builds stream URLs and reads series episodes from plain JSON, without
 * network access.
 */
package com.obbetor.pro.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XtreamApiTest {
    /**
     * The trailing slash, the space and the ampersand show how the host is joined and how the
     * credentials are encoded.
     */
    private val api = XtreamApi(XtreamAccount("http://host:8080/", "user name", "p&ss"))

    @Test
    fun streamUrlsEncodeTheAccountAndNormaliseTheExtension() {
        // The trailing slash is dropped, the space becomes + and & becomes %26; live streams end
        // in .ts.
        assertEquals("http://host:8080/live/user+name/p%26ss/9.ts", api.liveStreamUrl("9"))
        // The extension is trimmed, loses its dot and is lower-cased, so " .MKV" gives mkv.
        assertEquals("http://host:8080/series/user+name/p%26ss/7.mkv", api.seriesEpisodeUrl("7", " .MKV"))
        // An extension such as "../x" is expected to give mp4.
        assertEquals("http://host:8080/movie/user+name/p%26ss/8.mp4", api.movieStreamUrl("8", "../x"))
        // A blank or empty stream id is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { api.movieStreamUrl(" ") }
        assertThrows(IllegalArgumentException::class.java) { api.seriesEpisodeUrl("", "mp4") }
    }

    @Test
    fun aMissingSeasonOrEpisodeMapGivesNoEpisodes() {
        val info = JSONObject("""{"episodes": {"1": [{"id": "11"}]}}""")
        assertEquals(1, api.getSeriesEpisodes(info, "1").length())
        // An absent season, or no episodes object at all, yields an empty array rather than an
        // exception.
        assertEquals(0, api.getSeriesEpisodes(info, "2").length())
        assertEquals(0, api.getSeriesEpisodes(JSONObject(), "1").length())
    }
}
