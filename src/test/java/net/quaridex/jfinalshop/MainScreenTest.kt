/*
 * Checks the main screen's four tabs: their texts, that only the first starts selected with its
 * text in colorPrimaryDark, and that a tap moves both the selection and the visible child page. It
 * also checks what a recreate restores while a goods page is open.
 */
package net.quaridex.jfinalshop

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import net.quaridex.jfinalshop.view.fragment.goods.CategoryFragment
import net.quaridex.jfinalshop.view.fragment.goods.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {

    @Test
    fun mainScreenShowsFourTabsAndSwitches() {
        val tabBar = activity.findViewById<android.view.ViewGroup>(R.id.main_tab_content)
        assertEquals(listOf("首页", "分类", "购物车", "我的"), Screen.texts(tabBar))
        val icons = (0 until 4).map { tabBar.getChildAt(it).findViewById<ImageView>(R.id.main_tab_icon) }
        assertEquals(listOf(true, false, false, false), icons.map { it.isSelected })
        val home = tabBar.getChildAt(0).findViewById<TextView>(R.id.main_tab_text)
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark), home.currentTextColor)

        tap("分类")
        assertEquals(listOf(false, true, false, false), icons.map { it.isSelected })
        // Tab pages are children of the first fragment in the activity's manager. The unselected
        // home page stays in that manager but is not visible.
        val fragments = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments
        assertTrue(fragments.first { it is CategoryFragment }.isVisible)
        assertFalse(fragments.first { it is HomeFragment }.isVisible)
        assertTrue(texts().contains(server.categories[0].name))

        // Recreated over a page, it shows that page alone, and the main screen's one tab below.
        tap("首页")
        tap("星河 智能手机 Lite")
        controller!!.recreate()
        // recreate builds a new activity object, so the field is read again.
        activity = controller!!.get()
        Screen.idle()
        // The activity's manager holds the main fragment and the detail page in that order. The
        // tab bar's text is not shown under the page.
        assertEquals(listOf("MainFragment", "GoodsDetailFragment"), activity.supportFragmentManager.fragments.map { it.javaClass.simpleName })
        assertTrue(texts().contains("智能手机 Lite/台") && !texts().contains("首页"))
        activity.onBackPressed()
        Screen.idle(500)
        // Back on the main screen, its child manager holds a single tab page, and that page is
        // visible.
        assertEquals(listOf(true), activity.supportFragmentManager.fragments[0].childFragmentManager.fragments.map { it.isVisible })
    }
}
