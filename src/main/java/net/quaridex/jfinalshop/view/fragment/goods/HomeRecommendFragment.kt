/*
 * Shows a paged list of recommended goods, and differs from the new-goods list only in its
 * request, title and empty text. onCreate enables the options menu, so the cart item is inflated
 * and, when tapped, opens the cart fragment. The inherited paging calls loadData, which asks
 * GoodsApi for the recommended goods page selected by page and limit.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.base.PageGoodsFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi

class HomeRecommendFragment : PageGoodsFragment() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu runs for this fragment.
        setHasOptionsMenu(true)
    }

    public override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        createMenu(menu, R.menu.shopcart)
    }

    public override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_shopcart)
            // The cart is shown in fragment_content under the tag "shopcart". The result of super
            // is returned either way.
            startFragment(R.id.fragment_content, ShopCartFrgment.getInstance(true), "shopcart")
        return super.onOptionsItemSelected(item)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // updateLayoutManager runs before super.onCreateView, and setToolbar runs after it.
        updateLayoutManager(false)
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setToolbar("推荐")
        return view
    }

    override fun loadData() {
        // The request covers the slice given by the inherited page and limit values.
        GoodsApi.getRecommendGoods(this, this, page, limit)
    }
    override fun getEmptyString(): String {
        return "暂无推荐商品"
    }

    override fun getEmptyIcon(): Int {
        return 0
    }
}
