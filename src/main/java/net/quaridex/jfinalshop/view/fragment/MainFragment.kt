/*
 * Supplies a bottom-tab screen with four tab descriptors and their page fragments, building each
 * page on first request and caching it in an array indexed by tab position. Once the host activity
 * exists, the badge view of the cart tab goes to the activity's add-to-cart setup.
 */
package net.quaridex.jfinalshop.view.fragment

import android.os.Bundle
import android.support.v4.app.Fragment

import com.model.cjx.base.bean.TabBean
import com.model.cjx.base.fragment.BaseBottomTabFragment
import com.model.cjx.base.fragment.BaseFragment

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.MyFragmentActivity
import net.quaridex.jfinalshop.view.fragment.goods.CategoryFragment
import net.quaridex.jfinalshop.view.fragment.goods.HomeFragment
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment
import net.quaridex.jfinalshop.view.fragment.user.PersonalFragment

class MainFragment : BaseBottomTabFragment() {
    // Tab fragments, created on first use and cached by position
    private val fragments = arrayOfNulls<BaseFragment>(4)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Index 2 must stay in step with the cart entry in tabs and the cart case in
        // createFragment; the cast throws if the host is not MyFragmentActivity.
        val view = getBadgeView(2)
        (activity as MyFragmentActivity).initAddCartutil(view)
    }

    override val tabs: Array<TabBean>
        get() = arrayOf(
                TabBean(R.drawable.tab_home, getString(R.string.main_tab_home)),
                TabBean(R.drawable.tab_category, getString(R.string.main_tab_category)),
                TabBean(R.drawable.tab_shop_cart, getString(R.string.main_tab_shopCart)),
                TabBean(R.drawable.tab_personal, getString(R.string.main_tab_personal))
        )

    override fun getFragment(position: Int): Fragment {
        // A position outside 0..3 throws ArrayIndexOutOfBoundsException here, before
        // createFragment runs.
        var fragment = fragments[position]
        if (fragment == null) {
            fragment = createFragment(position)
            fragments[position] = fragment
        }
        return fragment
    }

    private fun createFragment(position: Int): BaseFragment {
        var fragment: BaseFragment

        when (position) {
            0 -> fragment = HomeFragment()
            1 -> fragment = CategoryFragment()
            2 -> fragment = ShopCartFrgment.getInstance()
            else -> fragment = PersonalFragment()
        }
        return fragment

    }
}
