/*
 * Builds a login and registration screen in Jetpack Compose that keeps the form inputs in local
 * remembered state and hands submission to AppState. One `register` flag switches between the two
 * modes. It changes the tabs, the headings, the button label, whether the confirm-password field
 * appears and which AppState call the button makes. Pressing the button first applies any edited
 * server address, then calls `login` or `register`; a password mismatch goes to `setMessage`
 * instead. The private AuthTab helper draws each mode tab as a rounded, clickable box.
 */
package com.example.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpn.state.AppState

@Composable
fun AuthScreen(appState: AppState) {
    // Starts in login mode. The tabs, the text link below the button and the submit branch all
    // read or write this single flag.
    var register by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var showServer by remember { mutableStateOf(false) }
    // Seeded from `appState.serverUrl` only when first remembered, because `remember` has no key.
    // If `serverUrl` changes later while the screen stays composed, this field keeps its own
    // value.
    var serverInput by remember { mutableStateOf(appState.serverUrl) }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(Color(0xFF0A1526), KuYunColors.background, Color(0xFF050810)),
            ),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Box draws its children in order, so these two glows are painted first and sit behind
        // the scrolling Column.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each brush uses the same center and radius as its circle, so the tint fades to
            // transparent exactly at the circle's edge. For example, at a width of 400 and height
            // of 800, this glow is centered at (340, 80) with radius 280.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(KuYunColors.primary.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(size.width * 0.85f, size.height * 0.10f),
                    radius = size.width * 0.70f,
                ),
                radius = size.width * 0.70f,
                center = Offset(size.width * 0.85f, size.height * 0.10f),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(KuYunColors.secondary.copy(alpha = 0.13f), Color.Transparent),
                    center = Offset(size.width * 0.10f, size.height * 0.38f),
                    radius = size.width * 0.65f,
                ),
                radius = size.width * 0.65f,
                center = Offset(size.width * 0.10f, size.height * 0.38f),
            )
        }

        // Scroll is applied before padding, so the padding is part of the scrolled content and
        // moves with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp).padding(top = 64.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShieldMark(size = 78.dp)
            Spacer(Modifier.height(18.dp))
            Text("酷云VPN", color = KuYunColors.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            Text("极速 · 稳定 · 全球畅连", color = KuYunColors.textSecondary, fontSize = 13.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(30.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth()
                        .background(Color(0xFF0A1120), RoundedCornerShape(12.dp))
                        .padding(4.dp),
                ) {
                    // Both tabs read the same flag with opposite values, so only one of them
                    // appears selected at a time.
                    AuthTab("登录", !register, Modifier.weight(1f)) { register = false }
                    AuthTab("注册", register, Modifier.weight(1f)) { register = true }
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    if (register) "创建酷云账号" else "欢迎回来",
                    color = KuYunColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (register) "注册即送 7 天免费体验" else "登录后即可连接全球节点",
                    color = KuYunColors.textMuted, fontSize = 12.sp,
                )
                Spacer(Modifier.height(18.dp))
                AppTextField(username, { username = it }, "用户名", hint = "3-20 位字母、数字或下划线",
                    imeAction = ImeAction.Next)
                Spacer(Modifier.height(12.dp))
                // The keyboard action is Next only in register mode, because only then does
                // another field (the confirm password) follow.
                AppTextField(password, { password = it }, "密码", hint = "至少 6 位", password = true,
                    imeAction = if (register) ImeAction.Next else ImeAction.Done)
                if (register) {
                    Spacer(Modifier.height(12.dp))
                    AppTextField(confirm, { confirm = it }, "确认密码", hint = "再次输入密码", password = true,
                        imeAction = ImeAction.Done)
                }
                Spacer(Modifier.height(20.dp))
                // The server address is updated before the login or register call is made. Blank
                // input, or input that matches the current URL once trimmed, leaves the address
                // unchanged.
                PrimaryButton(if (register) "注册并登录" else "登 录", loading = appState.busy, onClick = {
                    if (serverInput.trim().isNotBlank() && serverInput.trim() != appState.serverUrl) {
                        appState.updateServerUrl(serverInput)
                    }
                    if (register) {
                        // Only register mode checks the passwords. For example, "abc" against
                        // "abd" posts a message and skips `register`. Two empty fields count as
                        // matching and are passed on to `register`.
                        if (password != confirm) appState.setMessage("两次输入的密码不一致")
                        else appState.register(username, password)
                    } else appState.login(username, password)
                })
                Spacer(Modifier.height(14.dp))
                // Flips the same flag as the tabs. The username, password and confirm values are
                // kept across the switch.
                Text(
                    if (register) "已有账号？返回登录" else "还没有账号？立即注册",
                    color = KuYunColors.primary, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clickable { register = !register },
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.height(1.dp).weight(1f).background(KuYunColors.border))
                    // Only the label text is clickable, not the divider lines on either side of
                    // it.
                    Text("服务器设置", color = KuYunColors.textMuted, fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 10.dp)
                            .clickable { showServer = !showServer })
                    Box(Modifier.height(1.dp).weight(1f).background(KuYunColors.border))
                }
                // Hiding the field does not clear `serverInput`, so an address typed earlier is
                // still applied on the next submit.
                if (showServer) {
                    Spacer(Modifier.height(12.dp))
                    AppTextField(serverInput, { serverInput = it }, "API 地址",
                        hint = "http://192.168.1.10:8000", keyboard = KeyboardType.Uri,
                        imeAction = ImeAction.Done)
                    Spacer(Modifier.height(8.dp))
                    Text("模拟器用 10.0.2.2，真机请填电脑局域网 IP，例如 http://192.168.1.10:8000",
                        color = KuYunColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }

            Spacer(Modifier.height(18.dp))
            // Only fills in the two fields. The user still has to press the button to log in.
            Text("演示账号：demo / 123456", color = KuYunColors.textSecondary, fontSize = 12.sp,
                modifier = Modifier.clickable { username = "demo"; password = "123456" })
            Spacer(Modifier.height(10.dp))
            Text("当前版本为演示隧道模式，仅建立本地 TUN，不会接管手机流量",
                color = KuYunColors.textMuted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
        }
    }
}

/**
 * Draws one mode tab. When selected, it gets a tinted background, a colored label and a semibold
 * weight; otherwise it has no background and a muted label.
 */
@Composable
private fun AuthTab(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The padding comes after `clickable`, so the tap area and the background both cover the full
    // padded box, not just the text.
    Box(
        modifier = modifier
            .background(
                if (selected) KuYunColors.primary.copy(alpha = 0.15f) else Color.Transparent,
                RoundedCornerShape(9.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) KuYunColors.primary else KuYunColors.textMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
