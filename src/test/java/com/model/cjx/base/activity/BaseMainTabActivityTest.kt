/*
 * A Robolectric test of BaseMainTabActivity through a two-tab subclass. It checks the tab bar's
 * texts, equal widths and icon, and the selected state after clicks. It checks that the manager
 * holds both fragments once each with the inactive one hidden, that badges show and hide, and what
 * a recreate restores.
 */
package com.model.cjx.base.activity

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import com.model.cjx.base.bean.TabBean
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class TabActivity : BaseMainTabActivity() {
    /**
     * Made once per activity instance, so the test can compare the manager's fragments with these
     * exact objects.
     */
    val fragments = listOf(Fragment(), Fragment())
    override fun getTabs() = arrayOf(TabBean(R.drawable.tab_home, "首页"), TabBean(R.drawable.tab_category, "分类"))
    override fun getFragment(position: Int) = fragments[position]
}

@RunWith(RobolectricTestRunner::class)
class BaseMainTabActivityTest {

    @Test
    fun showsTabsSwitchesFragmentsAndBadges() {
        val controller = Robolectric.buildActivity(TabActivity::class.java).setup()
        val activity = controller.get()
        val tabs = (0..1).map { activity.tabContentView.getChildAt(it) }
        val icons = tabs.map { it.findViewById<ImageView>(R.id.main_tab_icon) }
        assertEquals(listOf("首页", "分类"), Screen.texts(activity.tabContentView))
        assertTrue(tabs[0].width > 0 && tabs[0].width == tabs[1].width && icons[0].drawable != null)
        assertEquals(listOf(true, false), icons.map { it.isSelected })

        // Clicks go 1, 0, 1, so each fragment has been shown at least once and tab 1 ends current.
        tabs[1].performClick()
        tabs[0].performClick()
        tabs[1].performClick()
        // Drains the main looper so that any posted work from the clicks has run before the
        // manager is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.fragments, activity.supportFragmentManager.fragments)
        assertEquals(listOf(true, false), activity.fragments.map { it.isHidden })
        assertEquals(listOf(false, true), icons.map { it.isSelected })

        // A count shows as text and makes the badge visible; a count of 0 sets it to GONE.
        activity.setBadge(1, 3)
        assertEquals("3", activity.getBadgeView(1).text)
        assertTrue(activity.getBadgeView(1).isShown)
        activity.setBadge(1, 0)
        assertEquals(View.GONE, activity.getBadgeView(1).visibility)

        // Recreated, it shows only its first tab's fragment.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Fragment equality is identity, so only the new activity's first fragment object is
        // present, and nothing from before the recreate.
        assertEquals(controller.get().fragments.take(1), controller.get().supportFragmentManager.fragments)
    }
}
