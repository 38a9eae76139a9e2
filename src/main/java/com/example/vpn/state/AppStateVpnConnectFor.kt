/*
 * Asks the API to connect to a node, identified by id.
 */
package com.example.vpn.state

import com.example.vpn.model.ConnectResult
import com.example.vpn.model.VpnNode

internal suspend fun AppState.vpnConnectFor(node: VpnNode): ConnectResult = api.vpnConnect(node.id)
