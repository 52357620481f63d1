package com.obbetor.pro.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.MimeTypes
import androidx.media3.ui.PlayerView
import com.obbetor.pro.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IptvPlayerActivityTest {
    private val requested = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            val body = "this is no media at all".repeat(64).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun start(url: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), IptvPlayerActivity::class.java)
            .putExtra("stream_url", url)
            .putExtra("channel_name", "Chaîne Test")
        return Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup().get()
    }

    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun playsTheStreamWithTheMimeTypeOfItsExtension() {
        for ((path, mime) in listOf("/live/u/p/7.m3u8" to MimeTypes.APPLICATION_M3U8, "/live/u/p/8.ts" to MimeTypes.VIDEO_MP2T)) {
            val activity = start(base + path)
            val item = playerView(activity.window.decorView)!!.player!!.currentMediaItem!!.localConfiguration!!
            assertEquals(base + path, item.uri.toString())
            assertEquals(mime, item.mimeType)
            waitFor { path in requested }
        }
    }

    @Test
    fun aUrlThatIsNotHttpShowsAToastAndFinishes() {
        val activity = start("rtsp://127.0.0.1/stream")
        assertEquals("URL de lecture invalide", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPlaybackFailureOpensTheDiagnosticWithTheUrlMasked() {
        start("$base/movie/user/secret/9.m3u8")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Diagnostic de lecture", dialog.title)
        assertFalse(dialog.message.contains("secret"))
    }
}
