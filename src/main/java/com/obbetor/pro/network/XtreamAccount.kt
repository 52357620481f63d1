package com.obbetor.pro.network

/**
 * Both fields are sent in every query string and stream path.
 */
data class XtreamAccount(
    val host: String,
    val username: String,
    val password: String,
)
