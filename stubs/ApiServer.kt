/*
 * Stand-in for the app's outside HTTP API server (not part of the app). A small working replacement
 * on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, holding users, tokens, nodes and VPN
 * sessions in memory. Every reply is the envelope {code, message, data} that core/ApiClient reads;
 * code 0 is success, and a missing or revoked bearer token gives HTTP and code 401.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ApiServerKt -Dexec.classpathScope=test -Dexec.args=8000
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val code: Int, message: String) : Exception(message)

class UserRecord(val id: Int, val username: String, val password: String, val nickname: String, val vip: Boolean) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("username", username).put("nickname", nickname).put("email", JSONObject.NULL)
        .put("plan_id", if (vip) 2 else 1).put("plan_name", if (vip) "月度会员" else "免费版")
        .put("plan_expire_at", if (vip) time(System.currentTimeMillis() + 30 * DAY) else JSONObject.NULL)
        .put("plan_expire_days", if (vip) 30 else 0).put("is_vip", vip)
}

class Node(val id: Int, val name: String, val country: String, val code: String, val city: String, val flag: String,
           val host: String, val latency: Int, val load: Int, val vip: Boolean) {
    /** Raw X25519 public key of the node's own key pair, as WireGuard writes it. */
    val publicKey: String = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
        .let { Base64.getEncoder().encodeToString(it.copyOfRange(it.size - 32, it.size)) }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("country", country).put("country_code", code).put("city", city)
        .put("flag", flag).put("host", host).put("port", 51820).put("protocol", "wireguard")
        .put("address", "10.66.$id.2/32").put("dns", JSONArray(listOf("1.1.1.1", "8.8.8.8"))).put("mtu", 1420)
        .put("load_percent", load).put("latency_ms", latency).put("is_vip", vip).put("endpoint", "$host:51820")
}

class Session(val id: Int, val username: String, val node: Node, val startedAt: Long) {
    var endedAt: Long? = null
    var upload = 0L
    var download = 0L

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("node_name", node.name).put("status", if (endedAt == null) "connected" else "disconnected")
        .put("upload_bytes", upload).put("download_bytes", download).put("started_at", time(startedAt))
        .put("ended_at", endedAt?.let(::time) ?: JSONObject.NULL)
}

const val DAY = 86_400_000L

fun time(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))

class ApiServer {
    private val users = ConcurrentHashMap<String, UserRecord>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessions = mutableListOf<Session>()
    private val nodes = listOf(
        Node(1, "香港 01", "中国香港", "HK", "香港", "🇭🇰", "hk1.example.net", 38, 42, false),
        Node(2, "日本 东京", "日本", "JP", "东京", "🇯🇵", "jp1.example.net", 72, 35, false),
        Node(3, "新加坡 01", "新加坡", "SG", "新加坡", "🇸🇬", "sg1.example.net", 96, 58, false),
        Node(4, "美国 洛杉矶", "美国", "US", "洛杉矶", "🇺🇸", "us1.example.net", 168, 27, true),
        Node(5, "德国 法兰克福", "德国", "DE", "法兰克福", "🇩🇪", "de1.example.net", 215, 19, true),
    )

