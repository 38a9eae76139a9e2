/*
 * Keeps the User alongside its raw JSONObject, plus the token and expiry string.
 */
package com.example.vpn.model

import org.json.JSONObject

data class LoginResult(
    val token: String,
    val expiresAt: String,
    val user: User,
    val userJson: JSONObject
)
