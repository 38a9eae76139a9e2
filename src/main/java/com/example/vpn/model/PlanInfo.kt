/*
 * Holds one plan's price, duration and device limit parsed from JSON.
 */
package com.example.vpn.model

import org.json.JSONObject

data class PlanInfo(
    val id: Int,
    val name: String,
    val price: Double,
    val days: Int,
    val maxDevices: Int,
    val description: String,
    val badge: String
) {
    companion object {
        /**
         * Missing keys default to 0 or empty text, except maxDevices, which falls back to 1; price
         * becomes 0.0 when absent or not numeric.
         */
        fun from(json: JSONObject) = PlanInfo(
            id = json.optInt("id"),
            name = json.optString("name"),
            price = json.optDouble("price", 0.0),
            days = json.optInt("days"),
            maxDevices = json.optInt("max_devices", 1),
            description = json.optString("description"),
            badge = json.optString("badge")
        )
    }
}