    init {
        users["demo"] = UserRecord(1, "demo", "123456", "演示用户", false)
        users["vip"] = UserRecord(2, "vip", "123456", "会员用户", true)
    }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> handle(exchange) }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, envelope) = try {
            200 to JSONObject().put("code", 0).put("message", "ok").put("data", route(exchange) ?: JSONObject.NULL)
        } catch (e: ApiError) {
            (if (e.code in 400..599) e.code else 200) to JSONObject().put("code", e.code).put("message", e.message)
        }
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any? {
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /api/auth/login" -> {
                val user = users[body.optString("username")]
                if (user == null || user.password != body.optString("password")) throw ApiError(1001, "用户名或密码错误")
                issue(user)
            }
            "POST /api/auth/register" -> {
                val username = body.optString("username")
                if (!Regex("[A-Za-z0-9_]{3,20}").matches(username)) throw ApiError(1002, "用户名需为 3-20 位字母、数字或下划线")
                if (body.optString("password").length < 6) throw ApiError(1003, "密码至少需要 6 位")
                val user = UserRecord(users.size + 1, username, body.optString("password"),
                    body.optString("nickname").ifBlank { username }, false)
                if (users.putIfAbsent(username, user) != null) throw ApiError(1004, "用户名已存在")
                issue(user)
            }
            "POST /api/auth/logout" -> { tokens.remove(bearer(exchange)); null }
            "GET /api/user/profile" -> user(exchange).toJson()
            "GET /api/user/stats" -> stats(user(exchange))
            "GET /api/common/config" -> JSONObject().put("app_name", "酷云VPN").put("version", "1.0.0")
                .put("demo_mode", true).put("notice", "演示服务器：隧道只在本机建立")
            "GET /api/nodes" -> {
                user(exchange)
                val list = when (query["type"]) { "free" -> nodes.filter { !it.vip }; "vip" -> nodes.filter { it.vip }; else -> nodes }
                JSONObject().put("list", JSONArray(list.map { it.toJson() }))
            }
            "GET /api/announcements" -> JSONArray(listOf(
                JSONObject().put("id", 2).put("title", "新节点上线").put("content", "新增德国法兰克福会员节点")
                    .put("type", "update").put("is_top", true).put("create_time", time(System.currentTimeMillis() - DAY)),
                JSONObject().put("id", 1).put("title", "欢迎使用酷云VPN").put("content", "当前为演示隧道模式")
                    .put("type", "notice").put("is_top", false).put("create_time", time(System.currentTimeMillis() - 3 * DAY)),
            ))
            "GET /api/plans" -> JSONArray(listOf(
                JSONObject().put("id", 1).put("name", "免费版").put("price", 0).put("days", 0).put("max_devices", 1)
                    .put("description", "免费节点，长期有效").put("badge", ""),
                JSONObject().put("id", 2).put("name", "月度会员").put("price", 18).put("days", 30).put("max_devices", 3)
                    .put("description", "全部节点，不限流量").put("badge", "热门"),
                JSONObject().put("id", 3).put("name", "年度会员").put("price", 168.8).put("days", 365).put("max_devices", 5)
                    .put("description", "全部节点，优先线路").put("badge", "超值"),
            ))
            "GET /api/vpn/sessions" -> user(exchange).let { u ->
                synchronized(sessions) { JSONArray(sessions.filter { it.username == u.username }.reversed().map { it.toJson() }) }
            }
            "GET /api/vpn/config" -> {
                val node = allowedNode(user(exchange), query["node_id"]?.toIntOrNull())
                JSONObject().put("demo", true).put("protocol", "wireguard").put("node_name", node.name)
                    .put("interface", JSONObject().put("address", "10.66.${node.id}.2/32")
                        .put("dns", JSONArray(listOf("1.1.1.1", "8.8.8.8"))).put("mtu", 1420))
                    .put("peer", JSONObject().put("endpoint", "${node.host}:51820").put("public_key", node.publicKey))
                    .put("hint", "演示模式：仅建立本地 TUN")
            }
            "POST /api/vpn/connect" -> {
                val user = user(exchange)
                val node = allowedNode(user, body.optInt("node_id"))
                val session = synchronized(sessions) {
                    Session(sessions.size + 1, user.username, node, System.currentTimeMillis()).also { sessions += it }
                }
                JSONObject().put("session_id", session.id).put("node_id", node.id)
                    .put("started_at", time(session.startedAt)).put("demo", true)
            }
            "POST /api/vpn/disconnect" -> {
                val user = user(exchange)
                val session = synchronized(sessions) { sessions.firstOrNull { it.id == body.optInt("session_id") && it.username == user.username } }
                    ?: throw ApiError(404, "会话不存在")
                if (session.endedAt == null) {
                    session.endedAt = System.currentTimeMillis()
                    session.upload = body.optLong("upload_bytes")
                    session.download = body.optLong("download_bytes")
                }
                session.toJson()
            }
            else -> throw ApiError(404, "接口不存在")
        }
    }

    private fun issue(user: UserRecord): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.username
        return JSONObject().put("token", token).put("expires_at", time(System.currentTimeMillis() + 7 * DAY))
            .put("user", user.toJson())
    }

    private fun bearer(exchange: HttpExchange): String =
        exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun user(exchange: HttpExchange): UserRecord =
        tokens[bearer(exchange)]?.let { users[it] } ?: throw ApiError(401, "未登录或登录已过期")

    private fun allowedNode(user: UserRecord, id: Int?): Node {
        val node = nodes.firstOrNull { it.id == id } ?: throw ApiError(404, "节点不存在")
        if (node.vip && !user.vip) throw ApiError(403, "该节点为会员专享，请先升级套餐")
        return node
    }

    private fun stats(user: UserRecord): JSONObject = synchronized(sessions) {
        val own = sessions.filter { it.username == user.username }
        val now = System.currentTimeMillis()
        val up = own.sumOf { it.upload }
        val down = own.sumOf { it.download }
        JSONObject().put("session_count", own.size).put("upload_bytes", up).put("download_bytes", down)
            .put("total_bytes", up + down).put("online_seconds", own.sumOf { ((it.endedAt ?: now) - it.startedAt) / 1000 })
    }
}

fun main(args: Array<String>) {
    val server = ApiServer().start(args.firstOrNull()?.toIntOrNull() ?: 8000)
    println("API stand-in on http://127.0.0.1:${server.address.port}")
}
