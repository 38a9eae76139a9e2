/*
 * Checks the profile screen against the stub server: the user details, the plan list, refreshing
 * the session list, and the server address form.
 */
package com.example.vpn

import com.example.vpn.core.ApiClient
import com.example.vpn.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTestBase() {
    @Test fun profileShowsUserAndPlans() {
        login()
        click("我的")
        await("@demo")
        assertTrue(shown("演示用户"))
        assertTrue(shown("年度会员"))
        assertTrue(shown("暂无连接记录"))
    }

    @Test fun reloadFetchesNewSessions() {
        login()
        click("我的")
        await("暂无连接记录")
        // The session is opened directly through the API, so only the refresh can bring it onto
        // the screen.
        ApiClient(Prefs(context)).vpnConnect(1)
        click("刷新")
        await("在线")
        assertTrue(shown("香港 01"))
    }

    @Test fun serverAddressIsCheckedAndSaved() {
        login()
        click("我的")
        type(0, "ftp://127.0.0.1")
        click("保存")
        await("地址需以 http:// 或 https:// 开头")
        assertEquals(baseUrl, Prefs(context).baseUrl)
        type(0, "http://127.0.0.1:9/")
        click("保存")
        await("服务器地址已保存")
        // The saved address loses its trailing slash.
        assertEquals("http://127.0.0.1:9", Prefs(context).baseUrl)
    }
}
