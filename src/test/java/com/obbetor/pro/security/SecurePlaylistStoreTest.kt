/*
 * Checks that SecurePlaylistStore returns the most recently saved default account, and that
 * passwords never reach the "click_secure_playlists" preferences in clear text. A new store is
 * built for every call, so each read goes back to the preferences and not to state held in memory.
 */
package com.obbetor.pro.security

import android.content.Context
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurePlaylistStoreTest {
    @Test
    fun savedDefaultComesBackEncryptedAndUnmarksTheOthers() {
        AndroidKeyStoreStandIn.install()
        val context: Context = RuntimeEnvironment.getApplication()
        assertNull(SecurePlaylistStore(context).default)
        val first = PlaylistAccount(name = "Un", type = "XTREAM", host = "http://a", username = "u", password = "pw-secret-1", isDefault = true)
        // The copy keeps isDefault = true, so saving it must take the default mark from the first
        // account.
        val second = first.copy(id = "second", name = "Deux", password = "pw-secret-2")
        SecurePlaylistStore(context).save(first)
        SecurePlaylistStore(context).save(second)
        assertEquals(second, SecurePlaylistStore(context).default)

        // The first account, saved again and still marked default, becomes the default once more
        // under its new name.
        SecurePlaylistStore(context).save(first.copy(name = "Un bis"))
        assertEquals("Un bis", SecurePlaylistStore(context).default?.name)

        // Joining every stored value covers all keys, whatever names the store gives them.
        val stored = context.getSharedPreferences("click_secure_playlists", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("pw-secret"))
    }
}
