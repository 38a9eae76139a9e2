/*
 * Builds the scrollable account screen from one AppState: a user card with usage stats, a
 * horizontally scrolling plan list, a server address editor, up to four recent sessions, an about
 * panel and a logout button guarded by a confirmation dialog. Every value shown is read from
 * AppState on each recomposition, and every action calls back into it (reload, setMessage,
 * updateServerUrl, logout). Only two pieces of state live in the screen itself: the unsaved server
 * address text and the dialog's visibility flag. PlanCard and AboutRow are stateless helpers that
 * draw from their parameters alone.
 */
package com.example.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.vpn.model.PlanInfo
import com.example.vpn.state.AppState

@Composable
fun ProfileScreen(appState: AppState) {
    // Keyed on appState.serverUrl, so local edits survive recomposition but are discarded and
    // replaced by the new value whenever the stored URL changes, for example after a successful
    // save.
    var serverInput by remember(appState.serverUrl) { mutableStateOf(appState.serverUrl) }
    // Controls the logout dialog drawn after the Column. The button only sets it, and each dialog
    // exit clears it.
    var showLogout by remember { mutableStateOf(false) }
    // Copied into local vals so Kotlin can smart-cast them. In the expiry text below, current is
    // known non-null once the null branch has been passed.
    val current = appState.user
    val stats = appState.stats

    // The whole page scrolls vertically. Besides the horizontal padding, there is 14dp at the top
    // and 112dp after the footer text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 112.dp),
    ) {
        Text("我的", color = KuYunColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))

        // 用户卡
        GlassCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(62.dp)
                        .background(Brush.linearGradient(listOf(KuYunColors.primary, KuYunColors.secondary)), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fallback applies only when nickname is null. An empty nickname yields
                    // empty text, because take(1) of "" is "".
                    Text(
                        (current?.nickname ?: "酷").take(1),
                        color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(current?.nickname ?: "未登录", color = KuYunColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text("@${current?.username ?: "-"}", color = KuYunColors.textMuted, fontSize = 12.sp)
                }
                // Gold is used only when isVip is exactly true. A null user or null flag falls
                // back to the secondary colour, and a null user also shows the fallback plan
                // label.
                Pill(
                    text = current?.planName ?: "免费版",
                    color = if (current?.isVip == true) KuYunColors.gold else KuYunColors.textSecondary,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A null stats object shows zero for all three tiles rather than hiding them.
                StatTile("连接次数", (stats?.sessionCount ?: 0).toString(), Modifier.weight(1f))
                StatTile("累计流量", formatBytes(stats?.totalBytes ?: 0), Modifier.weight(1f))
                StatTile("在线时长", formatDuration(stats?.onlineSeconds ?: 0), Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = when {
                    current == null -> "未获取到账号信息"
                    current.planExpireAt.isNullOrBlank() -> "当前套餐长期有效"
                    else -> "套餐到期：${current.planExpireAt}（剩余 ${current.planExpireDays} 天）"
                },
                color = KuYunColors.textMuted,
                fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(22.dp))
        // The action re-requests data through appState.reload(). It assumes new user, plans and
        // stats values will recompose this screen.
        SectionHeader("套餐中心", action = "刷新") { appState.reload() }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each plan is compared by id with the user's planId. With no user, the left side is
            // null, so no plan with a non-null id is marked current.
            appState.plans.forEach { plan ->
                val isCurrent = current?.planId == plan.id
                PlanCard(plan, isCurrent) {
                    // Only a message is set here; nothing changes the plan. The comparison is
                    // repeated inside the click lambda and so matches isCurrent.
                    appState.setMessage(
                        if (current?.planId == plan.id) "这是你当前使用的套餐"
                        else "演示环境未接入支付，请联系管理员开通「${plan.name}」"
                    )
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        SectionHeader("服务器设置")
        Spacer(Modifier.height(10.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            // Typing changes only the local serverInput. AppState sees nothing until the save
            // button is pressed.
            AppTextField(
                value = serverInput, onChange = { serverInput = it },
                label = "API 地址", hint = "http://192.168.1.10:8000",
                keyboard = KeyboardType.Uri, imeAction = ImeAction.Done,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "模拟器默认 10.0.2.2，真机改成电脑局域网 IP",
                    color = KuYunColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f),
                )
                // Passes the raw field text unchanged. Any trimming or validation is left to
                // updateServerUrl.
                GhostButton("保存") { appState.updateServerUrl(serverInput) }
            }
        }

        Spacer(Modifier.height(22.dp))
        SectionHeader("最近连接")
        Spacer(Modifier.height(10.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            // An empty list shows a placeholder. Otherwise at most the first four sessions are
            // shown, in the list's own order.
            if (appState.sessions.isEmpty()) {
                Text("暂无连接记录", color = KuYunColors.textMuted, fontSize = 12.sp)
            } else {
                appState.sessions.take(4).forEachIndexed { index, s ->
                    if (index > 0) {
                        Spacer(Modifier.height(12.dp))
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.05f)))
                        Spacer(Modifier.height(12.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.nodeName, color = KuYunColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(2.dp))
                            Text(formatSessionTime(s.startedAt), color = KuYunColors.textMuted, fontSize = 11.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // Only the exact status string "connected" counts as online. Any other
                            // value, including an unexpected one, is shown as ended.
                            Pill(
                                if (s.status == "connected") "在线" else "已结束",
                                if (s.status == "connected") KuYunColors.green else KuYunColors.textMuted,
                            )
                            Spacer(Modifier.height(3.dp))
                            // Upload and download bytes are summed into one total per session
                            // before formatting.
                            Text(
                                formatBytes(s.uploadBytes + s.downloadBytes),
                                color = KuYunColors.textMuted, fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        SectionHeader("关于")
        Spacer(Modifier.height(10.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            // A null config falls back per row, to a default name, "-" for the server version, and
            // demo mode.
            val cfg = appState.appConfig
            AboutRow("应用名称", cfg?.appName ?: "酷云VPN")
            // The client version is a fixed literal, not read from the config or the build.
            AboutRow("客户端版本", "1.0.0")
            AboutRow("服务端版本", cfg?.version ?: "-")
            // Both a null config and a null demoMode count as demo, so the encrypted label appears
            // only when demoMode is explicitly false.
            AboutRow("运行模式", if (cfg?.demoMode ?: true) "演示隧道" else "加密隧道")
            AboutRow("API 地址", appState.serverUrl)
        }

        Spacer(Modifier.height(22.dp))
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(KuYunColors.danger.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                .border(1.dp, KuYunColors.danger.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .clickable { showLogout = true }
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("退出登录", color = KuYunColors.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "酷云VPN · 仅供学习与演示，请遵守当地法律法规",
            color = KuYunColors.textMuted, fontSize = 10.sp, modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }

    // Declared outside the scrolling Column; the dialog shows whenever the flag is set, whatever
    // the scroll position.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            containerColor = KuYunColors.surfaceHigh,
            title = { Text("确认退出", color = KuYunColors.textPrimary) },
            text = { Text("退出登录会断开 VPN 连接，确定退出吗？", color = KuYunColors.textSecondary) },
            confirmButton = {
                TextButton(onClick = { showLogout = false; appState.logout() }) {
                    Text("退出", color = KuYunColors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogout = false }) { Text("取消", color = KuYunColors.textSecondary) }
            },
        )
    }
}

/**
 * Draws one label and value pair across the full width. The weighted Spacer pushes the value to
 * the right edge, and a long value such as a URL is cut to one line with an ellipsis instead of
 * wrapping.
 */
@Composable
private fun AboutRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = KuYunColors.textMuted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = KuYunColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws one plan as a fixed 158dp card for the horizontal row. The current flag switches the
 * background, border and button styling and the button label. The badge appears only when
 * non-blank. The description always takes exactly two lines, because minLines and maxLines are
 * both 2, so cards keep matching text heights whether the text is short or long. Tapping the
 * bottom button calls onChoose with no arguments, leaving the decision to the caller.
 */
@Composable
private fun PlanCard(plan: PlanInfo, current: Boolean, onChoose: () -> Unit) {
    Column(
        modifier = Modifier.width(158.dp)
            .background(
                Color(if (current) 0xFF102033 else 0xFF0E1626),
                RoundedCornerShape(18.dp),
            )
            .border(1.dp, if (current) KuYunColors.primary.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = KuYunColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (plan.badge.isNotBlank()) Pill(plan.badge, KuYunColors.gold)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(formatPrice(plan.price), color = KuYunColors.primary, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(4.dp))
            Text("/ ${plan.days} 天", color = KuYunColors.textMuted, fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            plan.description, color = KuYunColors.textMuted, fontSize = 10.sp,
            maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp,
        )
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(
                    if (current) KuYunColors.primary.copy(alpha = 0.15f) else Color.Transparent,
                    RoundedCornerShape(10.dp),
                )
                .border(1.dp, if (current) KuYunColors.primary.copy(alpha = 0.4f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                .clickable { onChoose() }
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (current) "当前套餐" else "选择套餐",
                color = if (current) KuYunColors.primary else KuYunColors.textSecondary,
                fontSize = 11.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
