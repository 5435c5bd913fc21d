/*
 * Holds two coupon tabs, "可用" and "已用", under a toolbar titled with the personal coupon string.
 * Each tab's CouponFragment is built the first time it is asked for and then reused from the
 * fragments array.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.os.Bundle
import android.support.v4.app.Fragment

import com.model.cjx.base.fragment.BaseTabLayoutPagerFragment

import net.quaridex.jfinalshop.R

class CouponListFragment : BaseTabLayoutPagerFragment() {

    private val fragments: Array<CouponFragment?> = arrayOfNulls(2)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.personal_coupon))
    }

    override fun getTitles(): Array<String> {
        return arrayOf("可用","已用")
    }

    override fun getFragment(position: Int): Fragment {
        return fragments[position] ?: let {
            // Position 1 matches the second title, so that tab gets the used-coupon list.
            val fragment = CouponFragment.getFragment(position == 1)
            fragments[position] = fragment
            fragment
        }
    }
}
