/*
 * Persists session and connection settings in one private SharedPreferences store; every property
 * reads the store on access and writes through apply(), with no in-memory cache.
 */
package com.example.vpn.core

import android.content.Context
import android.content.SharedPreferences

/** 本地持久化会话信息 */
class Prefs(context: Context) {
    companion object {
        const val DEFAULT_BASE_URL = "http://10.0.2.2:8000"
    }

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("kuyun_vpn", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(value) = sp.edit().putString("token", value).apply()

    var userJson: String?
        get() = sp.getString("user_json", null)
        set(value) = sp.edit().putString("user_json", value).apply()

    /**
     * Blank or missing stored values fall back to DEFAULT_BASE_URL, so saving an empty string
     * resets it.
     */
    var baseUrl: String
        get() = sp.getString("base_url", DEFAULT_BASE_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        set(value) = sp.edit().putString("base_url", value).apply()

    var selectedNodeId: Int
        get() = sp.getInt("selected_node_id", 0)
        set(value) = sp.edit().putInt("selected_node_id", value).apply()

    /**
     * Only the token and user JSON are removed; the base URL and selected node outlive the
     * session.
     */
    fun clearSession() {
        sp.edit().remove("token").remove("user_json").apply()
    }
}
