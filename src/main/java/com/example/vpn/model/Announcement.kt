/*
 * Holds one announcement parsed from a JSON object.
 */
package com.example.vpn.model

import org.json.JSONObject

data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val type: String,
    val isTop: Boolean,
    val createTime: String
) {
    companion object {
        /**
         * Missing fields become 0, empty text, false or type "notice"; createTime keeps at most
         * its first 16 characters.
         */
        fun from(json: JSONObject) = Announcement(
            id = json.optInt("id"),
            title = json.optString("title"),
            content = json.optString("content"),
            type = json.optString("type", "notice"),
            isTop = json.optBoolean("is_top"),
            createTime = json.optString("create_time").take(16)
        )
    }
}
