/*
 * Shows keyword search results as a single list, with pull-to-refresh and load-more turned off.
 * The keyword comes first from the "keyword" argument and later from search(), which reloads only
 * when the keyword changes. Before display, each result bean is initialised with the first tag.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.os.Bundle

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.view.base.GoodsFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi

class SearchGoodsFragment : GoodsFragment<ArrayList<GoodsBean>>() {
    private lateinit var keyword: String

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Both switches and the keyword are set before the super call.
        setOpenRefresh(false)
        setOpenLoadMore(false)
        keyword = arguments!!.getString("keyword")
        super.onActivityCreated(savedInstanceState)
    }

    override fun loadData() {
        GoodsApi.getSearch(this, this, keyword)
    }

    override fun getType(): Type {
        // Gives the base class the generic list type for the response.
        return object : TypeToken<ArrayList<GoodsBean>>() {

        }.type
    }

    override fun displayData(obj: ArrayList<GoodsBean>?, vararg tag: Any) {
        if (obj != null) {
            for (bean in obj)
                // tag[0] is cast to String and handed to each bean's init.
                bean.init(tag[0] as String)
        }
        displayList(obj, "没有找到匹配商品")
    }

    fun search(keyword: String) {
        // Repeating the current keyword does nothing; a new keyword shows the loading view and
        // starts a fresh load.
        if (this.keyword != keyword) {
            this.keyword = keyword
            showLoadView()
            startLoad()
        }

    }
}
