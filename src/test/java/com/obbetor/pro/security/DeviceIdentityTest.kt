package com.obbetor.pro.security

import android.content.Context
import android.provider.Settings
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun identityIsStableAndTheSecretIsStoredEncrypted() {
        // Robolectric gives each test fresh preferences, so nothing is stored until the first
        // deviceId or deviceSecret call.
        assertFalse(DeviceIdentity.hasStoredIdentity(context))
        val id = DeviceIdentity.deviceId(context)
        val secret = DeviceIdentity.deviceSecret(context)
        assertTrue(DeviceIdentity.hasStoredIdentity(context))
        assertEquals(id, DeviceIdentity.deviceId(context))
        assertEquals(secret, DeviceIdentity.deviceSecret(context))
        val stored = context.getSharedPreferences("click_device_identity", Context.MODE_PRIVATE)
            .getString("encrypted_device_secret", null)!!
        // With Base64.NO_WRAP, 80 characters decode to 60 bytes.
        assertEquals(80, stored.length)
        // The clear secret must not appear anywhere in the stored text.
        assertFalse(stored.contains(secret))
    }

    @Test
    fun aTamperedSecretIsRefusedAndNotReplaced() {
        DeviceIdentity.deviceSecret(context)
        val preferences = context.getSharedPreferences("click_device_identity", Context.MODE_PRIVATE)
        val blob = Base64.decode(preferences.getString("encrypted_device_secret", null), Base64.NO_WRAP)
        // Flipping one bit inside the blob must fail authenticated decryption rather than yield a
        // different secret.
        blob[20] = (blob[20].toInt() xor 1).toByte()
        val tampered = Base64.encodeToString(blob, Base64.NO_WRAP)
        // commit() writes synchronously, so the next read of DeviceIdentity sees the altered
        // value.
        preferences.edit().putString("encrypted_device_secret", tampered).commit()
        assertThrows(AEADBadTagException::class.java) { DeviceIdentity.deviceSecret(context) }
        // The refused value is still there, so a failed decryption does not make and store a new
        // secret.
        assertEquals(tampered, preferences.getString("encrypted_device_secret", null))
    }

    @Test
    fun fingerprintHashesAndroidIdAndRefusesMissingOrKnownBadIds() {
        val resolver = context.contentResolver
        // Robolectric lets the test write Settings.Secure directly. The fingerprint must equal the
        // lowercase hex SHA-256 of these exact characters.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        val expected = MessageDigest.getInstance("SHA-256").digest("a1b2c3d4e5f60708".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, DeviceIdentity.deviceFingerprint(context))

        // This particular ANDROID_ID is expected to be refused with IllegalArgumentException. A
        // missing one gives IllegalStateException instead.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertThrows(IllegalArgumentException::class.java) { DeviceIdentity.deviceFingerprint(context) }
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertThrows(IllegalStateException::class.java) { DeviceIdentity.deviceFingerprint(context) }
    }
}
