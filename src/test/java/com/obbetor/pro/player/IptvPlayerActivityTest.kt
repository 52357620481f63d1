/*
 * Runs IptvPlayerActivity against a local HttpServer that records each requested path. The server
 * answers .png requests with an image file and every other request with bytes that are not media.
 * The tests check the media item and MIME type chosen from the URL's extension, the channel logo,
 * and channel keys moving through the shared live lists. They also check that playback resumes
 * after stop and restart, that a non-HTTP URL is refused, and that a playback failure opens a
 * diagnostic dialog whose text hides the password segment.
 */
package com.obbetor.pro.player

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.obbetor.pro.start.allViews
import com.obbetor.pro.texts
import com.obbetor.pro.view
import com.obbetor.pro.waitFor
import com.obbetor.pro.stubs.XtreamStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    /**
     * Filled on the server's handler thread and read on the test thread, which is why the list is
     * synchronized.
     */
    private val requested = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            // Every path not ending in .png gets a 23-byte text repeated 64 times, 1472 bytes in
            // all, which the player is expected to fail on.
            val body = if (exchange.requestURI.path.endsWith(".png")) File(XtreamStandIn.DIR, "placeholder.png").readBytes()
            else "this is no media at all".repeat(64).toByteArray()
            // The length is sent before the body, so the response goes out with a fixed length
            // rather than in chunks.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Passes a stream URL, a name and a logo URL; the logo points at this server, so its request
     * is recorded too.
     */
    private fun start(url: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), IptvPlayerActivity::class.java)
            .putExtra("stream_url", url)
            .putExtra("channel_name", "Chaîne Test")
            .putExtra("stream_icon", "$base/logo.png")
        return Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun playsTheStreamWithTheMimeTypeOfItsExtensionUnderItsNameAndLogo() {
        for ((path, mime) in listOf("/live/u/p/7.m3u8" to MimeTypes.APPLICATION_M3U8, "/live/u/p/8.ts" to MimeTypes.VIDEO_MP2T)) {
            val activity = start(base + path)
            // The media item is set as soon as the activity is created, so its URI and MIME type
            // can be checked before any data arrives.
            val item = allViews(activity.window.decorView).filterIsInstance<PlayerView>().first().player!!.currentMediaItem!!.localConfiguration!!
            assertEquals(base + path, item.uri.toString())
            assertEquals(mime, item.mimeType)
            // Waiting for the path shows that the player really requested the stream from the
            // server.
            waitFor { path in requested }
        }
        // The logo is expected as the first child of the row that holds the channel name.
        val logo = (start("$base/live/u/p/9.ts").view("Chaîne Test").parent as ViewGroup).getChildAt(0) as ImageView
        waitFor { logo.drawable != null }
    }

    @Test
    fun channelKeysMoveThroughTheLiveListAndWrap() {
        val urls = (0..2).map { "$base/live/u/p/$it.ts" }
        // The live lists are set directly on IptvPlayerActivity before the activity starts, and
        // the intent carries only the current URL and index 1.
        IptvPlayerActivity.liveChannelUrls = urls
        IptvPlayerActivity.liveChannelNames = listOf("Zéro", "Un", "Deux")
        IptvPlayerActivity.liveChannelIcons = listOf("", "", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), IptvPlayerActivity::class.java)
            .putExtra("stream_url", urls[1])
            .putExtra("live_channel_index", 1)
        val activity = Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup().get()
        val player = allViews(activity.window.decorView).filterIsInstance<PlayerView>().first().player!!
        // Key presses go through dispatchKeyEvent, as a remote control's keys would.
        fun press(key: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))

        // From index 1, channel up moves to index 2 and shows its name "Deux"; the two
        // channel-down presses then go from 2 to 1 to 0.
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(urls[2], player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Deux", activity.view("Deux").text)
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(urls[0], player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(activity.texts().contains("Zéro"))
    }

    @Test
    fun playbackStartsAgainWhenTheUserComesBackToThePlayer() {
        val xtream = XtreamStandIn.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), IptvPlayerActivity::class.java)
            .putExtra("stream_url", "${xtream.address}/live/${xtream.username}/${xtream.password}/101.ts")
        // The controller is kept so that the lifecycle can be driven one step at a time.
        val controller = Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup()
        val player = allViews(controller.get().window.decorView).filterIsInstance<PlayerView>().first().player!!
        // Stopping the activity must bring playback back to STATE_IDLE.
        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Coming back through restart and resume must prepare the stream again and play it to
        // STATE_ENDED without error.
        controller.restart().resume()
        waitFor { player.playbackState == Player.STATE_ENDED }
        assertNull(player.playerError)
        xtream.stop()
    }

    @Test
    fun aUrlThatIsNotHttpShowsAToastAndFinishes() {
        // An rtsp URL is refused before playback starts: a toast and finish() during the same
        // start-up.
        val activity = start("rtsp://127.0.0.1/stream")
        assertEquals("URL de lecture invalide", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPlaybackFailureOpensTheDiagnosticWithTheUrlMasked() {
        // The path carries "secret" where a password would go; the failing stream must open
        // "Diagnostic de lecture" without that segment in its message.
        start("$base/movie/user/secret/9.m3u8")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Diagnostic de lecture", dialog.title)
        assertFalse(dialog.message.contains("secret"))
    }
}
