/*
 * Builds and serializes VPN connection settings with org.json. fromApi reads a response whose
 * tunnel fields sit in nested "interface" and "peer" objects. fromExtra reads the flat key layout
 * that toExtraJson writes. Both readers use the same defaults, so missing keys produce a demo
 * WireGuard config instead of throwing.
 */
package com.example.vpn.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * VPN connection settings, read either from the API response or from the flat extras JSON.
 */
data class VpnConfig(
    val demo: Boolean,
    val protocol: String,
    val nodeName: String,
    val address: String,
    val dns: List<String>,
    val mtu: Int,
    val endpoint: String,
    val publicKey: String,
    val hint: String,
) {
    /**
     * Writes every field at the top level under snake_case keys, flattening the nested interface
     * and peer layout that fromApi expects. fromExtra reads these same keys back.
     */
    fun toExtraJson(): JSONObject = JSONObject()
        .put("demo", demo)
        .put("protocol", protocol)
        .put("node_name", nodeName)
        .put("address", address)
        .put("dns", JSONArray(dns))
        .put("mtu", mtu)
        .put("endpoint", endpoint)
        .put("public_key", publicKey)
        .put("hint", hint)

    companion object {
        fun fromApi(json: JSONObject): VpnConfig {
            // A missing "interface" or "peer" becomes an empty object, so every lookup in it falls
            // to its default. For example, a response with no "peer" yields an empty endpoint and
            // publicKey.
            val iface = json.optJSONObject("interface") ?: JSONObject()
            val peer = json.optJSONObject("peer") ?: JSONObject()
            // demo defaults to true when the key is absent. dns falls back to the two listed
            // resolvers only when the "dns" key is missing.
            return VpnConfig(
                demo = json.optBoolean("demo", true),
                protocol = json.optString("protocol", "wireguard"),
                nodeName = json.optString("node_name"),
                address = iface.optString("address", "10.66.0.2/32"),
                dns = iface.optJSONArray("dns")?.stringList() ?: listOf("1.1.1.1", "8.8.8.8"),
                mtu = iface.optInt("mtu", 1420),
                endpoint = peer.optString("endpoint"),
                publicKey = peer.optString("public_key"),
                hint = json.optString("hint"),
            )
        }

        // Applies the same defaults as fromApi, but reads every key, including the interface and
        // peer fields, from the top level.
        fun fromExtra(json: JSONObject): VpnConfig = VpnConfig(
            demo = json.optBoolean("demo", true),
            protocol = json.optString("protocol", "wireguard"),
            nodeName = json.optString("node_name"),
            address = json.optString("address", "10.66.0.2/32"),
            dns = json.optJSONArray("dns")?.stringList() ?: listOf("1.1.1.1", "8.8.8.8"),
            mtu = json.optInt("mtu", 1420),
            endpoint = json.optString("endpoint"),
            publicKey = json.optString("public_key"),
            hint = json.optString("hint"),
        )
    }
}
