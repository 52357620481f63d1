/*
 * Covers the home screen end to end. The launcher intent opens MainActivity, whose form refuses a
 * blank password and then saves a default Xtream account. The section buttons start
 * CatalogActivity with their catalog_type, and the catalogue's own tabs either start another
 * section or finish. Each test installs AndroidKeyStoreStandIn first, because every path reads or
 * writes SecurePlaylistStore.
 */
package com.obbetor.pro

import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.obbetor.pro.catalog.CatalogActivity
import com.obbetor.pro.security.PlaylistAccount
import com.obbetor.pro.security.SecurePlaylistStore
import com.obbetor.pro.start.allViews
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun theLauncherOpensTheFormThatRefusesABlankFieldAndSavesTheDefaultList() {
        // Resolves the manifest's launcher entry, showing that MainActivity is the activity the
        // launcher starts.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // The fields come back in layout order, so the indexes below are name, server, user and
        // password.
        val fields = allViews(activity.window.decorView).filterIsInstance<EditText>()
        assertEquals(listOf("Nom de la liste", "Serveur (http://hôte:port)", "Nom d'utilisateur", "Mot de passe"), fields.map { it.hint })
        // Only the password is left empty, which is enough for the refusal; nothing is stored, so
        // default stays null.
        listOf("Ma liste", "http://127.0.0.1:8080", "demo", "").forEachIndexed { index, text -> fields[index].setText(text) }
        activity.view("ENREGISTRER").performClick()
        assertEquals("Serveur, utilisateur et mot de passe requis", ShadowToast.getTextOfLatestToast())
        assertNull(SecurePlaylistStore(context).default)

        // Filling the password alone is enough for the second click, which saves the account and
        // re-renders the screen.
        fields[3].setText("demo123")
        activity.view("ENREGISTRER").performClick()
        val saved = SecurePlaylistStore(context).default!!
        assertEquals(listOf("Ma liste", "XTREAM", "http://127.0.0.1:8080", "demo", "demo123"),
            listOf(saved.name, saved.type, saved.host, saved.username, saved.password))
        // After the save, the same activity shows the section buttons instead of the form.
        assertTrue(activity.texts().containsAll(listOf("En direct", "Films", "Séries", "Favoris", "Mise à jour")))
    }

    @Test
    fun eachSectionButtonStartsTheCatalogWithItsType() {
        // The account is saved before the activity is built, so render() finds a default and shows
        // the sections.
        SecurePlaylistStore(context).save(PlaylistAccount(name = "Ma liste", type = "XTREAM", host = "http://127.0.0.1:9", username = "u", password = "p", isDefault = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((label, type) in listOf("En direct" to "LIVE", "Films" to "MOVIES", "Séries" to "SERIES", "Favoris" to "FAVORITES")) {
            activity.view(label).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop reads
            // only the intent from its own click.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(CatalogActivity::class.java.name, started.component!!.className)
            assertEquals(type, started.getStringExtra("catalog_type"))
        }
    }

    @Test
    fun catalogTabsGoHomeOrSwitchTheSection() {
        val intent = Intent(context, CatalogActivity::class.java).putExtra("catalog_type", "LIVE")
        val live = Robolectric.buildActivity(CatalogActivity::class.java, intent).setup().get()
        // A tab for another section starts a new CatalogActivity with that type and finishes the
        // current one.
        live.view("Films").performClick()
        val started = shadowOf(live).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, started.component!!.className)
        assertEquals("MOVIES", started.getStringExtra("catalog_type"))
        assertTrue(live.isFinishing)

        val movies = Robolectric.buildActivity(CatalogActivity::class.java, started).setup().get()
        // "Accueil" starts nothing and only finishes, so the user returns to whatever activity
        // lies below.
        movies.view("Accueil").performClick()
        assertNull(shadowOf(movies).nextStartedActivity)
        assertTrue(movies.isFinishing)
    }
}
