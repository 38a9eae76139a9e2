/*
 * Runs the connect and disconnect flow end to end. The test grants or refuses VPN consent, catches
 * the intent the app passes to startService, and drives KuYunVpnService with that intent through
 * Robolectric. ShadowTunBuilder makes establish return a pipe, so the tunnel opens without a
 * kernel interface. Results are read from the shared KuYunVpnService.state, from the screen and
 * from the stub server's sessions.
 */
package com.example.vpn

import android.app.Activity
import android.content.Intent
import com.example.vpn.core.ApiClient
import com.example.vpn.core.Prefs
import com.example.vpn.model.VpnConfig
import com.example.vpn.vpn.KuYunVpnService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@Config(shadows = [ShadowTunBuilder::class])
class VpnTest : AppTestBase() {
    /** Waits for the app's next startService call and returns its intent, as the system gets it. */
    private fun startedService(): Intent {
        // Polls for up to 15 seconds, idling the main looper each time so that queued work can
        // issue the call.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            shadowOf(context as android.app.Application).nextStartedService?.let { return it }
            check(System.currentTimeMillis() < end) { "no service started" }
            Thread.sleep(20)
        }
    }

    /** Signs in, grants VPN permission when asked, and runs the service the app starts. */
    private fun connect(): ServiceController<KuYunVpnService> {
        // A non-null prepare result means consent is still needed, so the app has to launch the
        // consent dialog.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService.PREPARE"))
        login()
        click("连接")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("android.net.VpnService.PREPARE", request.intent.action)
            // Answering with RESULT_OK stands for the user granting consent.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        val intent = startedService()
        assertEquals(KuYunVpnService.ACTION_CONNECT, intent.action)
        assertEquals("香港 01", JSONObject(intent.getStringExtra("extra_config")!!).getString("node_name"))
        // Robolectric only records startService, so the service is built here with the captured
        // intent and given start id 1.
        return Robolectric.buildService(KuYunVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun connectOpensTunnelAndSession() {
        val service = connect()
        assertTrue(KuYunVpnService.state.value.connected)
        await("已安全连接")
        assertEquals("connected", ApiClient(Prefs(context)).sessions().single().status)
        // A second connect while the tunnel is open leaves it shown as connected.
        val open = KuYunVpnService.state.value
        KuYunVpnService.start(context, VpnConfig.fromExtra(JSONObject()), 2, "token", baseUrl)
        // The second intent is delivered to the same service instance with start id 2.
        service.withIntent(startedService()).startCommand(0, 2)
        assertEquals(open, KuYunVpnService.state.value)
    }

    @Test fun disconnectStopsServiceAndEndsSession() {
        val service = connect()
        await("断开")
        click("断开")
        val stop = startedService()
        // The stop intent goes to the service instance that is already running, as the system
        // would deliver it.
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(KuYunVpnService.state.value.connected)
        await("未连接")
        val api = ApiClient(Prefs(context))
        val end = System.currentTimeMillis() + 10_000
        // The server may end the session after the screen already shows disconnected, so its
        // status is polled for up to 10 seconds.
        while (api.sessions().single().status == "connected" && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals("disconnected", api.sessions().single().status)
    }

    @Test fun deniedPermissionStartsNothing() {
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService.PREPARE"))
        login()
        click("连接")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        }
        await("已取消 VPN 授权，无法建立连接")
        // With consent refused, the app must not ask for the service at all, and no session may be
        // opened on the server.
        assertEquals(null, shadowOf(context as android.app.Application).nextStartedService)
        assertTrue(ApiClient(Prefs(context)).sessions().isEmpty())
    }

    @Test fun switchingNodeWhileConnectedStopsTunnel() {
        connect()
        click("节点")
        await("日本 东京")
        click("日本 东京")
        await("节点已切换，请重新连接")
        // Switching nodes while connected makes the app send the disconnect action to the service.
        assertEquals(KuYunVpnService.ACTION_DISCONNECT, startedService().action)
    }

    @Test fun unreadableConfigStopsWithMessage() {
        // The intent is built by hand, with no sign-in, to feed the service a config extra that is
        // not JSON.
        val intent = Intent(context, KuYunVpnService::class.java)
            .setAction(KuYunVpnService.ACTION_CONNECT).putExtra("extra_config", "not json")
        Robolectric.buildService(KuYunVpnService::class.java, intent).create().startCommand(0, 1)
        assertEquals("连接配置解析失败", KuYunVpnService.state.value.message)
        assertFalse(KuYunVpnService.state.value.connected)
    }
}
