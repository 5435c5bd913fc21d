package net.quaridex.jfinalshop.user

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CollectionTest : AccountTest() {

    @Test
    fun collectListAndSwipeAway() {
        login()
        tap("键侠 无线鼠标")
        click(R.id.goods_collection)
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("无线鼠标"), member.favorites.map { it.name })

        back()
        tap("我的", 300)
        tap("我的收藏")
        assertEquals(listOf("我的收藏", "键侠 无线鼠标", "个", "￥79.90", "加购"), texts())

        val list = list()!!
        Screen.swipe(list.getChildAt(0))
        assertEquals(0, list.childCount)
        assertTrue(texts().contains("没有收藏的商品咯"))
        assertEquals(listOf<String>(), member.favorites.map { it.name })
    }
}
