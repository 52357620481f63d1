/*
 * Holds one playlist account's connection and PIN settings as an immutable value; only name and
 * type lack defaults.
 */
package com.obbetor.pro.security

import java.util.UUID

/**
 * Each instance built without an id gets a fresh random UUID.
 */
data class PlaylistAccount(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val type: String,
    val host: String = "",
    val username: String = "",
    val password: String = "",
    val macAddress: String = "",
    val playlistUrl: String = "",
    val pinSalt: String = "",
    val pinHash: String = "",
    val isDefault: Boolean = false,
    val serverSubscriptionId: String = ""
)
