/*
 * Registers through the API with a trimmed username and the password unchanged.
 */
package com.example.vpn.state

import com.example.vpn.model.LoginResult

internal suspend fun AppState.registerResult(username: String, password: String): LoginResult =
    api.register(username.trim(), password, "")
