package net.quaridex.jfinalshop.user

import android.content.Intent
import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.Screen
import net.quaridex.jfinalshop.view.fragment.MainFragment
import net.quaridex.jfinalshop.view.fragment.order.OrderListFragment
import net.quaridex.jfinalshop.view.fragment.user.AddressListFragment
import net.quaridex.jfinalshop.view.fragment.user.CollectionFragment
import net.quaridex.jfinalshop.view.fragment.user.CouponListFragment
import net.quaridex.jfinalshop.view.fragment.user.LoginFragment
import net.quaridex.jfinalshop.view.fragment.user.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MineTest : AccountTest() {
    private val entries = listOf("待付款", "待审核", "待发货", "待收货", "全部订单", "收货地址", "优惠券", "我的收藏", "设置")

    private fun opened() = entries.map { tap(it); top().javaClass.also { back() } }

    @Test
    fun entriesOpenTheirScreensOrTheLogin() {
        tap("我的", 300)
        assertEquals("登录/注册", texts()[0])
        assertEquals(entries.map { LoginFragment::class.java }, opened())

        login()
        activity.sendBroadcast(Intent(App.ACTION_LOGIN))
        Screen.idle(100)
        assertEquals(phone, texts()[0])
        assertEquals(List(5) { OrderListFragment::class.java } + listOf(AddressListFragment::class.java,
            CouponListFragment::class.java, CollectionFragment::class.java, SettingFragment::class.java), opened())
    }

    @Test
    fun expiredLoginLogsOutAndOpensTheLogin() {
        login()
        tap("我的", 300)
        server.tokens.clear()
        tap("收货地址")

        assertTrue(top() is LoginFragment)
        assertNull(App.token)
        assertNull(App.user)
        assertNull(prefs().getString("token", null))
        assertNull(prefs().getString("user", null))
        back()
        back()
        assertTrue(top() is MainFragment)
        assertEquals("登录/注册", texts()[0])
    }
}
