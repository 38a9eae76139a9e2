/*
 * Runs a TUN-mode VPN service whose connection status is published through a process-wide state
 * flow. Callers use start and stop, which send CONNECT or DISCONNECT intents that onStartCommand
 * routes to handleConnect or handleDisconnect. handleConnect builds and establishes the tunnel
 * interface from a JSON config carried in the intent, and saves the session id, token and base
 * URL. handleDisconnect closes the interface, resets the state and reports the ended session to
 * the backend on a background thread using those saved values.
 */
package com.example.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.example.vpn.model.VpnConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * 酷云VPN — TUN 模式 VPN 服务
 */
class KuYunVpnService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.example.vpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.example.vpn.action.DISCONNECT"
        private const val EXTRA_CONFIG = "extra_config"
        private const val EXTRA_SESSION_ID = "extra_session_id"
        private const val EXTRA_TOKEN = "extra_token"
        private const val EXTRA_BASE_URL = "extra_base_url"

        /** 全局可订阅状态 */
        val state = MutableStateFlow(VpnState())

        fun start(context: Context, config: VpnConfig, sessionId: Int, token: String, baseUrl: String) {
            // An open tunnel keeps its state, as the service ignores a second CONNECT.
            if (!state.value.connected) state.value = VpnState(connecting = true, nodeName = config.nodeName, demo = config.demo)
            val intent = Intent(context, KuYunVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_CONFIG, config.toExtraJson().toString())
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_BASE_URL, baseUrl)
            }
            context.startService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, KuYunVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private var sessionId: Int = 0
    private var startedAt: Long = 0
    private var authToken: String = ""
    private var apiBaseUrl: String = ""

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent; an
     * unknown or null action stops the service only when no tunnel is open.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> handleConnect(intent)
            ACTION_DISCONNECT -> handleDisconnect()
            else -> if (tun == null) stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun handleConnect(intent: Intent) {
        // A second CONNECT while a tunnel is open is ignored.
        if (tun != null) return

        // 1) 解析配置
        val cfg = try {
            // A missing extra parses as "{}"; any parse failure sets an error message and stops
            // the service.
            VpnConfig.fromExtra(JSONObject(intent.getStringExtra(EXTRA_CONFIG) ?: "{}"))
        } catch (e: Exception) {
            state.value = VpnState(message = "连接配置解析失败")
            stopSelf(); return
        }
        sessionId = intent.getIntExtra(EXTRA_SESSION_ID, 0)
        authToken = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        apiBaseUrl = intent.getStringExtra(EXTRA_BASE_URL).orEmpty()

        // 2) 建立 TUN
        val builder = Builder()
            .setSession("酷云VPN")
            .setMtu(cfg.mtu.coerceIn(1280, 1500))

        // 给隧道接口地址（用基本 CIDR 解析）
        splitCidr(cfg.address)?.let { (ip, prefix) ->
            runCatching { builder.addAddress(ip, prefix) }
        }
        // Each DNS server is added on its own, so one bad entry does not block the rest.
        cfg.dns.forEach { dns -> runCatching { builder.addDnsServer(dns) } }

        // 真实模式：默认全网路由；演示模式只挂接口不接流量
        if (!cfg.demo) {
            // Both routes share one runCatching, so if the IPv4 route throws, the IPv6 route is
            // never added.
            runCatching {
                builder.addRoute("0.0.0.0", 0)
                builder.addRoute("::", 0)
            }
        }

        // A thrown exception is mapped to null, so both failure paths reach the error branch
        // below.
        tun = try { builder.establish() } catch (e: Exception) { null }
        if (tun == null) {
            state.value = VpnState(message = "建立 TUN 失败，请确认已授权 VPN 权限")
            stopSelf(); return
        }
        startedAt = System.currentTimeMillis()

        state.value = VpnState(connected = true, nodeName = cfg.nodeName, demo = cfg.demo, startedAt = startedAt)
    }

    private fun handleDisconnect() {
        tun?.let { runCatching { it.close() } }
        tun = null
        // The id is copied before the reset so the report still names the ended session.
        val sid = sessionId
        sessionId = 0; startedAt = 0
        state.value = VpnState()
        reportDisconnect(sid)
        stopSelf()
    }

    override fun onRevoke() {
        handleDisconnect()
        super.onRevoke()
    }

    override fun onDestroy() {
        tun?.let { runCatching { it.close() } }
        tun = null
        if (state.value.connected) state.value = VpnState()
        super.onDestroy()
    }

    /** 通知后端会话已断开（上传/下载字节数固定为 0） */
    private fun reportDisconnect(session: Int) {
        // Skipped when there is no session, token or base URL, for example on a disconnect before
        // any connect.
        if (session <= 0 || authToken.isBlank() || apiBaseUrl.isBlank()) return
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // Trailing slashes are removed so exactly one slash precedes the path.
                val url = URL(apiBaseUrl.trimEnd('/') + "/api/vpn/disconnect")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000; doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Authorization", "Bearer $authToken")
                }
                val payload = JSONObject()
                    .put("session_id", session)
                    .put("upload_bytes", 0)
                    .put("download_bytes", 0)
                    .toString()
                conn.outputStream.use { it.write(payload.toByteArray()) }
                // Reading responseCode sends the request and waits for the reply; any failure is
                // dropped.
                conn.responseCode
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun splitCidr(value: String): Pair<String, Int>? {
        val parts = value.trim().split("/")
        val ip = parts.getOrNull(0)?.trim().orEmpty()
        if (ip.isEmpty()) return null
        val prefix = parts.getOrNull(1)?.toIntOrNull() ?: if (ip.contains(":")) 128 else 32
        return ip to prefix
    }
}
