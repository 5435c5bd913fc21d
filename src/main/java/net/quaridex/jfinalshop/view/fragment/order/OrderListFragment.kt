/*
 * Hosts five order tabs, each an OrderFragment built for its tab index, and opens on the tab given
 * in its arguments. Titles run in the same order as OrderFragment's status mapping, with the last
 * tab getting the empty status.
 */
package net.quaridex.jfinalshop.view.fragment.order

import android.os.Bundle
import android.support.v4.app.Fragment

import com.model.cjx.base.fragment.BaseTabLayoutPagerFragment

import net.quaridex.jfinalshop.R

class OrderListFragment : BaseTabLayoutPagerFragment() {

    override fun getTitles(): Array<String> {
        return arrayOf(getString(R.string.personal_pay), getString(R.string.personal_order),
                getString(R.string.personal_send), getString(R.string.personal_receive),
                getString(R.string.personal_all_order))
    }

    /**
     * Caches each tab's fragment by index so the pager gets the same instance back; an index
     * outside 0 to 4 throws.
     */
    private val fragments = arrayOfNulls<OrderFragment>(5)

    override fun getFragment(position: Int): Fragment {
        return fragments[position]?:OrderFragment.createPosition(position).also {
            fragments[position] = it
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar("我的订单")
    }

    override fun setupView() {
        super.setupView()
        // Requires arguments as set by getFragment; without them the !! throws.
        scrollTo(arguments!!.getInt("position"))
    }

    companion object {
        fun getFragment(position: Int): OrderListFragment {
            val orderFragment = OrderListFragment()
            val bundle = Bundle()
            bundle.putInt("position", position)
            orderFragment.arguments = bundle
            return orderFragment
        }
    }

}
