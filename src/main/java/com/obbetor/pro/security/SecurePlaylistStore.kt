/*
 * Keeps the saved playlist accounts in private shared preferences as one JSON list, stored only as
 * AES-GCM ciphertext under DeviceIdentity's Android Keystore key.
 */
package com.obbetor.pro.security

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no account state of its own: every read goes through accounts(), which decrypts and parses
 * the whole stored list again, so an instance created after a save reads that save.
 */
class SecurePlaylistStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The saved account marked isDefault, or null when there is none.
     */
    val default: PlaylistAccount?
        get() = accounts().firstOrNull { it.isDefault }

    /**
     * Replaces the account with the same id, or adds it. A default account unmarks the others.
     */
    @Synchronized
    fun save(account: PlaylistAccount) {
        // Existing entries are rewritten in order: the one whose id matches is replaced in place,
        // and when the new account is default every other entry loses its flag. For example, with
        // stored [A (default), B], saving a new default C gives [A (not default), B] here and [A,
        // B, C] after the next step.
        val saved = accounts().map {
            when {
                it.id == account.id -> account
                account.isDefault -> it.copy(isDefault = false)
                else -> it
            }
        }
        // An id that matched nothing is appended at the end.
        val all = if (saved.any { it.id == account.id }) saved else saved + account
        val array = JSONArray()
        for (item in all) array.put(toJson(item))
        // The whole list is serialised to UTF-8 JSON and encrypted as one block; the Base64
        // NO_WRAP flag below must match the one used for decoding in accounts().
        val encrypted = DeviceIdentity.encrypt(array.toString().toByteArray(StandardCharsets.UTF_8))
        // commit() writes synchronously and returns false on failure, which becomes an exception
        // so that a caller never takes a failed write for a saved account.
        if (!preferences.edit().putString(ACCOUNTS_KEY, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()) {
            throw IllegalStateException("Could not save playlist accounts")
        }
    }

    private fun accounts(): List<PlaylistAccount> {
        val stored = preferences.getString(ACCOUNTS_KEY, null)
        // A null or blank value means nothing was ever saved; the empty list then makes default
        // null.
        if (stored.isNullOrBlank()) return emptyList()
        val plain = DeviceIdentity.decrypt(Base64.decode(stored, Base64.NO_WRAP))
        val array = JSONArray(String(plain, StandardCharsets.UTF_8))
        // Accounts come back in stored order, so default returns the first one marked isDefault.
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    /**
     * The key names must stay identical to those read in fromJson, or those fields would come back
     * empty.
     */
    private fun toJson(account: PlaylistAccount) = JSONObject()
        .put("id", account.id)
        .put("name", account.name)
        .put("type", account.type)
        .put("host", account.host)
        .put("username", account.username)
        .put("password", account.password)
        .put("macAddress", account.macAddress)
        .put("playlistUrl", account.playlistUrl)
        .put("pinSalt", account.pinSalt)
        .put("pinHash", account.pinHash)
        .put("isDefault", account.isDefault)
        .put("serverSubscriptionId", account.serverSubscriptionId)

    /**
     * optString yields an empty string and optBoolean yields false for a missing key, so an entry
     * without isDefault is read as not default.
     */
    private fun fromJson(json: JSONObject) = PlaylistAccount(
        id = json.optString("id"),
        name = json.optString("name"),
        type = json.optString("type"),
        host = json.optString("host"),
        username = json.optString("username"),
        password = json.optString("password"),
        macAddress = json.optString("macAddress"),
        playlistUrl = json.optString("playlistUrl"),
        pinSalt = json.optString("pinSalt"),
        pinHash = json.optString("pinHash"),
        isDefault = json.optBoolean("isDefault"),
        serverSubscriptionId = json.optString("serverSubscriptionId"),
    )

    /**
     * PREFS is also named directly by CatalogActivityTest, which clears that file to empty the
     * store.
     */
    private companion object {
        const val PREFS = "click_secure_playlists"
        const val ACCOUNTS_KEY = "encrypted_accounts"
    }
}
