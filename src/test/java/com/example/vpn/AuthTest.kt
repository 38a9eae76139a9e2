/*
 * Drives sign-in, registration, sign-out and the server address through the screens against the
 * stub server. It then checks each outcome through Prefs and direct ApiClient calls.
 */
package com.example.vpn

import com.example.vpn.core.ApiClient
import com.example.vpn.core.ApiException
import com.example.vpn.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTestBase() {
    @Test fun loginStoresTokenAndOpensHome() {
        login()
        // A profile fetch with the stored token proves the token was saved and that the server
        // accepts it.
        assertEquals("演示用户", ApiClient(Prefs(context)).profile().nickname)
    }

    @Test fun loginRefusalsShowInBanner() {
        launch()
        click("登 录")
        await("请输入用户名和密码")
        type(0, "demo"); type(1, "wrong")
        click("登 录")
        await("用户名或密码错误")
        assertFalse(shown("首页"))
        // A refused login leaves no token stored.
        assertNull(Prefs(context).token)
    }

    @Test fun registerSignsInAndRefusesDuplicate() {
        launch()
        click("注册")
        // The three fields are username, password and confirmation. The mismatch and the short
        // password are reported first, and after them the server's duplicate-name refusal for
        // demo.
        type(0, "alice"); type(1, "secret1"); type(2, "secret2")
        click("注册并登录")
        await("两次输入的密码不一致")
        type(1, "12345"); type(2, "12345")
        click("注册并登录")
        await("密码至少需要 6 位")
        type(0, "demo"); type(1, "secret1"); type(2, "secret1")
        click("注册并登录")
        await("用户名已存在")
        type(0, "alice")
        click("注册并登录")
        await("首页")
        assertEquals("alice", ApiClient(Prefs(context)).profile().username)
    }

    @Test fun logoutRevokesTokenOnServer() {
        login()
        val token = Prefs(context).token!!
        click("我的")
        click("退出登录")
        click("退出")
        await("登 录")
        assertNull(Prefs(context).token)
        val stale = Prefs(context).apply { this.token = token }
        val error = assertThrows(ApiException::class.java) {
            // The revoke may reach the server after the sign-in screen shows, so the stale token
            // is tried up to 50 times, 100 ms apart, before the test gives up.
            repeat(50) { ApiClient(stale).profile(); Thread.sleep(100) }
        }
        assertEquals(401, error.code)
    }

    @Test fun expiredTokenReturnsToSignIn() {
        // The server does not know this token and refuses it with 401; the app must then show
        // sign-in and clear the token.
        Prefs(context).token = "revoked"
        launch()
        await("登录已过期，请重新登录")
        assertTrue(shown("登 录"))
        assertNull(Prefs(context).token)
    }

    @Test fun serverAddressIsSetBeforeSignIn() {
        launch("http://127.0.0.1:9")
        click("服务器设置")
        // With server settings open, the address is the third field. The trailing slash is typed
        // so that the check below shows it stripped.
        type(2, "$baseUrl/")
        type(0, "demo"); type(1, "123456")
        click("登 录")
        await("首页")
        assertEquals(baseUrl, Prefs(context).baseUrl)
        assertNotNull(Prefs(context).token)
    }
}
