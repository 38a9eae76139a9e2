/*
 * Fetches the VPN configuration for a node by its id.
 */
package com.example.vpn.state

import com.example.vpn.model.VpnConfig
import com.example.vpn.model.VpnNode

internal suspend fun AppState.vpnConfigFor(node: VpnNode): VpnConfig = api.vpnConfig(node.id)
