/*
 * Wraps a JSON HTTP API for accounts, nodes, announcements, plans, stats, sessions and VPN connect
 * or disconnect. Each public method builds a path and an optional JSON body, calls request, and
 * maps the returned data into a model, using an empty object or list when data is missing or
 * shaped differently. request sends the call to baseUrl, adds the stored bearer token unless auth
 * is off, and accepts only an envelope whose code is 0. Every failure reaches callers as
 * ApiException, and each call blocks its thread.
 */
package com.example.vpn.core

import com.example.vpn.model.Announcement
import com.example.vpn.model.AppConfig
import com.example.vpn.model.ConnectResult
import com.example.vpn.model.LoginResult
import com.example.vpn.model.PlanInfo
import com.example.vpn.model.SessionInfo
import com.example.vpn.model.Stats
import com.example.vpn.model.User
import com.example.vpn.model.VpnConfig
import com.example.vpn.model.VpnNode
import com.example.vpn.model.mapObjects
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val prefs: Prefs) {

    /**
     * Copied from prefs once, at construction; later changes to prefs.baseUrl take effect only if
     * this property is reassigned, since request reads it on every call.
     */
    var baseUrl: String = prefs.baseUrl

    // ---- 认证 ----
    fun login(username: String, password: String): LoginResult {
        val body = JSONObject().put("username", username).put("password", password)
        // auth is off because no token exists yet; sessionFrom turns the returned token and user
        // into a LoginResult.
        return sessionFrom(request("POST", "/api/auth/login", body, auth = false))
    }

    fun register(username: String, password: String, nickname: String): LoginResult {
        val body = JSONObject()
            .put("username", username).put("password", password).put("nickname", nickname)
        return sessionFrom(request("POST", "/api/auth/register", body, auth = false))
    }

    fun logoutWithToken(token: String) {
        // Sends the given token instead of prefs.token, so this session is ended even if the
        // stored token differs or is blank.
        request("POST", "/api/auth/logout", JSONObject(), tokenOverride = token)
    }

    // ---- 用户 ----
    fun profile(): User = User.from(request("GET", "/api/user/profile") as? JSONObject ?: JSONObject())

    // ---- 公共 ----
    fun appConfig(): AppConfig = AppConfig.from(
        request("GET", "/api/common/config", auth = false) as? JSONObject ?: JSONObject()
    )

    // ---- 节点 / 公告 / 套餐 ----
    fun nodes(type: String = "all"): List<VpnNode> {
        val data = request("GET", "/api/nodes?type=$type") as? JSONObject ?: JSONObject()
        // Nodes come from data.list; a missing list gives an empty result, not an error.
        return data.optJSONArray("list")?.mapObjects(VpnNode::from) ?: emptyList()
    }

    /**
     * This endpoint's data is a JSON array; null data or any other shape yields an empty list.
     */
    fun announcements(): List<Announcement> =
        (request("GET", "/api/announcements", auth = false) as? JSONArray)
            ?.mapObjects(Announcement::from) ?: emptyList()

    fun plans(): List<PlanInfo> =
        (request("GET", "/api/plans", auth = false) as? JSONArray)
            ?.mapObjects(PlanInfo::from) ?: emptyList()

    // ---- 流量 / 会话 ----
    fun stats(): Stats = Stats.from(request("GET", "/api/user/stats") as? JSONObject ?: JSONObject())

    fun sessions(): List<SessionInfo> =
        (request("GET", "/api/vpn/sessions") as? JSONArray)
            ?.mapObjects(SessionInfo::from) ?: emptyList()

    // ---- VPN ----
    fun vpnConfig(nodeId: Int): VpnConfig =
        VpnConfig.fromApi(request("GET", "/api/vpn/config?node_id=$nodeId") as? JSONObject ?: JSONObject())

    fun vpnConnect(nodeId: Int): ConnectResult {
        val data = request("POST", "/api/vpn/connect", JSONObject().put("node_id", nodeId)) as? JSONObject
            ?: JSONObject()
        return ConnectResult(
            sessionId = data.optInt("session_id"),
            nodeId = data.optInt("node_id"),
            startedAt = data.optString("started_at"),
            demo = data.optBoolean("demo", true),
        )
    }

    fun vpnDisconnect(sessionId: Int) {
        request("POST", "/api/vpn/disconnect", JSONObject().put("session_id", sessionId))
    }

    private fun sessionFrom(data: Any?): LoginResult {
        // Null or non-object data becomes an empty object, so token and expiresAt come out as
        // empty strings instead of throwing.
        val obj = data as? JSONObject ?: JSONObject()
        val userJson = obj.optJSONObject("user") ?: JSONObject()
        return LoginResult(
            token = obj.optString("token"),
            expiresAt = obj.optString("expires_at"),
            user = User.from(userJson),
            userJson = userJson,
        )
    }

    /**
     * 通用请求：返回统一响应 data 的 Any（JSONObject / JSONArray / null）。
     * 出错抛 ApiException（含业务 code 与 HTTP/连接错误）。
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        tokenOverride: String? = null,
    ): Any? {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 15_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "KuYunVPN-Android/1.0")
                if (auth) {
                    // tokenOverride wins over the stored token; if the result is null or blank, no
                    // Authorization header is sent.
                    val t = tokenOverride ?: prefs.token
                    if (!t.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $t")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // doOutput must be set before outputStream is opened; the body is written as
                    // UTF-8 JSON text.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conn.responseCode
            // The HTTP status only selects the stream: a non-2xx reply whose envelope has code 0
            // still succeeds.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // A null errorStream becomes an empty string, which the blank check below turns into
            // an ApiException.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (text.isBlank()) {
                throw ApiException("服务器无响应（HTTP $status）")
            }
            val json = try {
                // Only a JSON object envelope is accepted; a top-level array or plain text is a
                // format error.
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("服务器返回格式异常")
            }
            // A missing code counts as -1, so only an explicit 0 succeeds; code 401 throws
            // ApiException with code 401 and the server's message.
            val code = json.optInt("code", -1)
            if (code != 0) throw ApiException(json.optString("message", "请求失败"), code)
            val data = json.opt("data")
            // JSON null becomes Kotlin null, so the callers' as? casts fall back to their
            // defaults.
            if (data == null || data == JSONObject.NULL) null else data
        } catch (e: ApiException) {
            // Rethrown unchanged so the handlers below do not replace the server's message and
            // code.
            throw e
        } catch (e: IOException) {
            // Timeouts and refused connections are IOExceptions and end up here, with code -1.
            throw ApiException("无法连接服务器，请检查地址与网络")
        } catch (e: Exception) {
            throw ApiException(e.message ?: "网络请求失败")
        } finally {
            // Runs on success and on every failure, after the response body has been read.
            conn.disconnect()
        }
    }
}
