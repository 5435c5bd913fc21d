/*
 * End-to-end tests of the cart and orders against the server AppTest starts. They cover adding
 * goods and the badge, selection and quantity totals, swipe and bulk delete, and checkout with
 * address, payment and coupon choices. They also cover the checks that stop checkout, buy-now, and
 * the order list's status pages and buttons. The cart is read back from the server under
 * App.cartKey, so most steps are checked both on screen and on the server. Tests that need a
 * member call login first.
 */
package net.quaridex.jfinalshop

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import net.quaridex.jfinalshop.view.fragment.MainFragment
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment
import net.quaridex.jfinalshop.view.fragment.order.OrderFragment
import net.quaridex.jfinalshop.view.fragment.order.SettleFragment
import net.quaridex.jfinalshop.view.fragment.user.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class CartOrderTest : AppTest() {

    /**
     * Goods id to quantity in the server's cart for App.cartKey; throws if the server holds no
     * cart under that key.
     */
    private fun cart() = server.carts[App.cartKey]!!.associate { it.goods.id to it.quantity }

    /**
     * The badge of the third tab, the cart, on the main fragment, which is first in the activity's
     * manager.
     */
    private fun badge() = (activity.supportFragmentManager.fragments[0] as MainFragment).getBadgeView(2)

    /** Adds goods by the add buttons' own path, then opens the cart tab. */
    private fun openCartWith(vararg goodsIds: String) {
        // Each add goes through the activity's own add-to-cart path and waits for the reply before
        // the next one.
        goodsIds.forEach { activity.addCart(View(activity), it); Screen.idle(800) }
        tap("购物车")
    }

    /**
     * Row views by child index, so only rows laid out at the moment can be reached.
     */
    private fun row(index: Int) =
            (top().childFragmentManager.fragments.first { it is ShopCartFrgment } as ShopCartFrgment).recyclerView!!.getChildAt(index)

    private fun confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.idle()
    }

    @Test
    fun addButtonsFillTheCartAndTheBadgesFollow() {
        tap("购物车")
        assertTrue(texts().contains("购物车里面没商品了哦"))
        tap("首页")
        // Taps the first add button shown on the home list, which the next checks show is goods 7.
        tap("加购")
        tap("购物车")
        assertTrue(texts().contains("键侠 无线鼠标"))
        tap("首页")
        assertEquals(mapOf("7" to 1), cart())
        assertEquals("1", badge().text.toString())
        tap("星河 智能手机 Lite")
        tap("加入购物车")
        assertEquals(mapOf("7" to 1, "2" to 1), cart())
        assertEquals("2", shown<TextView>(R.id.main_cart_count).text.toString())
        // The badge count is still 2 after a restart.
        restart()
        assertEquals("2", badge().text.toString())
    }

    @Test
    fun cartSelectionAndQuantitiesSetTotals() {
        openCartWith("7", "4")
        assertTrue(texts().containsAll(listOf("键侠 无线鼠标", "声浪 蓝牙耳机 Pro", "￥478.90", "结算(2)")))
        // Deselecting the mouse row leaves 399.00, so the mouse costs 478.90 − 399.00 = 79.90.
        tap("键侠 无线鼠标")
        assertTrue(texts().containsAll(listOf("￥399.00", "结算(1)")))
        // Select-all toggles: all selected, then none at 0.00, then all again below.
        tap("全选")
        assertTrue(texts().containsAll(listOf("￥478.90", "结算(2)")))
        tap("全选")
        assertTrue(texts().containsAll(listOf("￥0.00", "结算(0)")))
        tap("全选")
        // Raising the mouse to 2 adds 79.90: 478.90 + 79.90 = 558.80 for 3 pieces, and the badge
        // shows 3.
        row(0).findViewById<View>(R.id.shopcart_increase).performClick()
        Screen.idle()
        assertEquals(mapOf("7" to 2, "4" to 1), cart())
        assertTrue(texts().containsAll(listOf("￥558.80", "结算(3)")))
        assertEquals("3", badge().text.toString())
        row(0).findViewById<View>(R.id.shopcart_decrease).performClick()
        Screen.idle()
        // A second decrease would drop the quantity below 1. It is refused with a toast, and the
        // server keeps 1.
        row(0).findViewById<View>(R.id.shopcart_decrease).performClick()
        assertEquals("购买商品数量不能小于1", ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("7" to 1, "4" to 1), cart())
    }

    @Test
    fun swipeDeletesOneItemAndDeletingTheSelectedAfterConfirmEmptiesTheCart() {
        openCartWith("7", "4")
        // A swipe on row 0 deletes it with no confirm step, and the totals update.
        Screen.swipe(row(0))
        assertEquals(mapOf("4" to 1), cart())
        assertTrue(texts().containsAll(listOf("￥399.00", "结算(1)")) && !texts().contains("键侠 无线鼠标"))
        // The delete button removes the selected rows only after the dialog is confirmed.
        tap("删除")
        confirm()
        assertEquals(emptyMap<String, Int>(), cart())
        assertTrue(texts().contains("购物车里面没商品了哦"))
    }

    @Test
    fun checkoutCreatesTheOrderWithTheChosenAddressAndPayment() {
        login()
        openCartWith("7", "4")
        tap("结算(2)")
        assertTrue(top() is SettleFragment)
        assertTrue(texts().containsAll(listOf("张三", "在线支付", "货到付款", "键侠 无线鼠标", "￥478.90")))
        // Chooses the second payment method, then opens the address list from the current
        // consignee and picks another.
        tap("货到付款")
        tap("张三")
        tap("李四")
        assertTrue(texts().contains("李四"))
        tap("可用优惠券")
        assertTrue(texts().containsAll(listOf("新人优惠券", "满减优惠券")) && !texts().contains("过期优惠券"))
        tap("满减优惠券")
        assertTrue(texts().contains("满减优惠券"))
        tap("可用优惠券")
        // The unused action clears the chosen coupon and brings back the prompt.
        shown<android.support.v7.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_unused, 0)
        Screen.idle()
        assertTrue(texts().contains("请选择") && !texts().contains("满减优惠券"))
        tap("可用优惠券")
        tap("新人优惠券")
        // A longer wait, so the order can be created before the checks.
        tap("提交订单", 2500)
        val order = server.members["13800138000"]!!.orders.last()
        // The order carries the second consignee, payment id "2" from the payment chosen above,
        // and status 0, the first order tab's status. It also carries the chosen coupon's code.
        assertEquals(listOf("李四", "2", 0, "CP1001"), listOf(order.receiver.consignee, order.paymentMethodId, order.status, order.couponCode))
        assertEquals(listOf("7", "4"), order.items.map { it.goods.id })
        // The ordered goods leave the cart, both on the server and on screen.
        assertEquals(emptyMap<String, Int>(), cart())
        assertTrue(texts().contains("购物车里面没商品了哦"))
    }

    @Test
    fun checkoutStopsWithoutSelectionAddressOrLogin() {
        openCartWith("7")
        tap("全选")
        // With nothing selected, the button reads 结算(0) and checkout is refused with a toast.
        tap("结算(0)")
        assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast())
        tap("全选")
        tap("结算(1)")
        // Without a login, checkout opens the login page.
        assertTrue(top() is LoginFragment)
        activity.onBackPressed()
        Screen.idle(500)
        login()
        // With no addresses, the settle page offers to create one, and submitting asks for a
        // consignee.
        server.members["13800138000"]!!.addresses.clear()
        tap("结算(1)")
        assertTrue(texts().contains("创建地址"))
        tap("提交订单")
        assertEquals("请选择收货人", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buyNowOpensCheckoutForTheGoods() {
        login()
        tap("星河 智能手机 Lite")
        tap("立即购买")
        // Buy-now skips the cart, and the settle page shows just this goods item at its price.
        assertTrue(top() is SettleFragment && texts().containsAll(listOf("星河 智能手机 Lite", "￥1499.00")))
    }

    @Test
    fun ordersShowByStatusAndTheirButtonsAct() {
        login()
        tap("我的")
        tap("待付款")
        // Pages 0 to 3 show the orders whose status equals the page index, each labelled with that
        // page's name. Page 4 shows all orders, whatever their labels.
        val names = listOf("待付款", "待审核", "待发货", "已发货", null)
        val statuses = server.members["13800138000"]!!.orders
        for (position in 0..4) {
            shown<android.support.v4.view.ViewPager>(R.id.view_pager).setCurrentItem(position, false)
            Screen.idle()
            // Neighbouring pages stay attached beside the current one, so the page is matched by
            // its position argument and must also be visible.
            val page = top().childFragmentManager.fragments.first { (it as OrderFragment).arguments!!.getInt("position") == position && it.isVisible } as OrderFragment
            val shown = page.adapter!!.list!!.map { it.status_name }
            assertEquals(if (position < 4) statuses.count { it.status == position } else statuses.size, shown.size)
            names[position]?.let { name -> assertTrue(shown.all { it == name }) }
        }
        shown<android.support.v4.view.ViewPager>(R.id.view_pager).setCurrentItem(0, false)
        Screen.idle()
        tap("去付款")
        // Paying only shows a toast.
        assertEquals("暂不支持付款", ShadowToast.getTextOfLatestToast())
        shown<android.support.v4.view.ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        Screen.idle()
        val pending = statuses.first { it.status == 1 }
        tap("取消订单")
        confirm()
        // Confirming the cancel sets the server order's status to 5. It was the only status-1
        // order here, so that page empties.
        assertEquals(5, pending.status)
        val page = top().childFragmentManager.fragments.first { it.isVisible && (it as OrderFragment).arguments!!.getInt("position") == 1 } as OrderFragment
        assertEquals(0, page.adapter!!.itemCount)
        assertTrue(!texts().contains("取消订单"))
    }
}
