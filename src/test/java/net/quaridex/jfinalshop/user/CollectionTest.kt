package net.quaridex.jfinalshop.user

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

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

        // A finger drags the item across the list and lets go.
        val list = list()!!
        val item = list.getChildAt(0)
        val y = item.top + item.height / 2f
        var t = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 20f)
        for (i in 1..10) { t += 10; touch(MotionEvent.ACTION_MOVE, 20f + i * 30) }
        touch(MotionEvent.ACTION_UP, 320f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Screen.idle()
        assertEquals(0, list.childCount)
        assertTrue(texts().contains("没有收藏的商品咯"))
        assertEquals(listOf<String>(), member.favorites.map { it.name })
    }
}
