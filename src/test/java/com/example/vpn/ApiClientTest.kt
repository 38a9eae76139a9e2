/*
 * Checks that ApiClient turns each kind of bad reply into an ApiException with the expected
 * message. It uses a throwaway JDK HttpServer that answers four paths with fixed status and body
 * pairs. client builds a fresh ApiClient on the app's Prefs pointed at a given address, and
 * failure runs one call on it and returns the exception that call must throw.
 */
package com.example.vpn

import com.example.vpn.core.ApiClient
import com.example.vpn.core.ApiException
import com.example.vpn.core.Prefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The envelope rules that every job's request rests on, against replies the stub never sends. */
class ApiClientTest : AppTestBase() {
    private fun client(url: String) = ApiClient(Prefs(context)).apply { baseUrl = url }

    private fun failure(url: String, call: (ApiClient) -> Unit) =
        assertThrows(ApiException::class.java) { call(client(url)) }

    @Test fun everyFailureBecomesApiException() {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        val raw = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val replies = mapOf("/api/user/profile" to (200 to "<html>"), "/api/user/stats" to (500 to ""),
            "/api/plans" to (200 to "{\"message\":\"x\"}"), "/api/announcements" to (200 to "{\"code\":0,\"data\":null}"))
        raw.createContext("/") { exchange ->
            val (status, text) = replies.getValue(exchange.requestURI.path)
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked one.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        raw.start()
        try {
            val url = "http://127.0.0.1:${raw.address.port}"
            assertEquals("服务器返回格式异常", failure(url) { it.profile() }.message)
            assertEquals("服务器无响应（HTTP 500）", failure(url) { it.stats() }.message)
            // A JSON reply without code still fails, keeping its message and reporting code -1.
            failure(url) { it.plans() }.let { assertEquals("x", it.message); assertEquals(-1, it.code) }
            // Code 0 with null data counts as success and yields an empty list.
            assertTrue(client(url).announcements().isEmpty())
        } finally {
            raw.stop(0)
        }
        assertEquals("无法连接服务器，请检查地址与网络", failure("http://127.0.0.1:9") { it.appConfig() }.message)
    }
}
