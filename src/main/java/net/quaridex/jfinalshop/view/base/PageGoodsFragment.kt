/*
 * Adapts GoodsFragment to paged results: getType lets Gson parse a PageBean<GoodsBean>, and
 * displayData initialises each goods with the first tag before passing the page on.
 */
package net.quaridex.jfinalshop.view.base

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.bean.PageBean

abstract class PageGoodsFragment:GoodsFragment<PageBean<GoodsBean>>(){
    override fun displayData(obj: PageBean<GoodsBean>?, vararg tag: Any?) {
        val list = obj?.list
        list?.forEach { it.init(tag[0] as String) }
        // A null page passes a null list, and lastPage then falls back to false.
        val lastPage = obj?.lastPage ?: false
        displayList(list,getEmptyString(),getEmptyIcon(),lastPage)
    }

    override fun getType(): Type = object:TypeToken<PageBean<GoodsBean>>(){}.type
    open fun getEmptyIcon():Int = 0

    abstract fun getEmptyString():String
}
