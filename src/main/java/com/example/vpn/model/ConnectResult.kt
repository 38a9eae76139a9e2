/*
 * Immutable record of a session id, node id, start time and demo flag.
 */
package com.example.vpn.model

data class ConnectResult(
    val sessionId: Int,
    val nodeId: Int,
    val startedAt: String,
    val demo: Boolean
)
