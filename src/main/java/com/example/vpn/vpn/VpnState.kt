package com.example.vpn.vpn

/** VPN 状态模型 */
data class VpnState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val nodeName: String = "",
    val demo: Boolean = true,
    val startedAt: Long = 0L,
    val message: String = "",
)
