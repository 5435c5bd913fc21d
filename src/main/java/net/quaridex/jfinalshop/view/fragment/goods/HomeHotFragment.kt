/*
 * Shows the hot-selling goods as a paged list built on PageGoodsFragment. loadData passes the base
 * class's page and limit to GoodsApi.getHotSale, with the fragment as the callback. A shop-cart
 * menu action opens the cart, and an empty result shows the "no hot goods" text.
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

class HomeHotFragment: PageGoodsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the menu callbacks below would not be called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        createMenu(menu, R.menu.shopcart)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_shopcart) {
            startFragment(R.id.fragment_content, ShopCartFrgment.getInstance(true), "shopcart")
        }
        // The cart action is handled, and the result still comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout manager setting is applied before the base class builds its view.
        updateLayoutManager(false)
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setToolbar("热销")
        return view
    }

    override fun loadData() {
        GoodsApi.getHotSale(this, this, page, limit)
    }

    override fun getEmptyString(): String {
        return "暂无热销商品"
    }

    override fun getEmptyIcon(): Int {
        return 0
    }
}
