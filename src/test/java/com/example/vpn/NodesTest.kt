/*
 * Checks the node list's free and member filters. It also checks that picking a node returns to
 * the home screen only when the user's plan allows it, with the choice kept in Prefs.
 */
package com.example.vpn

import com.example.vpn.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodesTest : AppTestBase() {
    @Test fun homeShowsAnnouncementAndFirstFreeNode() {
        login()
        assertTrue(shown("香港 01"))
        assertTrue(shown("连接时长"))
    }

    @Test fun filterAndSelectNode() {
        login()
        click("节点")
        await("共 5 条线路", substring = true)
        click("会员")
        // Waiting for a free node to disappear confirms that the member filter was applied.
        awaitGone("日本 东京")
        click("美国 洛杉矶")
        await("该节点为会员专享，请先升级套餐")
        // The refused member node leaves the stored selection at 0.
        assertEquals(0, Prefs(context).selectedNodeId)
        assertTrue(shown("香港 01"))
        click("节点")
        click("免费")
        awaitGone("美国 洛杉矶")
        click("日本 东京")
        await("连接时长")
        assertTrue(shown("日本 东京"))
        assertEquals(2, Prefs(context).selectedNodeId)
    }

    @Test fun vipUserSelectsVipNode() {
        login("vip")
        click("节点")
        await("德国 法兰克福")
        click("德国 法兰克福")
        await("当前节点")
        assertEquals(5, Prefs(context).selectedNodeId)
    }
}
