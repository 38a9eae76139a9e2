/*
 * Renders a node list that filters AppState's nodes by a remembered tab value and lets the user
 * pick one. NodesScreen rebuilds the visible list on every recomposition from appState.nodes and
 * the filter string. When that list is empty it shows a loading or empty message; otherwise it
 * renders one NodeCard per node, keyed by id. Tapping a card records the selection in appState
 * before calling onSelected. FilterTab and NodeCard hold no state and receive their selection and
 * click handling as parameters.
 */
package com.example.vpn.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpn.model.VpnNode
import com.example.vpn.state.AppState

@Composable
fun NodesScreen(appState: AppState, onSelected: () -> Unit) {
    // The filter is kept only by remember, so it starts again at "all" whenever the screen
    // re-enters composition. Any value other than "free" or "vip" falls to the else branch and
    // shows every node.
    var filter by remember { mutableStateOf("all") } // all / free / vip
    // Recomputed on each recomposition rather than cached; for example, 5 nodes with 2 VIP under
    // the "free" tab yield 3 entries.
    val nodes = appState.nodes.filter { node ->
        when (filter) {
            "free" -> !node.isVip
            "vip" -> node.isVip
            else -> true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 104.dp)
    ) {
        // header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("全球节点", color = KuYunColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The count reads the unfiltered appState.nodes, so it shows the total whichever
                // tab is active.
                Text("共 ${appState.nodes.size} 条线路 · 智能选择低延迟", color = KuYunColors.textMuted, fontSize = 11.sp)
            }
            // The weighted spacer takes the free width, pushing the refresh text to the row's
            // right end.
            Spacer(modifier = Modifier.weight(1f))
            // Each tap calls appState.reload(); the list only changes when appState's node state
            // changes and triggers recomposition.
            Text(
                "刷新",
                color = KuYunColors.primary,
                fontSize = 13.sp,
                modifier = Modifier.clickable { appState.reload() }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // filter tabs
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setting filter recomposes the screen, which re-runs the filter above and updates
            // each tab's selected flag.
            FilterTab("全部", filter == "all") { filter = "all" }
            FilterTab("免费", filter == "free") { filter = "free" }
            FilterTab("会员", filter == "vip") { filter = "vip" }
            Spacer(modifier = Modifier.weight(1f))
            // Copying user into a local val lets the null check smart-cast it, so user.isVip
            // compiles without a null-safe call.
            val user = appState.user
            if (user != null && user.isVip) {
                Pill("已开通会员", KuYunColors.gold)
            } else {
                Pill("免费套餐", KuYunColors.textSecondary)
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // An empty list can come from loading or from a filter that excludes everything. For
        // example, a fully loaded list with no VIP nodes under the "vip" tab shows the no-nodes
        // text, because loadingData is false.
        if (nodes.isEmpty()) {
            // weight(1f) makes the box take the Column's remaining height, so the message is
            // centred in the space the list would occupy.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (appState.loadingData) {
                    Text("正在加载节点…", color = KuYunColors.textMuted, fontSize = 13.sp)
                } else {
                    Text("没有可用节点", color = KuYunColors.textMuted, fontSize = 13.sp)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each item's identity stable across filter changes; LazyColumn
                // requires these ids to be unique and fails on duplicates.
                items(nodes, key = { it.id }) { node ->
                    val selected = appState.selectedNode?.id == node.id
                    // selectNode runs before onSelected, so the callback sees the new selection
                    // already stored in appState.
                    NodeCard(node = node, selected = selected) {
                        appState.selectNode(node)
                        onSelected()
                    }
                }
            }
        }
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives the tab fully rounded ends at any
 * size; selection only changes tint, border and font weight.
 */
@Composable
private fun FilterTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(
                if (selected) KuYunColors.primary.copy(alpha = 0.15f) else Color(0xFF0E1728),
                RoundedCornerShape(50)
            )
            .border(
                1.dp,
                if (selected) KuYunColors.primary.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(50)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 7.dp)
    ) {
        Text(text, color = if (selected) KuYunColors.primary else KuYunColors.textSecondary,
            fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun NodeCard(node: VpnNode, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFF102033) else Color(0xFF0E1626), RoundedCornerShape(18.dp))
            .border(
                1.dp,
                if (selected) KuYunColors.primary.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(15.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(46.dp).background(KuYunColors.surfaceHigh, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A blank or whitespace-only flag falls back to countryCode, so the circle is
                // never left empty when a country code exists.
                Text(node.flag.ifBlank { node.countryCode }, fontSize = 23.sp)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(node.name, color = KuYunColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (node.isVip) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Pill("VIP", KuYunColors.gold)
                    }
                    if (selected) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Pill("当前", KuYunColors.primary)
                    }
                }
                Spacer(modifier = Modifier.height(3.dp))
                // The protocol is uppercased only for display; for example, "wireguard" is shown
                // as "WIREGUARD".
                Text("${node.country} · ${node.city} · ${node.protocol.uppercase()}",
                    color = KuYunColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                // latencyLevel turns the millisecond value into the level passed to SignalBars,
                // while the raw millisecond value is printed below it.
                SignalBars(latencyLevel(node.latencyMs))
                Spacer(modifier = Modifier.height(3.dp))
                Text("${node.latencyMs}ms", color = KuYunColors.textSecondary, fontSize = 11.sp)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // load bar
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("负载", color = KuYunColors.textMuted, fontSize = 10.sp)
            Spacer(modifier = Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f).height(4.dp).background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(50))) {
                // The width fraction is clamped, so loadPercent 130 draws a full bar, -5 draws
                // none and 42 fills 0.42 of the track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = node.loadPercent.coerceIn(0, 100) / 100f)
                        .height(4.dp)
                        .background(
                            when {
                                // The colour thresholds use the unclamped value: 80 and above is
                                // danger, 55 to 79 is gold and below 55 is green, so a load of 60
                                // is gold.
                                node.loadPercent >= 80 -> KuYunColors.danger
                                node.loadPercent >= 55 -> KuYunColors.gold
                                else -> KuYunColors.green
                            },
                            RoundedCornerShape(50)
                        )
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // The trailing label mirrors the selected flag, matching the card's highlighted
            // background and the pill beside the name.
            Text(
                if (selected) "已选择" else "点击选择",
                color = if (selected) KuYunColors.primary else KuYunColors.textMuted,
                fontSize = 11.sp
            )
        }
    }
}
