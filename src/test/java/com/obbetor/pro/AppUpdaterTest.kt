/*
 * Drives the update check from the home screen's "Mise à jour" button against UpdateServerStandIn,
 * which is started with the version code and name it will offer. Each test first saves a default
 * account so that MainActivity shows its sections rather than the form. It then pumps the main
 * looper with waitFor until a dialog, a toast or a started activity appears. The cases cover an
 * offered release that is downloaded and handed to the package installer, an up-to-date answer, a
 * blank version name, and a file whose contents changed after the offer.
 */
package com.obbetor.pro

import android.app.AlertDialog
import android.content.Intent
import com.obbetor.pro.security.PlaylistAccount
import com.obbetor.pro.security.SecurePlaylistStore
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import com.obbetor.pro.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class AppUpdaterTest {
    private var server: UpdateServerStandIn? = null

    @Before
    fun listSaved() {
        // Installed before the store is used, because the save below encrypts the account list
        // with the keystore key.
        AndroidKeyStoreStandIn.install()
        SecurePlaylistStore(RuntimeEnvironment.getApplication())
            .save(PlaylistAccount(name = "Démo", type = "XTREAM", host = "http://127.0.0.1:9", username = "u", password = "p", isDefault = true))
    }

    @After
    fun stop() {
        server?.stop()
    }

    /** Presses the home screen's "Mise à jour" against a server that offers [versionCode]. */
    private fun check(versionCode: Int, versionName: String = "2.0.7"): MainActivity {
        // The server is started before the activity is built; this assignment drops any earlier
        // handle, which is why the second test stops the first server itself.
        server = UpdateServerStandIn.start(versionCode, versionName)
        // setup() takes the activity through create, start and resume, so the button exists once
        // it returns.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.view("Mise à jour").performClick()
        return home
    }

    private fun offered(): AlertDialog {
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Mise à jour disponible", shadowOf(dialog).title)
        assertEquals("Nouvelle version : 2.0.7", shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun aNewerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        // With 207 offered the test expects the dialog. Accepting it must produce an ACTION_VIEW
        // intent on a content URI for the cached file, typed as an Android package, whose bytes
        // match the server's file.
        val home = check(207)
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.obbetor.pro.fileprovider/updates/click-iptv-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(server!!.apk.readText(), File(home.cacheDir, "click-iptv-update.apk").readText())
    }

    @Test
    fun theSameVersionIsUpToDateAndABadReleaseIsRefused() {
        // Offering 206 is expected to end in the "Application à jour" toast, with no dialog.
        check(206)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Application à jour", ShadowToast.getTextOfLatestToast())
        server!!.stop()
        check(207, versionName = " ")
        // Two toasts in all: the up-to-date one and the refusal of the blank version name.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Vérification impossible : Invalid release versionName", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aHashThatDoesNotMatchTheFileIsRefusedAndNothingIsLeft() {
        val home = check(207)
        val dialog = offered()
        // Changing the served file after the offer makes its SHA-256 differ from the announced
        // one; the refusal must also leave no file in the cache.
        server!!.apk.appendText("changed after the release was announced\n")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Échec de la mise à jour : SHA-256 verification failed", ShadowToast.getTextOfLatestToast())
        assertFalse(File(home.cacheDir, "click-iptv-update.apk").exists())
    }
}
