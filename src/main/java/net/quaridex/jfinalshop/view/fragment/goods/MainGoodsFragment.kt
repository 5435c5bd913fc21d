/*
 * Lists the goods of one category through the paging base class. The category id is read from the
 * "id" argument and can be replaced later, along with an optional sort, through setCategoryId.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.os.Bundle

import net.quaridex.jfinalshop.view.base.PageGoodsFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi

class MainGoodsFragment : PageGoodsFragment() {
    //产品类型id
    private var categoryId: String? = null
    //筛选条件
    private var sortId: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Assigned before the super call, so categoryId is already set for anything the base class
        // does there.
        categoryId = arguments!!.getString("id")
        super.onActivityCreated(savedInstanceState)
    }

    override fun loadData() {
        // With no category id, nothing is requested.
        if (categoryId != null)
            GoodsApi.getCategoryGoods(this, this, categoryId!!, sortId, page, limit)
    }

    override fun getEmptyString(): String {
        return "没有该类商品"
    }

    fun setCategoryId(id: String, sort: String?) {
        sortId = sort
        categoryId = id
        // sort may be null. The new values are used by the reload.
        reloadData()
    }
}
