/*
 * Root composable that builds one AppState for the composition and picks the screen from it: the
 * auth screen while the token is null or empty, otherwise one of three tabs with a bottom bar
 * drawn over it. The selected tab is a local index that the bottom bar sets, and the home and
 * nodes screens can also set it through their callbacks. The state's message appears as a banner
 * above everything, including the auth screen, and disappears after a delay or when dismissed.
 */
package com.example.vpn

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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.vpn.state.AppState
import com.example.vpn.ui.AuthScreen
import com.example.vpn.ui.HomeScreen
import com.example.vpn.ui.KuYunColors
import com.example.vpn.ui.MessageBanner
import com.example.vpn.ui.NavGlyph
import com.example.vpn.ui.NodesScreen
import com.example.vpn.ui.ProfileScreen
import kotlinx.coroutines.delay

@Composable
fun KuYunApp() {
    val context = LocalContext.current
    // remember keeps a single AppState across recompositions, and the DisposableEffect below calls
    // close on it when KuYunApp leaves the composition.
    val state = remember { AppState(context) }
    // tab lives outside the token check, so it is not reset on sign-out and the last tab reappears
    // after signing in again.
    var tab by remember { mutableStateOf(0) }
    DisposableEffect(Unit) { onDispose { state.close() } }
    // Auto-dismiss the message after a delay unless it changed meanwhile
    LaunchedEffect(state.message) {
        val current = state.message
        if (current != null) {
            delay(3_800)
            // If the message changes during the 3.8 s wait, the key change cancels this coroutine
            // and a new wait starts for the new text.
            if (state.message == current) state.message = null
        }
    }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0A1526), KuYunColors.background, Color(0xFF050810)))).safeDrawingPadding()) {
        if (state.token.isNullOrEmpty()) AuthScreen(state) else Box(Modifier.fillMaxSize()) {
            // Index 2, and any other value, falls to ProfileScreen; home's callback opens nodes
            // and nodes' callback returns home.
            when (tab) { 0 -> HomeScreen(state) { tab = 1 }; 1 -> NodesScreen(state) { tab = 0 }; else -> ProfileScreen(state) }
            // Declared after the screen in the same Box, so the bar is drawn on top of the
            // screen's bottom edge.
            BottomBar(tab, Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp).padding(bottom = 12.dp)) { tab = it }
        }
        // Last child of the outer Box, so the banner overlays both the auth and tab screens;
        // tapping dismiss calls clearMessage.
        state.message?.let { text -> Box(Modifier.align(Alignment.TopCenter)) { MessageBanner(text) { state.clearMessage() } } }
    }
}

/**
 * Bottom navigation row in which each label's list position is the tab index passed to onSelect,
 * so 首页 gives 0, 节点 gives 1 and 我的 gives 2, matching the branches in KuYunApp.
 */
@Composable
private fun BottomBar(selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    val labels = listOf("首页", "节点", "我的")
    Row(modifier.fillMaxWidth().background(Color(0xFF0C1524).copy(alpha = .95f), RoundedCornerShape(22.dp)).border(1.dp, Color.White.copy(alpha = .07f), RoundedCornerShape(22.dp)).padding(horizontal = 8.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        labels.forEachIndexed { index, label ->
            Column(Modifier.weight(1f).clickable { onSelect(index) }.padding(vertical = 5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the entry whose index equals selected gets the active glyph, the primary
                // color and semibold text.
                NavGlyph(index, selected == index); Spacer(Modifier.height(4.dp)); Text(label, color = if (selected == index) KuYunColors.primary else KuYunColors.textMuted, fontSize = 10.sp, fontWeight = if (selected == index) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
