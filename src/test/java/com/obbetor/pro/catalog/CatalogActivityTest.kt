/*
 * Exercises CatalogActivity against XtreamStandIn, an HTTP server whose address, username and
 * password also go into a default saved account before each test. open() starts a catalogue of a
 * given type and waits until its status line ends in "contenus" (or another word passed as loaded)
 * or begins with "Erreur". Later steps read the screen through view(), texts(), inRow() and
 * card(). The tests cover live groups, with a preview on the first tap and the full player on the
 * second, a playlist large enough to check the intent size, the film grid, series seasons and
 * episodes, favourites and the error messages.
 */
package com.obbetor.pro.catalog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Parcel
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.obbetor.pro.player.IptvPlayerActivity
import com.obbetor.pro.security.PlaylistAccount
import com.obbetor.pro.security.SecurePlaylistStore
import com.obbetor.pro.start.allViews
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import com.obbetor.pro.stubs.XtreamStandIn
import com.obbetor.pro.texts
import com.obbetor.pro.view
import com.obbetor.pro.waitFor
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by serve(), which the large-playlist test calls a second time with a new server.
     */
    private lateinit var xtream: XtreamStandIn
    /**
     * A format string with two %s slots, the stream kind and the file name; for example,
     * streams.format("live", "102.ts") gives address/live/username/password/102.ts.
     */
    private lateinit var streams: String

    @Before
    fun start() = serve(XtreamStandIn.start())

    /**
     * The keystore is installed and a default account saved on every call, so a second call points
     * the catalogue at the new server's address.
     */
    private fun serve(standIn: XtreamStandIn) {
        AndroidKeyStoreStandIn.install()
        xtream = standIn
        streams = "${xtream.address}/%s/${xtream.username}/${xtream.password}/%s"
        save(PlaylistAccount(name = "Démo", type = "XTREAM", host = xtream.address, username = xtream.username, password = xtream.password, isDefault = true))
    }

    @After
    fun stop() = xtream.stop()

    private fun save(account: PlaylistAccount) = SecurePlaylistStore(context).save(account)

    /**
     * Waiting on either ending lets the same helper serve both loading and error cases; a
     * catalogue that reaches neither fails in waitFor after thirty seconds.
     */
    private fun open(type: String, loaded: String = "contenus"): Activity {
        val intent = Intent(context, CatalogActivity::class.java).putExtra("catalog_type", type)
        val activity = Robolectric.buildActivity(CatalogActivity::class.java, intent).setup().get()
        waitFor { activity.texts().any { it.endsWith(loaded) || it.startsWith("Erreur") } }
        return activity
    }

    /** The row (the parent layout) that shows [text], and the view in it whose text is [child]. */
    private fun Activity.inRow(text: String, child: String): TextView =
        allViews(view(text, prefix = true).parent as View).filterIsInstance<TextView>().first { it.text == child }

    /**
     * Cards are matched by contentDescription, which the tests expect to equal the title.
     */
    private fun Activity.card(title: String): View = allViews(window.decorView).first { it.contentDescription == title }

    /**
     * Reads and consumes the next started intent and checks that it targets IptvPlayerActivity.
     */
    private fun Activity.startedPlayer(): Intent {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(IptvPlayerActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun liveShowsTheSubscriptionGroupsAndChannelsAndPlaysOnDoubleTap() {
        val live = open("LIVE")
        // The subscription line can appear after the channel list has loaded, so it gets its own
        // wait.
        waitFor { live.texts().any { it.startsWith("USER:") } }
        val subscription = live.view("USER:", prefix = true).text.toString()
        assertTrue(subscription, subscription.startsWith("USER: demo   •   STATUS: Active   •   EXPIRES: 01/01/2031"))
        assertTrue(subscription, subscription.endsWith("CONNECTIONS: 0/2"))
        assertTrue(live.texts().containsAll(listOf("Toutes les chaînes   3", "Infos   (2)", "Sport   (1)", "GROUPE : Infos", "Info 24", "Monde Direct")))
        // The selected group, here the all-channels entry, is drawn white and the other groups in
        // a different colour.
        assertEquals(Color.WHITE, live.view("Toutes les chaînes   3").currentTextColor)
        assertNotEquals(Color.WHITE, live.view("Infos   (2)").currentTextColor)

        // Selecting a group filters the list to its channels; the all-channels entry brings back
        // all three.
        live.view("Sport   (1)").performClick()
        assertTrue(live.texts().containsAll(listOf("GROUPE : Sport", "Sport Plus")))
        assertFalse(live.texts().contains("Info 24"))
        live.view("Toutes les chaînes   3").performClick()
        assertTrue(live.texts().containsAll(listOf("Info 24", "Monde Direct", "Sport Plus")))

        (live.view("Monde Direct").parent as View).performClick()
        // The first tap on a row plays it in the single embedded PlayerView and starts no
        // activity; the second tap on the same row opens the full-screen player.
        val preview = allViews(live.window.decorView).filterIsInstance<PlayerView>().single()
        assertEquals(streams.format("live", "102.ts"), preview.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNull(shadowOf(live).nextStartedActivity)

        (live.view("Monde Direct").parent as View).performClick()
        val player = live.startedPlayer()
        assertEquals(streams.format("live", "102.ts"), player.getStringExtra("stream_url"))
        // The whole channel list lands in IptvPlayerActivity's shared lists in order 101 to 103,
        // with icons under address/images; index 1 points at "Monde Direct".
        assertEquals((101..103).map { streams.format("live", "$it.ts") }, IptvPlayerActivity.liveChannelUrls)
        assertEquals(listOf("Info 24", "Monde Direct", "Sport Plus"), IptvPlayerActivity.liveChannelNames)
        assertEquals("${xtream.address}/images/103.png", IptvPlayerActivity.liveChannelIcons[2])
        assertEquals(1, player.getIntExtra("live_channel_index", -9))

        val fullScreen = Robolectric.buildActivity(IptvPlayerActivity::class.java, player).setup().get()
        val exo = allViews(fullScreen.window.decorView).filterIsInstance<PlayerView>().single().player!!
        // The full-screen player must play the stream to its end with no error and no diagnostic
        // dialog; its single track is expected to be MPEG audio.
        waitFor { exo.playbackState == Player.STATE_ENDED || exo.playerError != null }
        assertNull(exo.playerError)
        assertEquals(MimeTypes.AUDIO_MPEG, exo.currentTracks.groups.single().getTrackFormat(0).sampleMimeType)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aLargePlaylistFitsTheBinderBufferAndItsChannelKeysStillWork() {
        // The default server is stopped and replaced by one that serves the same data plus 8000
        // extra live channels, ids 1000 to 8999, all in category 1.
        xtream.stop()
        val data = JSONObject(File(XtreamStandIn.DIR, "xtream-data.json").readText())
        for (id in 1000 until 9000) data.getJSONArray("live_streams").put(JSONObject().put("stream_id", id).put("name", "FR | Chaîne $id HD").put("category_id", "1"))
        serve(XtreamStandIn.start(data))
        val live = open("LIVE")
        // The 8000 added channels plus the 3 original ones give the count of 8003 on the
        // all-channels entry.
        live.view("Toutes les chaînes   8003").performClick()
        val row = live.view("FR | Chaîne 4000 HD").parent as View
        row.performClick()
        row.performClick()
        val intent = live.startedPlayer()
        // Writing the intent to a Parcel measures what would cross the binder; the result must
        // stay under 1 shl 20, that is 1,048,576 bytes.
        val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0) }
        assertTrue("${parcel.dataSize()} bytes", parcel.dataSize() < 1 shl 20)

        val fullScreen = Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup().get()
        // Channel up from channel 4000 must switch playback to 4001.ts, the next entry in the
        // 8003-channel list.
        fullScreen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        val exo = allViews(fullScreen.window.decorView).filterIsInstance<PlayerView>().single().player!!
        assertEquals(streams.format("live", "4001.ts"), exo.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun filmsShowAPosterGridOfFiveAndPlayTheTappedFilm() {
        val films = open("MOVIES")
        // Five films are expected, and both cards checked sit in a row that holds five children.
        assertTrue(films.texts().contains("FILMS (5)"))
        val row = films.card("Course Finale").parent as LinearLayout
        assertEquals(5, row.childCount)
        val lastRow = films.card("Zone Franche").parent as ViewGroup
        assertEquals(5, lastRow.childCount)
        // Each card holds one ImageView whose poster loads later, so the test waits for its
        // drawable.
        val poster = allViews(films.card("Course Finale")).filterIsInstance<ImageView>().single()
        waitFor { poster.drawable != null }

        films.card("Course Finale").performClick()
        assertEquals(streams.format("movie", "201.mkv"), films.startedPlayer().getStringExtra("stream_url"))
    }

    @Test
    fun seriesOpenTheirSeasonsAndEpisodesAndGoBack() {
        val series = open("SERIES")
        // Tapping a series card opens its detail: date, genre, rating, plot and one line per
        // season with its episode count.
        series.card("Les Voisins").performClick()
        waitFor { series.texts().contains("SAISONS") }
        assertTrue(series.texts().containsAll(listOf("Les Voisins", "2023-04-01   •   Drame   •   ★ 8", "Une rue, ses secrets.",
            "Saison 1   (2 épisodes)", "Saison 2   (1 épisodes)")))
        val poster = allViews(series.window.decorView).filterIsInstance<ImageView>().single()
        waitFor { poster.drawable != null }

        series.view("Saison 2   (1 épisodes)").performClick()
        // Episode lines read "Épisode number  •  title", and tapping one starts the player on
        // series/id.extension.
        series.view("Épisode 1  •  Le retour").performClick()
        assertEquals(streams.format("series", "3021.mkv"), series.startedPlayer().getStringExtra("stream_url"))

        // The back lines step up one level at a time, from episodes to seasons and then from
        // seasons to the series grid.
        series.view("‹  SAISONS").performClick()
        assertNotNull(series.view("Saison 1   (2 épisodes)"))
        series.view("‹  RETOUR AUX SÉRIES").performClick()
        assertTrue(series.texts().contains("SÉRIES (1)"))
    }

    @Test
    fun heartsAddFavouritesThatOpenAndAreRemovedFromTheFavouritesList() {
        val live = open("LIVE")
        // An empty heart ♡ turns into a filled ♥ once the channel is a favourite.
        live.inRow("Info 24", "♡").performClick()
        assertEquals("♥", live.inRow("Info 24", "♥").text)
        val films = open("MOVIES")
        allViews(films.card("Nuit Blanche")).filterIsInstance<TextView>().first { it.text == "♡" }.performClick()

        val favorites = open("FAVORITES", loaded = "favoris")
        // Favourite lines read "title  •  TYPE", and the count shows as "2 favoris", which is why
        // open() waits for "favoris" here.
        assertTrue(favorites.texts().containsAll(listOf("2 favoris", "Info 24  •  LIVE", "Nuit Blanche  •  MOVIES")))
        favorites.inRow("Nuit Blanche  •  MOVIES", "OUVRIR").performClick()
        assertEquals(streams.format("movie", "202.mp4"), favorites.startedPlayer().getStringExtra("stream_url"))

        // Tapping the filled heart in the favourites list removes that entry at once and leaves
        // the others.
        favorites.inRow("Info 24  •  LIVE", "♥").performClick()
        assertFalse(favorites.texts().contains("Info 24  •  LIVE"))
        assertTrue(favorites.texts().contains("Nuit Blanche  •  MOVIES"))
    }

    @Test
    fun errorsEndInTheStatusLine() {
        // Each save below stores a new default, replacing or unmarking the previous one, so each
        // open() uses the account just saved.
        save(PlaylistAccount(name = "M3U", type = "M3U", playlistUrl = "http://127.0.0.1/list.m3u", isDefault = true))
        // An M3U account is refused by the catalogue, while a wrong password reaches the server
        // and comes back as HTTP 401.
        assertTrue(open("LIVE").texts().contains("Erreur : Cette liste n'est pas Xtream"))
        save(PlaylistAccount(name = "Faux", type = "XTREAM", host = xtream.address, username = xtream.username, password = "faux", isDefault = true))
        assertTrue(open("MOVIES").texts().contains("Erreur : HTTP 401"))
        // Clearing the preferences file that SecurePlaylistStore uses removes the encrypted list,
        // so no default remains.
        context.getSharedPreferences("click_secure_playlists", Context.MODE_PRIVATE).edit().clear().commit()
        assertTrue(open("SERIES").texts().contains("Erreur : Aucune liste IPTV enregistrée"))
    }
}
