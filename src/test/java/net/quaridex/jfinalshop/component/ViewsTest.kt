package net.quaridex.jfinalshop.component

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import net.quaridex.jfinalshop.AppTest
import net.quaridex.jfinalshop.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app's custom views on its running main screen, moved by touch events. */
class ViewsTest : AppTest() {

    @Test
    fun edgeSlideMovesContentAndPastAThirdToastsElseSpringsBack() {
        val slide = activity.findViewById<View>(R.id.fragment_content).parent as SlideLayout
        val y = slide.height - 20f
        gesture(slide, y, 5f, 40f, 105f, 105f)
        assertEquals(-50, slide.scrollX)
        settle(slide)
        assertEquals(0, slide.scrollX)
        assertNotEquals("关闭当前界面", ShadowToast.getTextOfLatestToast())

        gesture(slide, y, 5f, 40f, 305f, 305f)
        assertEquals(-150, slide.scrollX)
        assertEquals("关闭当前界面", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leftPullAtTheEndOfACategoryRowSpringsBackAndReportsRebound() {
        val row = activity.findViewById<HorizontalRebounView>(R.id.home_rebound)
        activity.findViewById<HorizontaiRecyclerView>(R.id.home_recycler).scrollBy(200, 0)
        var rebounded: View? = null
        row.listener = object : HorizontalRebounView.ReboundListener {
            override fun onRebound(v: View) { rebounded = v }
        }
        gesture(row, 50f, 250f, 200f, 50f, 50f)
        assertEquals(60, row.scrollX)
        assertSame(row, rebounded)
        settle(row)
        assertEquals(0, row.scrollX)
    }

    @Test
    fun searchTagsWrapIntoRowsAndATapReportsTheTag() {
        val tags = AutoLayout(activity)
        var tapped: String? = null
        tags.listener = object : AutoLayout.TagClickListener {
            override fun click(tag: String) { tapped = tag }
        }
        tags.setItems(arrayListOf("智能运动手环", "蓝牙耳机", "手机", "鼠标"))
        activity.addContentView(tags, ViewGroup.LayoutParams(80, ViewGroup.LayoutParams.WRAP_CONTENT))
        shadowOf(Looper.getMainLooper()).idle()
        val last = tags.getChildAt(3)
        assertTrue((0..3).map { tags.getChildAt(it).top }.distinct().size > 1)
        assertTrue(last.right <= 80 && last.bottom < tags.height)

        gesture(tags, last.top + 5f, last.left + 5f, last.left + 5f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("鼠标", tapped)
        // Without a fixed width it is as wide as its widest row: here the first, with one tag each.
        val widest = tags.getChildAt(0).measuredWidth + 2 * tags.getChildAt(0).left
        tags.measure(View.MeasureSpec.makeMeasureSpec(widest, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(widest, tags.measuredWidth)
    }

    /** Touches v at height y: down at the first x, moves through the middle ones, up at the last. */
    private fun gesture(v: View, y: Float, vararg xs: Float) {
        xs.forEachIndexed { i, x ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    /** Lets a spring-back's 500 ms Scroller run out. */
    private fun settle(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        v.computeScroll()
    }
}
