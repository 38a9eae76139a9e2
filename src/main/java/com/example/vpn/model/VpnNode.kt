/*
 * Parses one server entry from JSON into a VpnNode. Every field is read with org.json opt getters,
 * so absent keys never throw. Missing strings become empty, unspecified ints become 0, and isVip
 * becomes false. The connection fields get WireGuard defaults instead.
 */
package com.example.vpn.model

import org.json.JSONObject

/**
 * Combines display data (flag, load, latency, VIP flag) with the tunnel settings used to connect
 * to this node.
 */
data class VpnNode(
    val id: Int,
    val name: String,
    val country: String,
    val countryCode: String,
    val city: String,
    val flag: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val address: String,
    val dns: List<String>,
    val mtu: Int,
    val loadPercent: Int,
    val latencyMs: Int,
    val isVip: Boolean,
    val endpoint: String,
) {
    companion object {
        /**
         * port defaults to 51820, and address, dns and mtu use the same fallbacks as VpnConfig. A
         * sparse entry such as {"id":3} yields a node with an empty name and latencyMs 0 that
         * still carries the default tunnel settings.
         */
        fun from(json: JSONObject): VpnNode =
            VpnNode(
                id = json.optInt("id"),
                name = json.optString("name"),
                country = json.optString("country"),
                countryCode = json.optString("country_code"),
                city = json.optString("city"),
                flag = json.optString("flag"),
                host = json.optString("host"),
                port = json.optInt("port", 51820),
                protocol = json.optString("protocol", "wireguard"),
                address = json.optString("address", "10.66.0.2/32"),
                dns = json.optJSONArray("dns")?.stringList() ?: listOf("1.1.1.1", "8.8.8.8"),
                mtu = json.optInt("mtu", 1420),
                loadPercent = json.optInt("load_percent"),
                latencyMs = json.optInt("latency_ms"),
                isVip = json.optBoolean("is_vip"),
                endpoint = json.optString("endpoint"),
            )
    }
}
