/*
 * Shows the user's collected goods as a paged list loaded by UserApi.getCollectionList. Rows can
 * be swiped sideways to remove them. A swipe takes the row out of the adapter at once and, when
 * the row's tag is a String, sends it as the id to UserApi.removeCollection. If the list is then
 * empty, displayData is called with null, and getEmptyString supplies the text for that case.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.base.PageGoodsFragment
import net.quaridex.jfinalshop.viewmodel.UserApi

class CollectionFragment : PageGoodsFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.personal_collection))
    }

    override fun createContentView(): View {
        val view = super.createContentView()
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
                // Rows swipe toward either side. Because onMove returns false, drags never reorder
                // the list.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP, ItemTouchHelper.START or ItemTouchHelper.END)
            }

            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                if (viewHolder != null) {
                    val position = viewHolder.layoutPosition
                    // The row leaves the adapter before any request is made, even if its tag is
                    // not a String.
                    adapter!!.itemRemoved(position)
                    (viewHolder.itemView.tag as? String)?.let {
                        remove(it)
                        // itemCount is checked only after a row with a String tag has been
                        // removed.
                        if (adapter!!.itemCount == 0) {
                            displayData(null)
                        }
                    }
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView) // 必须写这一行
        return view
    }

    override fun getEmptyString(): String = "没有收藏的商品咯"

    override fun loadData() {
        UserApi.getCollectionList(this, this, page)
    }

    private fun remove(id: String) {
        UserApi.removeCollection<Any>(this, id)
    }
}
