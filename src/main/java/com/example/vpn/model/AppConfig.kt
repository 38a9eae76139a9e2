/*
 * Holds app settings parsed from a JSON object.
 */
package com.example.vpn.model

import org.json.JSONObject

data class AppConfig(
    val appName: String,
    val version: String,
    val demoMode: Boolean,
    val notice: String
) {
    companion object {
        /**
         * Absent keys take these defaults; demo mode stays on unless demo_mode is explicitly
         * false.
         */
        fun from(json: JSONObject) = AppConfig(
            appName = json.optString("app_name", "酷云VPN"),
            version = json.optString("version", "1.0.0"),
            demoMode = json.optBoolean("demo_mode", true),
            notice = json.optString("notice")
        )
    }
}
