/*
 * Logs out a given token on the server, discarding any failure.
 */
package com.example.vpn.state

internal suspend fun AppState.logoutQuietly(oldToken: String) {
    runCatching { api.logoutWithToken(oldToken) }
}
