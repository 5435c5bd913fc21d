package net.quaridex.jfinalshop.user

import net.quaridex.jfinalshop.Screen
import org.junit.Assert.assertEquals
import org.junit.Test

class CouponTest : AccountTest() {

    @Test
    fun tabsListUnusedThenUsedCoupons() {
        login()
        tap("我的", 300)
        tap("优惠券")
        tap("已用")
        val pages = top().childFragmentManager.fragments.map { Screen.texts(list(it.view!!)!!) }
        val shown = listOf(false, true).map { used ->
            member.coupons.filter { it.used == used }.flatMap {
                listOf("￥" + it.amount, "自营门店专用", it.name, "有效期:${it.beginDate.toLocalDate()} - ${it.endDate.toLocalDate()}")
            }
        }
        assertEquals(shown, pages)
    }
}
