/*
 * Holds the observable state of a VPN client session and changes it in response to user actions:
 * sign-in, server address, node choice, connect and disconnect. Each field is a Compose state with
 * a private setter, so screens read it but only this class writes it. Work runs in a main-thread
 * scope, network calls hop to Dispatchers.IO, and the results are written back on the main thread.
 * The token and user are restored from Prefs at construction, and a full refresh starts when a
 * token exists. An HTTP 401 from any refresh or connect wipes the session through handleError and
 * clearSession.
 */
package com.example.vpn.state

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.vpn.core.ApiClient
import com.example.vpn.core.ApiException
import com.example.vpn.core.Prefs
import com.example.vpn.model.Announcement
import com.example.vpn.model.AppConfig
import com.example.vpn.model.PlanInfo
import com.example.vpn.model.SessionInfo
import com.example.vpn.model.Stats
import com.example.vpn.model.User
import com.example.vpn.model.VpnNode
import com.example.vpn.vpn.KuYunVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppState(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = Prefs(appContext)
    internal val api = ApiClient(prefs)
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs a
     * launched block at once when already on the main thread, so flags set at its start are
     * visible before the caller returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set by connect when VPN permission must first be asked, and consumed exactly once by
     * onVpnPermissionResult.
     */
    private var pendingNode: VpnNode? = null

    var token by mutableStateOf(prefs.token)
        private set
    var user by mutableStateOf<User?>(null)
        private set
    var nodes by mutableStateOf<List<VpnNode>>(emptyList())
        private set
    var selectedNode by mutableStateOf<VpnNode?>(null)
        private set
    var announcements by mutableStateOf<List<Announcement>>(emptyList())
        private set
    var plans by mutableStateOf<List<PlanInfo>>(emptyList())
        private set
    var stats by mutableStateOf<Stats?>(null)
        private set
    var sessions by mutableStateOf<List<SessionInfo>>(emptyList())
        private set
    var appConfig by mutableStateOf<AppConfig?>(null)
        private set
    var serverUrl by mutableStateOf(prefs.baseUrl)
        private set
    var message by mutableStateOf<String?>(null)
    /**
     * Guards login, register and connect against overlapping runs; loadingData guards reload in
     * the same way.
     */
    var busy by mutableStateOf(false)
        private set
    var loadingData by mutableStateOf(false)
        private set

    init {
        val raw = prefs.userJson
        // Stored user JSON that is corrupt yields a null user instead of throwing from the
        // constructor, while the token is kept.
        user = if (raw != null) runCatching { User.from(JSONObject(raw)) }.getOrNull() else null
        if (!token.isNullOrEmpty()) {
            scope.launch { refreshAll() }
        }
    }

    fun login(username: String, password: String) {
        // The check and the assignment to true both happen synchronously on the main thread before
        // launch, so a second tap returns early.
        if (busy) return
        if (username.isBlank() || password.isBlank()) {
            message = "请输入用户名和密码"
            return
        }
        busy = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { loginResult(username, password) }
                // The new session is stored before refreshAll. refreshAll handles its own errors,
                // so busy stays true until the refresh has finished.
                applySession(result.token, result.user, result.userJson)
                refreshAll()
            } catch (error: Exception) {
                handleError(error)
            } finally {
                busy = false
            }
        }
    }

    fun register(username: String, password: String) {
        if (busy) return
        if (username.isBlank() || password.isBlank()) {
            message = "请输入用户名和密码"
            return
        }
        // Only register enforces the length; login accepts any non-blank password.
        if (password.length < 6) {
            message = "密码至少需要 6 位"
            return
        }
        busy = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { registerResult(username, password) }
                applySession(result.token, result.user, result.userJson)
                refreshAll()
            } catch (error: Exception) {
                handleError(error)
            } finally {
                busy = false
            }
        }
    }

    fun logout() {
        // The token is captured before clearSession nulls it, so the logout request can still send
        // it.
        val currentToken = token
        KuYunVpnService.stop(appContext)
        clearSession()
        if (!currentToken.isNullOrBlank()) {
            scope.launch { withContext(Dispatchers.IO) { logoutQuietly(currentToken) } }
        }
    }

    fun reload() {
        // loadingData becomes true synchronously inside the immediate launch, so repeated calls
        // while a refresh runs are ignored.
        if (loadingData) return
        scope.launch { refreshAll() }
    }

    fun updateServerUrl(raw: String) {
        val normalized = raw.trim().trimEnd('/')
        if (normalized.isBlank()) {
            message = "服务器地址不能为空"
            return
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            message = "地址需以 http:// 或 https:// 开头"
            return
        }
        prefs.baseUrl = normalized
        api.baseUrl = normalized
        serverUrl = normalized
        message = "服务器地址已保存"
    }

    fun selectNode(node: VpnNode): Boolean {
        // A null user counts as non-VIP, so VIP nodes are refused when logged out.
        if (node.isVip && user?.isVip != true) {
            message = "该节点为会员专享，请先升级套餐"
            return false
        }
        selectedNode = node
        prefs.selectedNodeId = node.id
        // Switching while connected only stops the tunnel and does not reconnect; stats are
        // re-read 800 ms later.
        if (KuYunVpnService.state.value.connected) {
            KuYunVpnService.stop(appContext)
            message = "节点已切换，请重新连接"
            scope.launch {
                delay(800)
                refreshStatsOnly()
            }
        }
        return true
    }

    fun connect(node: VpnNode, onNeedPermission: (Intent) -> Unit) {
        if (busy) return
        if (node.isVip && user?.isVip != true) {
            message = "该节点为会员专享，请先升级套餐"
            return
        }
        // prepare returns null when permission is already granted, and then the connection starts
        // directly.
        val permissionIntent = VpnService.prepare(appContext)
        if (permissionIntent != null) {
            pendingNode = node
            onNeedPermission(permissionIntent)
            return
        }
        startConnection(node)
    }

    fun onVpnPermissionResult(granted: Boolean) {
        val node = pendingNode
        pendingNode = null
        // Granted with no pending node does nothing; a denial always shows a message.
        if (granted && node != null) {
            startConnection(node)
        } else if (!granted) {
            message = "已取消 VPN 授权，无法建立连接"
        }
    }

    fun disconnect() {
        KuYunVpnService.stop(appContext)
        scope.launch {
            // Waits 900 ms after asking the service to stop before re-reading stats and sessions.
            delay(900)
            refreshStatsOnly()
        }
    }

    @JvmName("showMessage")
    fun setMessage(text: String) {
        message = text
    }

    fun clearMessage() {
        message = null
    }

    fun close() {
        scope.cancel()
    }

    private fun startConnection(node: VpnNode) {
        busy = true
        scope.launch {
            try {
                // The config is loaded before the connect request. If either call throws, the
                // service is never started, and finally resets busy.
                val config = withContext(Dispatchers.IO) { vpnConfigFor(node) }
                val result = withContext(Dispatchers.IO) { vpnConnectFor(node) }
                KuYunVpnService.start(appContext, config, result.sessionId, token.orEmpty(), api.baseUrl)
                selectedNode = node
                prefs.selectedNodeId = node.id
                // After 600 ms the service state is checked. If it is disconnected and carries a
                // message, that message is shown; if it is connected, or its message is blank,
                // stats are refreshed.
                delay(600)
                val vpnState = KuYunVpnService.state.value
                if (!vpnState.connected && vpnState.message.isNotBlank()) {
                    message = vpnState.message
                } else {
                    refreshStatsOnly()
                }
            } catch (error: Exception) {
                handleError(error)
            } finally {
                busy = false
            }
        }
    }

    private fun applySession(newToken: String, newUser: User, rawUser: JSONObject) {
        token = newToken
        user = newUser
        prefs.token = newToken
        prefs.userJson = rawUser.toString()
    }

    /**
     * The seven requests run one after another. Any failure aborts before any field is assigned,
     * so the visible state keeps its previous values together rather than mixing old and new data.
     */
    private suspend fun refreshAll() {
        loadingData = true
        try {
            val config = withContext(Dispatchers.IO) { api.appConfig() }
            val freshUser = withContext(Dispatchers.IO) { api.profile() }
            val freshNodes = withContext(Dispatchers.IO) { api.nodes() }
            val freshAnnouncements = withContext(Dispatchers.IO) { api.announcements() }
            val freshPlans = withContext(Dispatchers.IO) { api.plans() }
            val freshStats = withContext(Dispatchers.IO) { api.stats() }
            val freshSessions = withContext(Dispatchers.IO) { api.sessions() }
            appConfig = config
            user = freshUser
            prefs.userJson = freshUser.toJson().toString()
            nodes = freshNodes
            announcements = freshAnnouncements
            plans = freshPlans
            stats = freshStats
            sessions = freshSessions
            // Prefer the saved node, then the first non-VIP node, then any node.
            val savedId = prefs.selectedNodeId
            val remembered = freshNodes.firstOrNull { it.id == savedId }
            // For example, a saved id missing from the list picks the first non-VIP node, and an
            // empty list leaves the selection null.
            selectedNode = remembered
                ?: freshNodes.firstOrNull { !it.isVip }
                ?: freshNodes.firstOrNull()
        } catch (error: Exception) {
            handleError(error)
        } finally {
            loadingData = false
        }
    }

    /**
     * Stats are assigned before sessions are fetched, so a failed sessions call leaves new stats
     * beside old sessions.
     */
    private suspend fun refreshStatsOnly() {
        try {
            val freshStats = withContext(Dispatchers.IO) { api.stats() }
            stats = freshStats
            val freshSessions = withContext(Dispatchers.IO) { api.sessions() }
            sessions = freshSessions
        } catch (error: Exception) {
            handleError(error)
        }
    }

    private fun handleError(error: Exception) {
        if (error is ApiException && error.code == 401) {
            clearSession()
            message = "登录已过期，请重新登录"
        } else {
            // Exceptions without a message fall back to a generic failure text.
            message = error.message ?: "操作失败"
        }
    }

    /**
     * serverUrl, message and busy are left as they are; every data field returns to empty or null.
     */
    private fun clearSession() {
        token = null
        user = null
        nodes = emptyList()
        selectedNode = null
        announcements = emptyList()
        plans = emptyList()
        stats = null
        sessions = emptyList()
        appConfig = null
        prefs.clearSession()
    }
}
