/*
 * Builds the home screen in code, with no layout file. render() reads the default account from
 * SecurePlaylistStore and fills one vertical column with either a four-field form or one button
 * per catalogue section plus an update button. Saving the form writes the account and calls
 * render() again, which rebuilds the whole tree and swaps it in with setContentView, so the screen
 * moves from form to sections without starting a new activity. The helpers makeText, makeField and
 * makeButton share the dp conversion and the colour fields, and the field and button helpers
 * append their view to the column passed in.
 */
package com.obbetor.pro

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.obbetor.pro.catalog.CatalogActivity
import com.obbetor.pro.security.PlaylistAccount
import com.obbetor.pro.security.SecurePlaylistStore

/**
 * The home screen: a form for an Xtream list while none is saved, then the sections and the
 * update check.
 */
class MainActivity : Activity() {
    /**
     * Accent colour, used for headings and as the fill of every button.
     */
    private val gold = Color.rgb(230, 190, 90)
    /**
     * Screen background, also used as the text colour of buttons so their labels read against the
     * gold fill.
     */
    private val bg = Color.rgb(8, 10, 15)
    /**
     * Background of the input fields.
     */
    private val panel = Color.rgb(28, 27, 25)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    /**
     * Converts density-independent units to pixels, truncating; at a density of 2.0, dp(24) gives
     * 48 px, and at 1.5, dp(9) gives 13 px (13.5 rounded down).
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Builds a fresh view tree on each call and reads the store again, so calling render() after a
     * save is enough to switch from the form to the sections.
     */
    private fun render() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding(dp(24), dp(16), dp(24), dp(16))
        root.setBackgroundColor(bg)
        root.addView(makeText("CLICK", 28f, gold, true))
        root.addView(makeText("IPTV PRO  •  BY ALEX MARTIN", 10f, Color.LTGRAY, true))

        val account = SecurePlaylistStore(applicationContext).default
        // The form appears only while no saved account has isDefault set.
        if (account == null) showForm(root) else showSections(root, account)

        // The column is wrapped in a ScrollView so the form and the buttons stay reachable when
        // they are taller than the screen.
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(bg)
        scroll.addView(root)
        setContentView(scroll)
    }

    private fun showForm(root: LinearLayout) {
        root.addView(makeText("NOUVELLE LISTE XTREAM", 16f, gold, true).apply { setPadding(0, dp(18), 0, dp(8)) })
        val name = makeField(root, "Nom de la liste", InputType.TYPE_CLASS_TEXT)
        val server = makeField(root, "Serveur (http://hôte:port)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val username = makeField(root, "Nom d'utilisateur", InputType.TYPE_CLASS_TEXT)
        val password = makeField(root, "Mot de passe", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // The list name may be left blank; only server, user and password are required.
        makeButton(root, "ENREGISTRER") {
            val host = server.text.toString().trim()
            val user = username.text.toString().trim()
            // The password is not trimmed, so leading or trailing spaces are kept as typed, yet a
            // password of spaces alone still counts as blank in the check below.
            val pass = password.text.toString()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) {
                Toast.makeText(this, "Serveur, utilisateur et mot de passe requis", Toast.LENGTH_LONG).show()
                return@makeButton
            }
            // The account is saved as the default, which makes SecurePlaylistStore.save unmark any
            // earlier default.
            SecurePlaylistStore(applicationContext).save(
                PlaylistAccount(
                    name = name.text.toString().trim(),
                    type = "XTREAM",
                    host = host,
                    username = user,
                    password = pass,
                    isDefault = true,
                )
            )
            // Rebuilds the screen from the store, which now holds a default, so the sections
            // replace the form.
            render()
        }
    }

    private fun showSections(root: LinearLayout, account: PlaylistAccount) {
        root.addView(makeText("Liste : ${account.name}", 13f, Color.WHITE, false).apply { setPadding(0, dp(12), 0, dp(12)) })
        // Each label maps to the catalog_type extra that CatalogActivity receives; for example
        // "Films" sends "MOVIES".
        for ((label, type) in listOf("En direct" to "LIVE", "Films" to "MOVIES", "Séries" to "SERIES", "Favoris" to "FAVORITES")) {
            makeButton(root, label) {
                startActivity(Intent(this, CatalogActivity::class.java).putExtra("catalog_type", type))
            }
        }
        makeButton(root, "Mise à jour") { AppUpdater.check(this) }
    }

    /**
     * Centred text; bold is applied through setTypeface with a null base face, which keeps the
     * default family.
     */
    private fun makeText(text: String, size: Float, color: Int, bold: Boolean): TextView {
        val txt = TextView(this)
        txt.text = text
        txt.textSize = size
        txt.setTextColor(color)
        if (bold) txt.setTypeface(null, Typeface.BOLD)
        txt.gravity = Gravity.CENTER
        return txt
    }

    private fun makeField(root: LinearLayout, hint: String, type: Int): EditText {
        val field = EditText(this)
        field.hint = hint
        field.inputType = type
        field.isSingleLine = true
        field.setTextColor(Color.WHITE)
        field.setHintTextColor(Color.GRAY)
        field.setBackgroundColor(panel)
        field.setPadding(dp(12), dp(10), dp(12), dp(10))
        // Fields and buttons share a fixed 420 dp width (840 px at density 2.0) instead of
        // stretching across the column.
        val params = LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = dp(8)
        root.addView(field, params)
        return field
    }

    private fun makeButton(root: LinearLayout, label: String, action: () -> Unit) {
        // A button is a styled TextView rather than a Button widget, so focusable and clickable
        // are set by hand to let it take key focus and receive clicks.
        val button = makeText(label, 15f, bg, true)
        button.setPadding(dp(12), dp(10), dp(12), dp(10))
        button.background = GradientDrawable().apply {
            cornerRadius = dp(9).toFloat()
            setColor(gold)
        }
        button.isFocusable = true
        button.isClickable = true
        button.setOnClickListener { action() }
        val params = LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = dp(8)
        root.addView(button, params)
    }
}
