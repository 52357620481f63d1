/*
 * Builds a media catalog screen for live channels, movies or series, selected by the
 * "catalog_type" intent extra, and loads its content from the account stored in
 * SecurePlaylistStore through XtreamApi. On a single background executor, loadCatalog creates the
 * api, shows subscription details, fetches categories and items, and hands them to the UI thread.
 * From there showCategories, selectCategory and showItems rebuild the panels. Live channels get an
 * inline preview player, movies and series a five-column poster grid, and series a season and
 * episode drill-down. Favorites persist as a JSON array in private SharedPreferences, posters load
 * through a shared LRU cache, and playback hands off to IptvPlayerActivity.
 */
package com.obbetor.pro.catalog

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.obbetor.pro.network.XtreamAccount
import com.obbetor.pro.network.XtreamApi
import com.obbetor.pro.player.IptvPlayerActivity
import com.obbetor.pro.security.SecurePlaylistStore

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class CatalogActivity : Activity() {
    /**
     * Runs the catalog load and series-info requests one after another, so a series request queued
     * during the initial load waits for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Up to four image downloads run in parallel, separate from the catalog executor, so slow
     * image hosts never delay catalog or series requests.
     */
    private val imageExecutor = Executors.newFixedThreadPool(4)

    // Bitmap memory cache sized in kilobytes: an eighth of the maximum heap.
    private val imageCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8 / 1024).toInt(),
    ) {
        // Sizes each entry in kilobytes to match the cache limit. For example, a 360x240 bitmap in
        // RGB_565 is 172,800 bytes, so it counts as 168 toward a limit that is 32,768 when the
        // maximum heap is 256 MB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
    /**
     * Assigned on the executor thread inside loadCatalog; every method that builds a stream URL or
     * fetches series data assumes that load got past account validation.
     */
    private lateinit var api: XtreamApi
    /**
     * Keeps the scroll view of the most recent series detail page.
     */
    private var seriesDetailScroll: ScrollView? = null

    private lateinit var status: TextView
    private lateinit var subscriptionInfo: TextView
    private lateinit var categoryPanel: LinearLayout
    private lateinit var itemPanel: LinearLayout
    private lateinit var previewPanel: LinearLayout

    /**
     * Accent colour for headings, selected rows and the active navigation tab.
     */
    private val gold = Color.rgb(230, 190, 90)
    private val bg = Color.rgb(8, 10, 15)
    private val panel = Color.rgb(28, 27, 25)

    /**
     * Hero views are read only through safe calls in updateMediaHero, so while they stay null that
     * method changes no views.
     */
    private var mediaHeroPanel: LinearLayout? = null
    private var mediaHeroTitle: TextView? = null
    private var mediaHeroDescription: TextView? = null
    private var mediaHeroImage: ImageView? = null

    /**
     * Holds the single inline preview player and its view; stopPreviewPlayback releases and clears
     * both, so at most one preview decodes at a time.
     */
    private var previewPlayer: ExoPlayer? = null
    private var previewPlayerView: PlayerView? = null

    /**
     * Both lists are replaced or mutated only inside runOnUiThread blocks or UI listeners. items
     * holds the full unfiltered catalog of the current type; filtered views are built from it on
     * demand.
     */
    private var categories: MutableList<JSONObject> = mutableListOf()
    private var items: MutableList<JSONObject> = mutableListOf()
    /**
     * One of "LIVE", "MOVIES", "SERIES" or "FAVORITES". It decides the panel layout, which api
     * calls loadCatalog makes, and how playSelected builds a URL.
     */
    private var currentType = "LIVE"
    /**
     * An empty id means the "all channels" row is active in showCategories.
     */
    private var activeCategoryId = ""
    private var activeCategoryName = "Toutes les chaînes"
    /**
     * Last item clicked or focused, in the grid or the channel list.
     */
    private var selectedItem: JSONObject? = null
    /**
     * Identity of the highlighted channel, compared against the same stream_id / num / position
     * fallback that showLiveItems computes. This lets the highlight survive list rebuilds and
     * category switches.
     */
    private var selectedChannelId = ""
    private var selectedChannelNumber = 0
    /**
     * References into the current list build; showLiveItems clears them before rebuilding and sets
     * them again only for the row that matches selectedChannelId.
     */
    private var selectedChannelRow: View? = null
    private var selectedChannelMarker: TextView? = null
    private var markerAnimator: ObjectAnimator? = null
    /**
     * The filtered channel list last shown; playSelected turns it into the zapping playlist passed
     * to the full-screen player.
     */
    private var liveChannelQueue: MutableList<JSONObject> = mutableListOf()
    /**
     * Elapsed-realtime timestamp of the previous channel tap, or 0 after a double tap has fired.
     */
    private var lastChannelTap = 0L
    /**
     * Identifies which series the detail page belongs to, so late network responses for another
     * series are dropped.
     */
    private var seriesDetailItem: JSONObject? = null
    private var seriesDetailData: JSONObject? = null

    /**
     * Builds the static layout before loading, so status and panels exist when the background load
     * posts results back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the screen opens on live channels.
        currentType = intent.getStringExtra("catalog_type") ?: "LIVE"
        createInterface()
        loadCatalog()
    }

    /**
     * Converts density-independent pixels to physical pixels by truncation; at density 2.0, dp(14)
     * gives 28 and at 1.5 gives 21.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Creates the header (brand, navigation tabs, status), the subscription line, a gold separator
     * and the content row. This must run before loadCatalog, because loadCatalog's callbacks write
     * into status, subscriptionInfo and the panels.
     */
    private fun createInterface() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(bg)

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(dp(14), dp(6), dp(14), dp(6))
        header.setBackgroundColor(Color.rgb(10, 11, 16))

        val brand = LinearLayout(this)
        brand.orientation = LinearLayout.VERTICAL
        brand.gravity = Gravity.CENTER_VERTICAL
        brand.setPadding(dp(4), 0, dp(10), 0)

        val title = makeText("CLICK", 19f, gold, true)
        brand.addView(title)

        val subtitle = makeText("IPTV PRO  •  BY ALEX MARTIN", 8f, Color.LTGRAY, true)
        brand.addView(subtitle)
        val brandParams = LinearLayout.LayoutParams(dp(190), dp(54))
        header.addView(brand, brandParams)

        // Navigation tabs; an empty type returns to the home screen.
        val navigationItems = listOf(
            Pair("Accueil", ""),
            Pair("En direct", "LIVE"),
            Pair("Films", "MOVIES"),
            Pair("Séries", "SERIES"),
        )

        // Each tab either finishes this activity, for the home entry, or replaces it with a fresh
        // instance of the requested type. The back stack therefore never holds more than one
        // catalog screen from this navigation.
        val navigation = LinearLayout(this)
        navigation.orientation = LinearLayout.HORIZONTAL
        navigation.gravity = Gravity.CENTER_VERTICAL

        for ((lbl, typ) in navigationItems) {
            // The tab matching currentType gets gold fill with dark text; the others get a
            // transparent fill with a thin brown outline.
            val active = typ == currentType
            val button = makeText(lbl, 14f, if (active) bg else Color.WHITE, true)
            button.gravity = Gravity.CENTER
            button.setPadding(dp(12), dp(8), dp(12), dp(8))

            val drawable = GradientDrawable()
            drawable.cornerRadius = dp(9).toFloat()
            drawable.setColor(if (active) gold else Color.TRANSPARENT)
            if (!active) drawable.setStroke(dp(1), Color.rgb(70, 61, 43))
            button.background = drawable
            button.isFocusable = true
            button.isClickable = true
            button.setOnClickListener {
                // The home entry carries an empty type, and finishing returns to whatever screen
                // started this one.
                if (typ.isEmpty()) {
                    finish()
                    return@setOnClickListener
                }
                // Tapping the already active tab does nothing, which avoids reloading the same
                // catalog.
                if (typ != currentType) {
                    val intent = Intent(this, CatalogActivity::class.java)
                    intent.putExtra("catalog_type", typ)
                    startActivity(intent)
                    finish()
                }
            }

            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40))
            params.marginEnd = dp(7)
            navigation.addView(button, params)
        }
        // Weight 1 with width 0 lets the tabs take the width left over after the fixed 190 dp
        // brand block and the 150 dp status block.
        header.addView(navigation, LinearLayout.LayoutParams(0, dp(54), 1f))

        // Single-line and ellipsized, because error messages from loadCatalog can be long.
        status = makeText("Connexion IPTV...", 11f, Color.LTGRAY, false)
        status.gravity = Gravity.CENTER
        status.maxLines = 1
        status.ellipsize = TextUtils.TruncateAt.END
        header.addView(status, LinearLayout.LayoutParams(dp(150), dp(44)))

        root.addView(header)

        subscriptionInfo = makeText(
            "XTREAM  •  Chargement des informations d'abonnement...",
            13f,
            gold,
            false
        )
        subscriptionInfo.setPadding(dp(16), dp(10), dp(16), dp(10))
        subscriptionInfo.setBackgroundColor(Color.rgb(25, 23, 19))
        root.addView(subscriptionInfo)

        val separatorLine = View(this)
        separatorLine.setBackgroundColor(gold)
        root.addView(separatorLine, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)))

        val content = LinearLayout(this)
        content.orientation = LinearLayout.HORIZONTAL
        content.setPadding(dp(5), dp(5), dp(5), dp(5))

        // All three panels are always created, so later code can write to previewPanel without
        // null checks.
        categoryPanel = makePanel()
        itemPanel = makePanel()
        previewPanel = makePanel()

        // Live layout gives categories, channels and preview weights of 1.2, 1, and 1.8, that is
        // 30%, 25% and 45% of the width. Other types split 0.85 to 3.15 (about 21% and 79%) and
        // never attach previewPanel, so text written to it there is not displayed.
        if (currentType == "LIVE") {
            content.addView(categoryPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.2f))
            content.addView(itemPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            content.addView(previewPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.8f))
        } else {
            content.addView(categoryPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.85f))
            content.addView(itemPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3.15f))
        }

        // Height 0 with weight 1 makes the content row fill whatever vertical space the header and
        // subscription line leave.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Returns a vertical padded container with the panel colour.
     */
    private fun makePanel(): LinearLayout {
        val panelView = LinearLayout(this)
        panelView.orientation = LinearLayout.VERTICAL
        panelView.setPadding(dp(5), dp(5), dp(5), dp(5))
        panelView.setBackgroundColor(panel)
        return panelView
    }

    /**
     * Every label in the screen goes through here; gravity is vertically centred and callers
     * override it where they need horizontal centring.
     */
    private fun makeText(text: String, size: Float, color: Int, bold: Boolean): TextView {
        val txt = TextView(this)
        txt.text = text
        txt.textSize = size
        txt.setTextColor(color)
        if (bold) txt.setTypeface(null, Typeface.BOLD)
        txt.gravity = Gravity.CENTER_VERTICAL
        return txt
    }

    /**
     * Appends a full-width clickable text row to parent. A selected row is gold, bold and
     * brown-backed; rows are separated by a 1 dp bottom margin that lets the panel colour show
     * through.
     */
    private fun addRow(
        parent: LinearLayout,
        text: String,
        selected: Boolean = false,
        action: () -> Unit
    ) {
        val row = makeText(text, 13f, if (selected) gold else Color.WHITE, selected)
        row.setPadding(dp(10), dp(6), dp(8), dp(6))
        row.setBackgroundColor(if (selected) Color.rgb(65, 49, 22) else Color.rgb(35, 34, 32))
        row.isFocusable = true
        row.isClickable = true
        row.setOnClickListener { action() }

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dp(1)
        parent.addView(row, params)
    }

    /**
     * Favorites live in their own private preferences file under the single key "items".
     */
    private fun favoritesPreferences(): SharedPreferences {
        return getSharedPreferences("click_iptv_favorites", MODE_PRIVATE)
    }

    /**
     * Builds the favorite key as type plus id; series prefer series_id and fall back to stream_id.
     * A series with series_id 123 gives "SERIES:123", a live channel with stream_id 45 gives
     * "LIVE:45".
     */
    private fun favoriteId(type: String, item: JSONObject): String {
        val id = if (type == "SERIES") {
            item.optString("series_id", item.optString("stream_id"))
        } else {
            item.optString("stream_id")
        }
        return "$type:$id"
    }

    /**
     * Parses the stored JSON array into fresh JSONObject copies. A corrupt or unparsable value
     * yields the entries read before the failure, or an empty list if parsing fails at once,
     * instead of throwing.
     */
    private fun readFavorites(): MutableList<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val sharedPreferences = favoritesPreferences()
        val raw = sharedPreferences.getString("items", "[]") ?: "[]"
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                // Non-object entries are skipped; each kept entry is re-parsed from its text, so
                // callers can modify the result without touching the parsed array.
                array.optJSONObject(index)?.let { result.add(JSONObject(it.toString())) }
            }
        } catch (e: Exception) {}
        return result
    }

    /**
     * Reads the whole stored list on every call and compares keys; stored entries use their own
     * "_favorite_type" as the type part of the key.
     */
    private fun isFavorite(type: String, item: JSONObject): Boolean {
        val id = favoriteId(type, item)
        return readFavorites().any { favoriteId(it.optString("_favorite_type"), it) == id }
    }

    /**
     * Removes the first entry whose key matches, otherwise appends a tagged copy, then rewrites
     * the whole array. Because an item is only added when no key matches, each key appears at most
     * once.
     */
    private fun toggleFavorite(type: String, item: JSONObject) {
        val favorites = readFavorites()
        val id = favoriteId(type, item)
        val index = favorites.indexOfFirst { favoriteId(it.optString("_favorite_type"), it) == id }
        if (index >= 0) {
            favorites.removeAt(index)
            Toast.makeText(this, "Retiré des favoris", Toast.LENGTH_SHORT).show()
        } else {
            // The copy carries "_favorite_type" so favoriteId and renderFavorites can tell its
            // section later without knowing the screen it came from.
            val marked = JSONObject(item.toString())
            marked.put("_favorite_type", type)
            favorites.add(marked)
            Toast.makeText(this, "Ajouté aux favoris", Toast.LENGTH_SHORT).show()
        }
        val array = JSONArray()
        for (favorite in favorites) array.put(favorite)
        // apply() writes asynchronously, but the in-memory preferences update at once, so the
        // isFavorite calls that follow already see the new state.
        favoritesPreferences().edit().putString("items", array.toString()).apply()
    }

    /**
     * Heart toggle shown on channel rows and poster cards. Filled gold when the item is stored,
     * outlined grey otherwise.
     */
    private fun favoriteButton(type: String, item: JSONObject): TextView {
        val button = makeText(
            if (isFavorite(type, item)) "♥" else "♡",
            22f,
            if (isFavorite(type, item)) gold else Color.LTGRAY,
            true
        )
        button.gravity = Gravity.CENTER
        button.setPadding(dp(8), dp(4), dp(8), dp(4))
        button.isFocusable = true
        button.isClickable = true
        // After toggling, the listener re-reads storage instead of flipping locally, so the icon
        // always reflects what was actually saved.
        button.setOnClickListener {
            toggleFavorite(type, item)
            button.text = if (isFavorite(type, item)) "♥" else "♡"
            button.setTextColor(if (isFavorite(type, item)) gold else Color.LTGRAY)
        }
        return button
    }

    /**
     * Rebuilds the category and item panels as a favorites list and stops any preview. The empty
     * case returns early with only a message.
     */
    private fun renderFavorites() {
        stopPreviewPlayback()
        categoryPanel.removeAllViews()
        categoryPanel.addView(makeText("FAVORIS", 16f, gold, true))

        itemPanel.removeAllViews()
        itemPanel.addView(makeText("MES FAVORIS", 16f, gold, true))

        val favorites = readFavorites()
        if (favorites.isEmpty()) {
            itemPanel.addView(makeText("Aucun favori pour le moment.", 14f, Color.WHITE, false))
            previewPanel.removeAllViews()
            return
        }

        val scroll = ScrollView(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        for (favorite in favorites) {
            // Entries without a type tag are treated as live channels.
            val sectionType = favorite.optString("_favorite_type", "LIVE")
            val name = favorite.optString("name", favorite.optString("title", "Sans titre"))

            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(8), dp(8), dp(8), dp(8))
            row.setBackgroundColor(Color.rgb(35, 34, 32))

            val label = makeText("$name  •  $sectionType", 13f, Color.WHITE, true)
            row.addView(label, LinearLayout.LayoutParams(0, dp(44), 1f))

            val play = makeText("OUVRIR", 12f, gold, true)
            play.setPadding(dp(8), dp(8), dp(8), dp(8))
            // Sets currentType before dispatching, because playSelected and openSeriesDetails
            // choose URL format and behaviour from it. items is narrowed to the same section so
            // the series back button returns to that subset.
            play.setOnClickListener {
                currentType = sectionType
                items = favorites.filter { it.optString("_favorite_type") == sectionType }.toMutableList()
                if (sectionType == "SERIES") {
                    openSeriesDetails(favorite)
                } else {
                    playSelected(favorite)
                }
            }
            row.addView(play)

            val remove = makeText("♥", 20f, gold, true)
            remove.setPadding(dp(8), dp(8), dp(8), dp(8))
            // Removing re-renders the whole list, which also re-reads storage so the row
            // disappears.
            remove.setOnClickListener {
                toggleFavorite(sectionType, favorite)
                renderFavorites()
            }
            row.addView(remove)

            val rowParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rowParams.bottomMargin = dp(3)
            layout.addView(row, rowParams)
        }

        scroll.addView(layout)
        itemPanel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        previewPanel.removeAllViews()
        previewPanel.addView(makeText("Sélectionnez un favori", 16f, gold, true))
    }

    /**
     * Formats the account's user_info into one line: user, status, expiry date, whole days
     * remaining and connection usage.
     */
    private fun updateSubscriptionInfo(userInfo: JSONObject) {
        val username = userInfo.optString("username", "N/A")
        val accountStatus = userInfo.optString("status", "Unknown")
        // exp_date arrives as Unix seconds in text form; missing, empty or non-numeric values
        // become 0, which selects the "Unlimited / Unknown" branch.
        val expirationTimestamp = userInfo.optString("exp_date", "").toLongOrNull() ?: 0L
        val expirationDate: String
        val remainingDays: String
        if (expirationTimestamp > 0L) {
            val expirationMillis = expirationTimestamp * 1000L
            expirationDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(Date(expirationMillis))
            val remainingMillis = expirationMillis - System.currentTimeMillis()
            // Integer division truncates partial days. An expiry 3 days and 5 hours away shows "3
            // days", and an expiry already past gives a negative value that is clamped to "0
            // days".
            remainingDays = (remainingMillis / 86_400_000L).coerceAtLeast(0L).toString() + " days"
        } else {
            expirationDate = "Unlimited / Unknown"
            remainingDays = "N/A"
        }

        val activeConnections = userInfo.optString("active_cons", "0")
        val maximumConnections = userInfo.optString("max_connections", "N/A")

        subscriptionInfo.text =
            "USER: $username" +
                "   •   STATUS: $accountStatus" +
                "   •   EXPIRES: $expirationDate" +
                "   •   REMAINING: $remainingDays" +
                "   •   CONNECTIONS: $activeConnections/$maximumConnections"
    }

    /**
     * Does all network work on the catalog executor and reports results through runOnUiThread. Any
     * failure, whether no stored account, a wrong account type, missing user_info or a network or
     * parse error, ends in the status line as "Erreur : …".
     */
    private fun loadCatalog() {
        executor.execute {
            try {
                // The stored default account; null means nothing was saved.
                val account = SecurePlaylistStore(applicationContext).default
                    ?: throw Exception("Aucune liste IPTV enregistrée")
                if (account.type != "XTREAM") throw Exception("Cette liste n'est pas Xtream")

                api = XtreamApi(
                    XtreamAccount(
                        account.host,
                        account.username,
                        account.password
                    )
                )

                // Account info is fetched before the catalog, so the subscription line fills in
                // even if the category or stream requests fail afterwards.
                val userInfo = api.getAccountInfo().optJSONObject("user_info")
                    ?: throw Exception("Informations Xtream indisponibles")

                runOnUiThread { updateSubscriptionInfo(userInfo) }

                // The favorites view needs only local storage, so it returns before any category
                // or stream request.
                if (currentType == "FAVORITES") {
                    runOnUiThread {
                        categories.clear()
                        items = readFavorites()
                        status.text = "${items.size} favoris"
                        renderFavorites()
                    }
                    return@execute
                }

                // Categories and streams are fetched one after the other on the same thread. The
                // else branch rejects unknown type strings from the intent.
                val cats = when (currentType) {
                    "LIVE" -> api.getLiveCategories()
                    "MOVIES" -> api.getMovieCategories()
                    "SERIES" -> api.getSeriesCategories()
                    else -> throw Exception("Type inconnu")
                }
                val streams = when (currentType) {
                    "LIVE" -> api.getLiveStreams()
                    "MOVIES" -> api.getMovies()
                    "SERIES" -> api.getSeries()
                    else -> throw Exception("Type inconnu")
                }

                // The JSON arrays are copied into lists off the main thread; getJSONObject throws
                // for a non-object element, which aborts the whole load into the error status.
                val loadedCategories = mutableListOf<JSONObject>()
                for (index in 0 until cats.length()) {
                    loadedCategories.add(cats.getJSONObject(index))
                }

                val loadedItems = mutableListOf<JSONObject>()
                for (index in 0 until streams.length()) {
                    loadedItems.add(streams.getJSONObject(index))
                }

                // Lists are swapped on the UI thread, so listeners never see a half-built catalog.
                runOnUiThread {
                    categories = loadedCategories
                    items = loadedItems
                    status.text = "${items.size} contenus"

                    // selectCategory runs before showCategories because it sets activeCategoryId,
                    // which showCategories reads to highlight the first group. With no categories,
                    // every item is shown unfiltered.
                    if (categories.isNotEmpty()) {
                        selectCategory(categories[0].optString("category_id"))
                    } else {
                        showItems(items)
                    }
                    showCategories()
                }
            } catch (error: Exception) {
                // Only the message is shown; panels keep whatever they displayed before.
                runOnUiThread { status.text = "Erreur : ${error.message}" }
            }
        }
    }

    /**
     * Rebuilds the category column from scratch on every selection, so highlight state always
     * comes from activeCategoryId.
     */
    private fun showCategories() {
        categoryPanel.removeAllViews()
        categoryPanel.addView(makeText("BAQUETS / GROUPES", 14f, gold, true))

        val scroll = ScrollView(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        // First row lists every item regardless of group.
        val allSelected = activeCategoryId.isEmpty()
        // Count shown here is the size of the whole catalog, not of any group.
        val allChannels = makeText("Toutes les chaînes   ${items.size}", 15f, if (allSelected) gold else Color.WHITE, true)
        allChannels.setPadding(dp(12), dp(14), dp(8), dp(14))
        allChannels.setBackgroundColor(if (allSelected) Color.rgb(65, 49, 22) else Color.TRANSPARENT)
        allChannels.setOnClickListener {
            activeCategoryId = ""
            activeCategoryName = "Toutes les chaînes"
            showCategories()
            showItems(items)
        }
        layout.addView(allChannels)

        // Each row's count scans all items, so rendering costs categories × items comparisons. For
        // example, 300 groups and 20,000 channels give six million checks per rebuild.
        for (category in categories) {
            val id = category.optString("category_id")
            val name = category.optString("category_name", "Sans nom")
            // Items are matched to groups by comparing category_id as text.
            val count = items.count { it.optString("category_id") == id }
            addRow(layout, "$name   ($count)", activeCategoryId == id) {
                activeCategoryId = id
                activeCategoryName = name
                showCategories()
                selectCategory(id)
            }
        }
        scroll.addView(layout)
        categoryPanel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Filters the full catalog by exact category_id. An id with no items shows an empty list. A
     * missing category name falls back to "Groupe".
     */
    private fun selectCategory(categoryId: String) {
        activeCategoryId = categoryId
        activeCategoryName = categories.firstOrNull { it.optString("category_id") == categoryId }?.optString("category_name", "Groupe") ?: "Groupe"
        showItems(items.filter { it.optString("category_id") == categoryId })
    }

    /**
     * Any running preview is released before the item panel is rebuilt, whichever layout follows.
     */
    private fun showItems(filteredItems: List<JSONObject>) {
        stopPreviewPlayback()

        if (currentType == "LIVE") {
            showLiveItems(filteredItems)
        } else {
            showMediaItems(filteredItems)
        }
    }

    /**
     * Rebuilds the channel list and the summary preview panel for the given channels, restoring
     * the highlight and pulsing marker on the row whose id matches selectedChannelId.
     */
    private fun showLiveItems(filteredItems: List<JSONObject>) {
        liveChannelQueue = filteredItems.toMutableList()
        // The animator is stopped while the old marker reference is still set, so that marker's
        // alpha is reset before the reference is cleared.
        stopChannelMarkerAnimation()
        selectedChannelRow = null
        selectedChannelMarker = null

        // Every call rebuilds all rows; a single tap calls this again just to move the highlight.
        itemPanel.removeAllViews()

        // Compact channel-list header.
        val listHeader = LinearLayout(this)
        listHeader.orientation = LinearLayout.VERTICAL
        listHeader.setPadding(dp(8), dp(6), dp(8), dp(8))
        listHeader.setBackgroundColor(Color.rgb(25, 23, 19))
        listHeader.addView(makeText("GROUPE : $activeCategoryName", 13f, gold, true))
        listHeader.addView(makeText("${filteredItems.size} chaînes disponibles", 12f, Color.LTGRAY, false))
        itemPanel.addView(listHeader)

        // Scrollable channel list.
        val scrollView = ScrollView(this)
        val channelListContainer = LinearLayout(this)
        channelListContainer.orientation = LinearLayout.VERTICAL

        // Channel numbers are positions in the filtered list starting at 1, so the same channel
        // can have a different number in another group.
        for ((index, channel) in filteredItems.withIndex()) {
            val channelNumber = index + 1
            val name = channel.optString("name", channel.optString("title", "Sans titre"))
            // Identity falls back from stream_id to num to the list position; a channel with
            // neither id in position 7 is identified as "7".
            val streamId = channel.optString("stream_id", channel.optString("num", channelNumber.toString()))
            val isSelected = streamId == selectedChannelId

            val channelRow = LinearLayout(this)
            channelRow.orientation = LinearLayout.HORIZONTAL
            channelRow.gravity = Gravity.CENTER_VERTICAL
            channelRow.setPadding(dp(8), dp(4), dp(6), dp(4))
            channelRow.setBackgroundColor(if (isSelected) Color.rgb(65, 49, 22) else Color.rgb(35, 34, 32))
            channelRow.isFocusable = true
            channelRow.isClickable = true

            val markerText = makeText(
                if (isSelected) "▶" else "",
                12f,
                gold,
                true
            )
            markerText.gravity = Gravity.CENTER
            channelRow.addView(markerText, LinearLayout.LayoutParams(dp(20), dp(30)))

            val numberText = makeText(
                channelNumber.toString(),
                12f,
                if (isSelected) gold else Color.WHITE,
                isSelected
            )
            numberText.gravity = Gravity.CENTER
            channelRow.addView(numberText, LinearLayout.LayoutParams(dp(28), dp(30)))

            val logo = ImageView(this)
            logo.scaleType = ImageView.ScaleType.FIT_CENTER
            logo.visibility = View.VISIBLE
            logo.setBackgroundColor(Color.TRANSPARENT)

            val logoParams = LinearLayout.LayoutParams(
                dp(24),
                dp(24)
            )
            logoParams.marginStart = dp(10)
            logoParams.marginEnd = dp(12)
            channelRow.addView(logo, logoParams)

            val nameText = makeText(name, 12f, Color.WHITE, false)
            nameText.isSingleLine = true
            nameText.maxLines = 1
            nameText.ellipsize = TextUtils.TruncateAt.END
            channelRow.addView(nameText, LinearLayout.LayoutParams(0, dp(30), 1f))

            channelRow.addView(
                favoriteButton("LIVE", channel),
                LinearLayout.LayoutParams(dp(42), dp(38))
            )

            // Logos load only when imageUrl finds an http or https address; otherwise the 24 dp
            // slot stays empty.
            val iconUrl = imageUrl(channel)
            if (iconUrl.isNotBlank()) {
                loadImageInto(logo, iconUrl)
            }

            // Only the matching row keeps references, so at most one marker animates at a time.
            if (isSelected) {
                selectedChannelNumber = channelNumber
                selectedChannelMarker = markerText
                selectedChannelRow = channelRow
                startChannelMarkerAnimation(markerText)
            }

            // The first tap on a row selects it and starts a preview; a second tap on the same row
            // within 500 ms opens full-screen playback.
            channelRow.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                val wasSelected = selectedChannelId == streamId
                // Requires the row to be selected already. A tap at 10,000 ms followed by one at
                // 10,350 ms on the same row gives 350 < 500, a double tap; a first tap on another
                // row never counts.
                val isDoubleTap = wasSelected && lastChannelTap > 0L && now - lastChannelTap < 500L

                selectedItem = channel
                selectedChannelId = streamId
                selectedChannelNumber = channelNumber

                // Resetting lastChannelTap to 0 stops a third quick tap from counting as another
                // double tap.
                if (isDoubleTap) {
                    lastChannelTap = 0L
                    playSelected(channel)
                } else {
                    lastChannelTap = now
                    // The list is rebuilt before the preview because showLiveItems replaces
                    // previewPanel with summary text; in the reverse order the new player would be
                    // removed at once.
                    showLiveItems(filteredItems)
                    showPreview(channel)
                }
            }

            val rowParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rowParams.bottomMargin = dp(2)
            channelListContainer.addView(channelRow, rowParams)
        }

        scrollView.addView(channelListContainer)
        itemPanel.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        previewPanel.removeAllViews()
        previewPanel.addView(makeText("APERÇU EN DIRECT", 16f, gold, true))
        previewPanel.addView(makeText("Groupe : $activeCategoryName", 13f, Color.WHITE, false))
        previewPanel.addView(makeText("${filteredItems.size} chaînes • sélectionnez une chaîne", 12f, Color.LTGRAY, false))

        // The position line appears only when some channel has been selected in this screen's
        // lifetime.
        if (selectedChannelId.isNotBlank()) {
            previewPanel.addView(makeText("Position : chaîne $selectedChannelNumber / ${filteredItems.size}", 13f, gold, true))
        }
    }

    /**
     * Cancels any previous pulse so only one animator exists, then starts a new one.
     */
    private fun startChannelMarkerAnimation(marker: TextView) {
        markerAnimator?.cancel()
        marker.alpha = 1f

        // Fades alpha between 0.25 and 1 over 700 ms and reverses forever, so one full pulse takes
        // 1.4 seconds until cancelled.
        markerAnimator = ObjectAnimator.ofFloat(marker, View.ALPHA, 0.25f, 1f).apply {
            duration = 700L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    /**
     * Cancels the pulse and restores full opacity on the marker still referenced.
     */
    private fun stopChannelMarkerAnimation() {
        markerAnimator?.cancel()
        markerAnimator = null
        selectedChannelMarker?.alpha = 1f
    }

    /**
     * Lays out movies or series as a scrolling grid of five equal-width poster cards, each with
     * title and favorite button, and resets the preview panel to a prompt.
     */
    private fun showMediaItems(filteredItems: List<JSONObject>) {
        itemPanel.removeAllViews()
        itemPanel.orientation = LinearLayout.VERTICAL

        val title = if (currentType == "MOVIES") "FILMS (${filteredItems.size})" else "SÉRIES (${filteredItems.size})"
        itemPanel.addView(makeText(title, 16f, gold, true))

        // The item panel holds only the poster grid; opening details removes all posters.
        val scrollView = ScrollView(this)
        scrollView.isFillViewport = true
        scrollView.isVerticalScrollBarEnabled = true
        val gridContainer = LinearLayout(this)
        gridContainer.orientation = LinearLayout.VERTICAL
        gridContainer.setPadding(dp(4), dp(8), dp(4), dp(8))

        // Five equal columns per row.
        var i = 0
        // A new row is started whenever the index is a multiple of 5. Cards are always added to
        // the last row created, so 12 items give rows of 5, 5 and 2.
        while (i < filteredItems.size) {
            if (i % 5 == 0) {
                val rowLayout = LinearLayout(this)
                rowLayout.orientation = LinearLayout.HORIZONTAL
                rowLayout.gravity = Gravity.TOP
                val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                rowParams.bottomMargin = dp(10)
                gridContainer.addView(rowLayout, rowParams)
            }
            // The cast is safe because gridContainer only ever receives row LinearLayouts before
            // the fillers step.
            val currentRow = gridContainer.getChildAt(gridContainer.childCount - 1) as LinearLayout
            val item = filteredItems[i]
            val title = item.optString("name", item.optString("title", "Sans titre"))

            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.gravity = Gravity.CENTER
            card.setPadding(dp(5), dp(5), dp(5), dp(5))
            card.setBackgroundColor(Color.rgb(35, 34, 32))
            card.isFocusable = true
            card.isClickable = true
            card.contentDescription = title

            val poster = ImageView(this)
            poster.scaleType = ImageView.ScaleType.FIT_CENTER
            poster.setBackgroundColor(Color.rgb(18, 20, 26))
            poster.isFocusable = false
            card.addView(poster, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(155)))

            val label = makeText(title, 11f, Color.WHITE, true)
            label.gravity = Gravity.CENTER
            label.maxLines = 2
            label.ellipsize = TextUtils.TruncateAt.END
            card.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)))

            card.addView(
                favoriteButton(currentType, item),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34))
            )

            val imageUrl = imageUrl(item)
            if (imageUrl.isNotBlank()) loadImageInto(poster, imageUrl)

            // Focus from a remote or keyboard marks the card selected and draws a gold outline as
            // a foreground; losing focus restores the plain background.
            card.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    selectedItem = item
                    view.setBackgroundColor(Color.rgb(75, 56, 24))
                    view.foreground = GradientDrawable().apply {
                        setColor(Color.TRANSPARENT)
                        setStroke(dp(2), gold)
                        cornerRadius = dp(4).toFloat()
                    }
                } else {
                    view.setBackgroundColor(Color.rgb(35, 34, 32))
                    view.foreground = null
                }
            }
            // Series open the detail page; movies go straight to playback.
            card.setOnClickListener {
                selectedItem = item
                if (currentType == "SERIES") openSeriesDetails(item) else playSelected(item)
            }

            // Width 0 with weight 1 gives each card one fifth of the row, less its 4 dp side
            // margins.
            val cardParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            cardParams.marginStart = dp(4)
            cardParams.marginEnd = dp(4)
            currentRow.addView(card, cardParams)
            i++
        }
        // Fill the missing slots of an incomplete last row with invisible
        // weighted columns so every card keeps the same width.
        val lastRow = gridContainer.getChildAt(gridContainer.childCount - 1) as? LinearLayout
        // With no items, getChildAt(-1) returns null and the safe cast skips padding. For 12 items
        // the last row has 2 cards, so 3 fillers are added; a full row gets none.
        if (lastRow != null) {
            repeat(5 - lastRow.childCount) {
                val filler = View(this)
                lastRow.addView(
                    filler,
                    LinearLayout.LayoutParams(0, dp(1), 1f)
                )
            }
        }
        scrollView.addView(gridContainer)
        itemPanel.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        previewPanel.removeAllViews()
        previewPanel.addView(
            makeText(
                if (currentType == "MOVIES") "Choisissez un film" else "Choisissez une série",
                18f,
                gold,
                true
            )
        )
    }

    /**
     * Replaces the grid with a header and a loading message, then fetches the series info on the
     * catalog executor. The result is rendered only if this series is still the one being shown.
     */
    private fun openSeriesDetails(item: JSONObject) {
        // Same id rule as favoriteId: series_id first, then stream_id.
        val seriesId = item.optString("series_id", item.optString("stream_id"))
        if (seriesId.isBlank()) {
            Toast.makeText(this, "ID de la série introuvable", Toast.LENGTH_SHORT).show()
            return
        }

        selectedItem = item
        seriesDetailItem = item
        // Cleared so any earlier series data cannot be reused while the new request runs.
        seriesDetailData = null

        // Free the poster grid and player immediately.
        stopPreviewPlayback()
        itemPanel.removeAllViews()

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL

        val back = makeText("‹  RETOUR", 15f, gold, true)
        back.setPadding(dp(12), dp(10), dp(18), dp(10))
        back.isFocusable = true
        back.isClickable = true
        back.setOnClickListener { showItems(items) }
        header.addView(back)

        val seriesTitle = item.optString("name", item.optString("title", "Série"))
        header.addView(makeText(seriesTitle, 17f, Color.WHITE, true), LinearLayout.LayoutParams(0, dp(44), 1f))
        itemPanel.addView(header)

        val loading = makeText("Chargement des saisons et épisodes...", 15f, Color.WHITE, false)
        loading.setPadding(dp(12), dp(18), dp(12), dp(18))
        itemPanel.addView(loading)

        // The request waits behind any other task on the single catalog executor, such as a
        // catalog load still running.
        executor.execute {
            try {
                val info = api.getSeriesInfo(seriesId)
                runOnUiThread {
                    // The identity check compares object references; opening another series
                    // replaces seriesDetailItem, so this response is dropped and cannot overwrite
                    // the newer page.
                    if (isFinishing || isDestroyed || seriesDetailItem !== item) return@runOnUiThread
                    seriesDetailData = info
                    renderSeriesDetails(item, info)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // Errors are written into the loading label captured when the request started,
                    // only while that page is still current.
                    if (isFinishing || isDestroyed || seriesDetailItem !== item) return@runOnUiThread
                    loading.text = "Impossible de charger la série : ${error.message ?: "Erreur réseau"}"
                }
            }
        }
    }

    /**
     * Shows title, poster, metadata, plot and one row per season. Season numbers come from the
     * "seasons" array, or from the keys of the "episodes" object when that array yields none.
     */
    private fun renderSeriesDetails(item: JSONObject, data: JSONObject) {
        itemPanel.removeAllViews()

        val top = LinearLayout(this)
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        val back = makeText("‹  RETOUR AUX SÉRIES", 14f, gold, true)
        back.setPadding(dp(10), dp(8), dp(16), dp(8))
        back.isFocusable = true
        back.isClickable = true
        back.setOnClickListener {
            seriesDetailItem = null
            seriesDetailData = null
            showItems(items)
        }
        top.addView(back)
        itemPanel.addView(top)

        // Height 0 with weight 1 lets the details fill the panel below the back row while
        // scrolling independently.
        val detailsScroll = ScrollView(this)
        detailsScroll.isFillViewport = true
        seriesDetailScroll = detailsScroll
        val details = LinearLayout(this)
        details.orientation = LinearLayout.VERTICAL
        details.setPadding(dp(12), dp(8), dp(12), dp(16))

        val info = data.optJSONObject("info") ?: JSONObject()
        val title = info.optString("name", item.optString("name", item.optString("title", "Série")))
        details.addView(makeText(title, 21f, gold, true))

        // Takes the first candidate that is an http or https address. Detail covers are tried
        // before the list item's own images, and large before normal in the detail data.
        val poster = listOf(
            info.optString("cover_big", ""),
            info.optString("cover", ""),
            item.optString("cover", ""),
            item.optString("cover_big", ""),
            item.optString("stream_icon", ""),
        ).firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }.orEmpty()

        if (poster.isNotBlank()) {
            val posterView = ImageView(this)
            posterView.scaleType = ImageView.ScaleType.FIT_CENTER
            posterView.setBackgroundColor(Color.rgb(18, 20, 26))
            details.addView(posterView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)).apply {
                topMargin = dp(8)
                bottomMargin = dp(8)
            })
            loadImageInto(posterView, poster)
        }

        // Blank parts, literal "null" text and a zero rating are dropped; release date falls back
        // to year. For year "2019", genre "Drame" and rating "7.5" the line reads "2019   •
        // Drame   •   ★ 7.5".
        val metaParts = listOf(
            info.optString("releaseDate", info.optString("year", "")),
            info.optString("genre", ""),
            info.optString("rating", "").takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" }.orEmpty(),
        ).filter { it.isNotBlank() && it != "null" }
        if (metaParts.isNotEmpty()) {
            details.addView(makeText(metaParts.joinToString("   •   "), 13f, gold, false))
        }

        // Plot falls back from the detail plot to the detail description to the list item's plot.
        val plot = info.optString("plot", info.optString("description", item.optString("plot", "")))
        if (plot.isNotBlank() && plot != "null") {
            details.addView(makeText(plot, 13f, Color.LTGRAY, false).apply {
                setPadding(0, dp(8), 0, dp(12))
            })
        }

        details.addView(makeText("SAISONS", 17f, gold, true).apply {
            setPadding(0, dp(8), 0, dp(8))
        })

        // Seasons without a season_number or season value are skipped.
        val seasons = data.optJSONArray("seasons")
        val episodesBySeason = data.optJSONObject("episodes") ?: JSONObject()
        val seasonNumbers = mutableListOf<String>()
        if (seasons != null) {
            for (index in 0 until seasons.length()) {
                val season = seasons.optJSONObject(index) ?: continue
                val number = season.optString("season_number", season.optString("season", ""))
                if (number.isNotBlank()) seasonNumbers.add(number)
            }
        }
        // Episode keys are sorted numerically so "10", "2", "1" become 1, 2, 10; non-numeric keys
        // sort to the end because they map to Int.MAX_VALUE.
        if (seasonNumbers.isEmpty()) {
            val keys = episodesBySeason.keys()
            while (keys.hasNext()) seasonNumbers.add(keys.next())
            seasonNumbers.sortBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        }

        if (seasonNumbers.isEmpty()) {
            details.addView(makeText("Aucune saison disponible.", 14f, Color.WHITE, false))
        } else {
            // Duplicate season numbers produce one row each. The matching season object is found
            // by a fresh scan of the array for every row.
            for (seasonNumber in seasonNumbers.distinct()) {
                val seasonData = seasons?.let { array ->
                    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                        .firstOrNull { it.optString("season_number", it.optString("season", "")) == seasonNumber }
                }
                val seasonName = seasonData?.optString("name").orEmpty().ifBlank { "Saison $seasonNumber" }
                // The count is the length of the episodes array stored under the season key, and 0
                // when that key is absent.
                val episodeCount = episodesBySeason.optJSONArray(seasonNumber)?.length() ?: 0
                addRow(details, "$seasonName   ($episodeCount épisodes)") {
                    renderSeriesEpisodes(item, data, seasonNumber, seasonName)
                }
            }
        }

        detailsScroll.addView(details)
        itemPanel.addView(detailsScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        previewPanel.removeAllViews()
        previewPanel.addView(makeText("Choisissez une saison puis un épisode", 16f, gold, true))
    }

    /**
     * Lists the episodes of one season, taken from the already loaded series data through api,
     * with a back row that re-renders the season page from the same data without refetching.
     */
    private fun renderSeriesEpisodes(item: JSONObject, data: JSONObject, seasonNumber: String, seasonName: String) {
        val episodes = api.getSeriesEpisodes(data, seasonNumber)
        itemPanel.removeAllViews()

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val back = makeText("‹  SAISONS", 14f, gold, true)
        back.setPadding(dp(10), dp(8), dp(16), dp(8))
        back.isFocusable = true
        back.isClickable = true
        back.setOnClickListener { renderSeriesDetails(item, data) }
        header.addView(back)
        header.addView(makeText(seasonName, 17f, Color.WHITE, true))
        itemPanel.addView(header)

        val scroll = ScrollView(this)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(dp(8), dp(8), dp(8), dp(8))

        if (episodes.length() == 0) {
            list.addView(makeText("Aucun épisode disponible.", 14f, Color.WHITE, false))
        } else {
            for (index in 0 until episodes.length()) {
                val episode = episodes.optJSONObject(index) ?: continue
                val number = index + 1
                // Falls back from title to name to "Épisode n", where n is the position starting
                // at 1.
                val title = episode.optString("title", episode.optString("name", "Épisode $number"))
                // Prefers the provider's episode_num over the list position, so gaps or
                // out-of-order episodes keep their real numbers.
                val row = "Épisode ${episode.optString("episode_num", number.toString())}  •  $title"
                addRow(list, row) { playSeriesEpisode(episode, item) }
            }
        }

        scroll.addView(list)
        itemPanel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        previewPanel.removeAllViews()
        previewPanel.addView(makeText("$seasonName • ${episodes.length()} épisodes", 16f, gold, true))
    }

    /**
     * Builds the episode stream URL and opens the full-screen player; a missing id or a failure
     * while building the URL shows a toast and stops.
     */
    private fun playSeriesEpisode(episode: JSONObject, series: JSONObject) {
        val episodeId = episode.optString("id", episode.optString("episode_id"))
        if (episodeId.isBlank()) {
            Toast.makeText(this, "ID de l'épisode introuvable", Toast.LENGTH_SHORT).show()
            return
        }

        // Missing container_extension defaults to mp4.
        val extension = episode.optString("container_extension", "mp4")
        val streamUrl = try {
            api.seriesEpisodeUrl(episodeId, extension)
        } catch (e: Exception) {
            Toast.makeText(this, "Flux invalide : ${e.message}", Toast.LENGTH_LONG).show()
            return
        }

        val intent = Intent(this, IptvPlayerActivity::class.java)
        intent.putExtra("stream_url", streamUrl)
        intent.putExtra(
            "channel_name",
            episode.optString("title", episode.optString("name", series.optString("name", "CLICK IPTV PRO"))),
        )
        // The player receives the series artwork, not an episode image.
        intent.putExtra("stream_icon", imageUrl(series))
        startActivity(intent)
    }

    /**
     * Fills the hero title, a "year • ★ rating" line above the first non-blank description field,
     * and the large artwork.
     */
    private fun updateMediaHero(item: JSONObject) {
        val title = item.optString("name", item.optString("title", "Sans titre"))
        mediaHeroTitle?.text = title

        val year = item.optString("year", "").takeIf { it.isNotBlank() }
        val rating = item.optString("rating", "").takeIf { it.isNotBlank() && it != "0" }
        // Checks the text keys in order and skips blank values and literal "null"; if none
        // qualifies, a fixed message is used.
        val description = listOf("plot", "description", "overview", "movie_propeties")
            .asSequence()
            .map { item.optString(it, "").trim() }
            .firstOrNull { it.isNotBlank() && it != "null" }
            ?: "Aucune description fournie par le fournisseur IPTV."

        // Absent year and rating leave meta empty, and then only the description is shown.
        val meta = listOfNotNull(year, rating?.let { "★ $it" }).joinToString("   •   ")
        mediaHeroDescription?.text = if (meta.isNotBlank()) "$meta\n\n$description" else description

        val image = heroImageUrl(item)
        // Clear the previous image before starting a new request.
        mediaHeroImage?.setImageDrawable(null)
        if (image.isNotBlank()) mediaHeroImage?.let { loadImageInto(it, image) }
    }

    /**
     * Returns the first trimmed http or https value among the item's image keys, preferring cover
     * over cover_big, for cards and logos. Returns an empty string when none qualifies.
     */
    private fun imageUrl(item: JSONObject): String {
        for (key in listOf("cover", "movie_image", "cover_big", "stream_icon", "icon")) {
            val url = item.optString(key, "").trim()
            if (url.startsWith("https://", true) || url.startsWith("http://", true)) return url
        }
        return ""
    }

    /**
     * Same rule as imageUrl but prefers cover_big first, for large artwork.
     */
    private fun heroImageUrl(item: JSONObject): String {
        for (key in listOf("cover_big", "movie_image", "cover", "stream_icon", "icon")) {
            val url = item.optString(key, "").trim()
            if (url.startsWith("https://", true) || url.startsWith("http://", true)) return url
        }
        return ""
    }

    /**
     * Shows a cached bitmap at once, or downloads and decodes a downscaled copy on the image pool,
     * caches it, and sets it only if the view still expects this URL.
     */
    private fun loadImageInto(target: ImageView, url: String) {
        // The tag lets a late download detect that the view now expects another image.
        target.tag = url

        imageCache.get(url)?.let {
            target.setImageBitmap(it)
            return
        }

        // Every failure, whether a bad URL, timeout, decoding error or non-image body, becomes a
        // null bitmap and leaves the view untouched.
        imageExecutor.execute {
            val bitmap = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.instanceFollowRedirects = true
                    // Browser-like request headers for image hosts.
                    connection.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                    )
                    connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")

                    // Non-2xx responses return from the whole task, so nothing is cached and a
                    // later call will try again.
                    if (connection.responseCode !in 200..299) return@execute
                    val input = BufferedInputStream(connection.inputStream)
                    input.use { stream ->
                        stream.mark(1024 * 1024)
                        // The first pass reads only dimensions, and reset() rewinds to the mark so
                        // the second pass decodes from the start of the same stream. The mark
                        // allows 1 MB of read-ahead for the first pass.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeStream(stream, null, bounds)
                        stream.reset()

                        // Views not yet measured report 0, so sizing falls back to 360 by 240 dp.
                        val targetWidth = target.width.takeIf { it > 0 } ?: dp(360)
                        val targetHeight = target.height.takeIf { it > 0 } ?: dp(240)
                        var sample = 1
                        // Doubles the sample size while the next halving still leaves both sides
                        // at least 1.25 times the target. With a 2000x1500 image and a 360x240
                        // target, sample goes 1, 2, 4 and stops at 4, because 2000/8 = 250 < 450,
                        // so the bitmap decodes at 500x375.
                        while (
                            bounds.outWidth / (sample * 2) >= targetWidth * 1.25f &&
                            bounds.outHeight / (sample * 2) >= targetHeight * 1.25f
                        ) sample *= 2

                        val options = BitmapFactory.Options().apply {
                            inSampleSize = sample
                            // RGB_565 stores 2 bytes per pixel instead of 4 and drops
                            // transparency.
                            inPreferredConfig = Bitmap.Config.RGB_565
                        }
                        BitmapFactory.decodeStream(stream, null, options)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            }

            // The bitmap is cached even if the view moved on, so a later request for the same URL
            // is served from memory.
            if (bitmap != null && !isFinishing) {
                imageCache.put(url, bitmap)
                runOnUiThread {
                    // Compares the view's tag with this URL; if another loadImageInto call
                    // retagged the view meanwhile, this older result is not applied.
                    if (!isFinishing && target.tag == url) {
                        target.setImageBitmap(bitmap)
                        target.requestLayout()
                        target.invalidate()
                    }
                }
            }
        }
    }

    /**
     * Detaches the view before releasing the player, then clears both fields, so repeated calls
     * are harmless.
     */
    private fun stopPreviewPlayback() {
        previewPlayerView?.player = null
        previewPlayer?.release()
        previewPlayer = null
        previewPlayerView = null
    }

    /**
     * Replaces the preview panel with a title and, for live items with a stream_id, a
     * controller-less inline player of the live stream.
     */
    private fun showPreview(item: JSONObject) {
        stopPreviewPlayback()
        previewPanel.removeAllViews()
        val title = item.optString("name", item.optString("title", "Sans titre"))
        previewPanel.addView(makeText("APERÇU EN DIRECT", 14f, gold, true))
        previewPanel.addView(makeText(title, 16f, Color.WHITE, true))

        if (currentType != "LIVE") {
            previewPanel.addView(makeText("Sélectionnez un contenu", 13f, Color.LTGRAY, false))
            return
        }

        val id = item.optString("stream_id")
        if (id.isBlank()) {
            previewPanel.addView(makeText("Flux indisponible", 13f, Color.LTGRAY, false))
            return
        }

        val playerView = PlayerView(this)
        playerView.useController = false
        // The player view cannot take focus, so remote navigation stays on the channel list.
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
        playerView.setBackgroundColor(Color.BLACK)
        previewPanel.addView(playerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)))
        previewPanel.addView(makeText("Double-cliquez sur la chaîne pour le plein écran", 12f, Color.LTGRAY, false))

        // Errors from URL building, player creation or setup are logged and replaced by an error
        // label.
        try {
            val streamUrl = api.liveStreamUrl(id)
            val exoPlayer = ExoPlayer.Builder(this).build()
            // The fields are set before the media is prepared, so the error path's
            // stopPreviewPlayback can release a player that failed midway.
            previewPlayer = exoPlayer
            previewPlayerView = playerView
            playerView.player = exoPlayer

            // Chooses the format from the path without its query. For "…/live/a/b/42.m3u8?token=x"
            // the path ends in .m3u8 and HLS is used; any other ending is treated as MPEG-TS.
            val pathWithoutQuery = streamUrl.substringBefore("?")
            val mimeType = if (pathWithoutQuery.endsWith(".m3u8", true)) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_MP2T
            val mediaItem = MediaItem.Builder()
                .setUri(streamUrl)
                .setMimeType(mimeType)
                .build()
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.playWhenReady = true
            exoPlayer.prepare()
        } catch (error: Exception) {
            Log.e("CLICK_IPTV_PREVIEW", "Preview error", error)
            stopPreviewPlayback()
            previewPanel.addView(makeText("Erreur de lecture", 13f, Color.LTGRAY, false))
        }
    }

    /**
     * Opens full-screen playback for the chosen item; series go to the detail page instead, and
     * the URL format follows currentType.
     */
    private fun playSelected(item: JSONObject) {
        if (currentType == "SERIES") {
            openSeriesDetails(item)
            return
        }

        // Any type other than "LIVE" and "SERIES" is treated as a movie here.
        val isLive = currentType == "LIVE"
        val id = item.optString("stream_id")
        if (id.isBlank()) {
            Toast.makeText(this, "ID du contenu introuvable", Toast.LENGTH_SHORT).show()
            return
        }

        // Movies need the container extension in the URL; it defaults to mp4.
        val streamUrl = if (isLive) {
            api.liveStreamUrl(id)
        } else {
            val extension = item.optString("container_extension", "mp4")
            Log.d("CLICK_MOVIE_DEBUG", "Movie ID=$id | extension=$extension")
            api.movieStreamUrl(id, extension)
        }

        val intent = Intent(this, IptvPlayerActivity::class.java)
        intent.putExtra("stream_url", streamUrl)
        intent.putExtra("channel_name", item.optString("name", item.optString("title", "CLICK IPTV PRO")))
        intent.putExtra("stream_icon", item.optString("stream_icon", ""))

        // For live playback, the whole visible channel list is converted into a zapping playlist.
        if (isLive) {
            val urls = ArrayList<String>()
            val names = ArrayList<String>()
            val icons = ArrayList<String>()
            // Channels without a stream_id are skipped for all three lists together, so entries
            // stay aligned by index. A queue A(5), B(no id), C(9) gives lists of two with C at
            // index 1.
            for (channel in liveChannelQueue) {
                val channelId = channel.optString("stream_id")
                if (channelId.isNotBlank()) {
                    urls.add(api.liveStreamUrl(channelId))
                    names.add(channel.optString("name", channel.optString("title", "LIVE")))
                    icons.add(channel.optString("stream_icon", ""))
                }
            }
            // This index is looked up in the three lists. It is -1 when the played item is not in
            // the current queue.
            val index = urls.indexOf(streamUrl)
            // The lists are handed over in memory: a playlist of thousands of channels would exceed
            // the size that an intent's extras may have. Only the index travels in the intent.
            IptvPlayerActivity.liveChannelUrls = urls
            IptvPlayerActivity.liveChannelNames = names
            IptvPlayerActivity.liveChannelIcons = icons
            intent.putExtra("live_channel_index", index)
        }

        startActivity(intent)
    }

    /**
     * Releases the preview player and stops the marker pulse while the screen is hidden, for
     * example while full-screen playback runs on top.
     */
    override fun onStop() {
        stopPreviewPlayback()
        stopChannelMarkerAnimation()
        super.onStop()
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. Callbacks already in flight are
     * still limited by their isFinishing or isDestroyed checks before touching views.
     */
    override fun onDestroy() {
        stopChannelMarkerAnimation()
        stopPreviewPlayback()
        executor.shutdownNow()
        imageExecutor.shutdownNow()
        super.onDestroy()
    }
}
