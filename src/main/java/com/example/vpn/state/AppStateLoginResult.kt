/*
 * Signs in through the API with a trimmed username and the password unchanged.
 */
package com.example.vpn.state

import com.example.vpn.model.LoginResult

internal suspend fun AppState.loginResult(username: String, password: String): LoginResult =
    api.login(username.trim(), password)
