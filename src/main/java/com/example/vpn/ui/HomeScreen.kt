/*
 * Renders the home screen as one vertically scrolling column: a top bar, a large tappable connect
 * orb with pulsing rings, status text, three stat tiles, the selected-node card, the newest
 * announcement, a demo-mode note and a loading hint. Connection facts come from the VPN service's
 * state flow, collected at the top. The chosen node, busy flag, user, announcements and node list
 * are read from AppState. Taps on the orb go back to AppState as connect or disconnect calls. When
 * connect needs the system VPN permission screen, it hands that intent to the launcher, whose
 * result returns to AppState.onVpnPermissionResult.
 */
package com.example.vpn.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpn.state.AppState
import com.example.vpn.vpn.KuYunVpnService
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(appState: AppState, onOpenNodes: () -> Unit) {
    // collectAsState recomposes the whole screen whenever the service publishes a new state, so
    // every vpn read below reflects the latest value.
    val vpn by KuYunVpnService.state.collectAsState()
    // The launcher has to be registered during composition rather than inside the click handler.
    // Its result is reduced to one boolean, true only for RESULT_OK.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> appState.onVpnPermissionResult(result.resultCode == Activity.RESULT_OK) }

    // Seconds shown in the duration tile. remember keeps the value across recompositions, but it
    // is recomputed from startedAt rather than trusted across reconnects.
    var elapsedSec by remember { mutableStateOf(0L) }
    // Keying on both connected and startedAt cancels the running loop and starts a fresh one
    // whenever either changes, so an old loop never keeps ticking for a finished connection.
    LaunchedEffect(vpn.connected, vpn.startedAt) {
        // A startedAt of zero or below is treated as unknown, so the tile shows zero instead of
        // the time since the epoch.
        if (!vpn.connected || vpn.startedAt <= 0L) {
            elapsedSec = 0L
            return@LaunchedEffect
        }
        // Restarted by the effect keys whenever the connection changes
        while (true) {
            // Derived from the wall clock instead of counted up, so late or skipped ticks cause no
            // drift. For example, startedAt 65,400 ms before now gives 65. coerceAtLeast keeps the
            // value at zero if the clock reads earlier than startedAt.
            elapsedSec = ((System.currentTimeMillis() - vpn.startedAt) / 1000).coerceAtLeast(0)
            delay(1000)
        }
    }

    val node = appState.selectedNode
    // Either the app-level busy flag or the service's connecting flag counts as connecting. This
    // combined value blocks orb clicks and picks the labels below.
    val connecting = appState.busy || vpn.connecting
    // The accent colour turns muted for both the idle and the connecting states; only a live
    // connection gets the primary colour.
    val accent = if (vpn.connected) KuYunColors.primary else KuYunColors.textMuted

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 112.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ---- Top bar ----
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShieldMark(size = 38.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("酷云VPN", color = KuYunColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (vpn.connected) "连接已保护" else "未连接",
                    color = if (vpn.connected) KuYunColors.green else KuYunColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            // A null user counts as non-VIP, and a missing plan name falls back to the free-plan
            // label.
            val vip = appState.user?.isVip == true
            Pill(appState.user?.planName ?: "免费版", if (vip) KuYunColors.gold else KuYunColors.textSecondary)
        }

        Spacer(Modifier.height(20.dp))

        // ---- Giant connect orb ----
        Box(modifier = Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
            // The click handler re-checks connecting even though the orb also disables its
            // clickable. This guards a tap that lands in the same frame the state changes.
            ConnectionOrb(
                connected = vpn.connected,
                connecting = connecting,
                accent = accent,
                onClick = {
                    if (connecting) return@ConnectionOrb
                    if (vpn.connected) {
                        appState.disconnect()
                    } else {
                        // With no node selected, a tap only sets a message and never starts the
                        // permission flow.
                        if (node == null) {
                            appState.setMessage("请先在节点页选择一个节点")
                        } else {
                            appState.connect(node) { intent -> launcher.launch(intent) }
                        }
                    }
                },
            )
        }

        // ---- Status + node line ----
        Text(
            text = when {
                // connected is tested before connecting, so if both hold, this line reports
                // connected. The orb's own label checks them in the opposite order.
                vpn.connected -> "已安全连接"
                connecting -> "正在建立连接…"
                else -> "未连接"
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = if (vpn.connected) KuYunColors.textPrimary else KuYunColors.textSecondary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        val nodeLine = when {
            // While connected, the service's node name wins. If it is blank, the line falls back
            // to the selected node's name, then to an empty string.
            vpn.connected -> vpn.nodeName.ifBlank { node?.name ?: "" }
            node != null -> "${node.flag} ${node.name} · ${node.city}"
            else -> "请选择节点后开始连接"
        }
        Text(
            text = nodeLine,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = KuYunColors.textMuted,
            fontSize = 12.sp,
        )
        // The demo pill appears only when a demo tunnel is actually connected.
        if (vpn.connected && vpn.demo) {
            Spacer(Modifier.height(10.dp))
            Pill("演示隧道 · 未接管流量", KuYunColors.gold, modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        Spacer(Modifier.height(22.dp))

        // ---- Stats row ----
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(
                label = "连接时长",
                value = formatDuration(elapsedSec),
                modifier = Modifier.weight(1f),
            )
            // The region tile always shows the currently selected node, even while connected
            // through a node the service names differently.
            StatTile(
                label = "节点地区",
                value = node?.city ?: "--",
                modifier = Modifier.weight(1f),
            )
            // The mode tile reads the demo flag even when disconnected, so it still shows a mode
            // while idle.
            StatTile(
                label = "隧道模式",
                value = if (vpn.demo) "演示" else "加密",
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(16.dp))

        // ---- Selected node card ----
        SectionHeader(title = "当前节点", action = "切换节点", onAction = onOpenNodes)
        Spacer(Modifier.height(10.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // The card has two layouts: a prompt with a select button when no node is chosen, or
            // the node's details with a switch button. Both open the node list through
            // onOpenNodes.
            if (node == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("尚未选择节点", color = KuYunColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    GhostButton("去选择", onClick = onOpenNodes)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .background(KuYunColors.surfaceHigh, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank flag falls back to the country code, so the circle is never
                        // empty for a node that has one.
                        Text(node.flag.ifBlank { node.countryCode }, fontSize = 23.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(node.name, color = KuYunColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (node.isVip) {
                                Spacer(Modifier.width(6.dp))
                                Pill("VIP", KuYunColors.gold)
                            }
                        }
                        Spacer(Modifier.height(3.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The bar count comes from latencyLevel applied to the node's latency
                            // in milliseconds.
                            SignalBars(level = latencyLevel(node.latencyMs))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "${node.city} · ${node.latencyMs}ms · 负载 ${node.loadPercent}%",
                                color = KuYunColors.textMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    GhostButton("切换", onClick = onOpenNodes)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // ---- Latest announcement ----
        val latest = appState.announcements.firstOrNull()
        // Only the first announcement in the list is shown. An empty list hides both the card and
        // its trailing spacer.
        if (latest != null) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the types "update" and "promo" get their own tags; any other type,
                    // including unknown ones, gets the generic notice tag.
                    val tag = when (latest.type) {
                        "update" -> "更新"
                        "promo" -> "活动"
                        else -> "公告"
                    }
                    Pill(tag, KuYunColors.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = latest.title,
                        color = KuYunColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = latest.content,
                    color = KuYunColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This spacer sits inside the if, so there is no extra gap when there is no
            // announcement.
            Spacer(Modifier.height(16.dp))
        }

        // ---- Footer note ----
        if (vpn.demo) {
            // The demo note depends only on the service's demo flag, not on whether a tunnel is
            // currently connected.
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "当前为提调/演示模式：完成净云 VPN SDK 的鉴权与接入后，即可接管设备全局流量生成加密隧道。",
                    color = KuYunColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        // The loading hint shows only on the first load. A refresh while nodes are already present
        // shows nothing here.
        if (appState.loadingData && appState.nodes.isEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                "正在加载节点数据…",
                color = KuYunColors.textMuted,
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * Draws the orb as a fixed 280dp box. Three concentric rings sit behind a 178dp circular button
 * whose gradient, border, glyph and label follow the connected and connecting flags. The button's
 * clickable is disabled while connecting.
 */
@Composable
private fun ConnectionOrb(
    connected: Boolean,
    connecting: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    // The infinite transition keeps running in every state. Its value only matters through scale,
    // which is pinned to 1 when idle.
    val infinite = rememberInfiniteTransition(label = "orb")
    // pulse sweeps linearly from 0.95 to 1.08 over 1800 ms and then back again, so one full breath
    // takes 3.6 s.
    val pulse by infinite.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    val scale = if (connected || connecting) pulse else 1f

    Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {
        // Decorative rings
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The ring radii are fractions of half the smaller canvas side. In the 280dp box, base
            // is 140dp, so at scale 1 the rings measure about 137, 115 and 129dp. At a pulse of
            // 1.08, the filled outer disc reaches about 148dp.
            val c = Offset(size.width / 2f, size.height / 2f)
            val base = size.minDimension / 2f
            drawCircle(accent.copy(alpha = 0.06f), radius = 0.98f * base * scale, center = c)
            // The translucent filled disc is drawn first, so the two stroked rings stay visible on
            // top of it.
            drawCircle(accent.copy(alpha = 0.18f), radius = 0.82f * base * scale, center = c, style = Stroke(width = 1.2.dp.toPx()))
            drawCircle(accent.copy(alpha = 0.1f), radius = 0.92f * base * scale, center = c, style = Stroke(width = 1.dp.toPx()))
        }

        // Core button
        Box(
            modifier = Modifier
                .size(178.dp)
                .background(
                    Brush.radialGradient(
                        listOf(accent.copy(alpha = if (connected) 0.30f else 0.12f), Color(0xFF0C1626), Color(0xFF091120)),
                    ),
                    CircleShape,
                )
                .border(1.5.dp, accent.copy(alpha = 0.45f), CircleShape)
                .clickable(enabled = !connecting, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The power glyph uses the primary colour only when connected; connecting and idle
                // share the secondary colour.
                PowerGlyph(size = 54.dp, color = if (connected) KuYunColors.primary else KuYunColors.textSecondary)
                Spacer(Modifier.height(12.dp))
                Text(
                    when {
                        // connecting is tested first, so while a connection is being set up the
                        // label says connecting, even if connected is already true.
                        connecting -> "连接中"
                        connected -> "断开"
                        else -> "连接"
                    },
                    color = if (connected) KuYunColors.textPrimary else KuYunColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}
