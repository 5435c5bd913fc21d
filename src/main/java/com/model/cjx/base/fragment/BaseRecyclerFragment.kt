package com.model.cjx.base.fragment

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.model.cjx.R
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.component.RecyclerViewLinearDivider

/**
 * A loading page whose content is a list of T; E is the type the server's data is parsed into.
 * Pages are counted from 1, and the next one loads at the end of the list while openLoadMore.
 */
abstract class BaseRecyclerFragment<T, E> : BaseLoadFragment<E>() {
    var recyclerView: RecyclerView? = null
    var adapter: BaseRecyclerAdapter<T>? = null
    var page = 1
    var limit = 14
    @set:JvmName("openLoadMore")
    var openLoadMore = true
    private var lastPage = false
    private var loading = false

    abstract fun getMyBaseAdapter(list: ArrayList<T>?): BaseRecyclerAdapter<T>

    fun setOpenLoadMore(openLoadMore: Boolean) {
        this.openLoadMore = openLoadMore
    }

    override fun createContentView(): View {
        val recyclerView = RecyclerView(context)
        this.recyclerView = recyclerView
        setLayoutManagerAndDivider(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                if (openLoadMore && !lastPage && !loading && manager.itemCount > 0 && manager.findLastVisibleItemPosition() >= manager.itemCount - 1) {
                    loading = true
                    page++
                    loadData()
                }
            }
        })
        return recyclerView
    }

    open fun setLayoutManagerAndDivider(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(context)
        getItemDecoration(LinearLayoutManager.VERTICAL)?.let { recyclerView.addItemDecoration(it) }
    }

    open fun getItemDecoration(orientation: Int): RecyclerView.ItemDecoration? {
        return RecyclerViewLinearDivider(orientation, resources.getDimensionPixelOffset(R.dimen.block_line_height),
                ContextCompat.getColor(context, R.color.cjx_background_color))
    }

    override fun startLoad() {
        page = 1
        lastPage = false
        super.startLoad()
    }

    /**
     * Shows page 1 in place of the list or adds a later page to its end; an empty page 1 shows
     * emptyString and emptyIcon.
     */
    fun displayList(list: ArrayList<T>?, emptyString: String? = null, emptyIcon: Int = 0, lastPage: Boolean = true) {
        initContentView()
        loading = false
        this.lastPage = lastPage
        val adapter = adapter
        if (adapter == null) {
            this.adapter = getMyBaseAdapter(list)
            recyclerView!!.adapter = this.adapter
        } else if (page == 1) {
            adapter.notifyDataSetChanged(list)
        } else if (list != null) {
            val all = adapter.list ?: ArrayList()
            all.addAll(list)
            adapter.notifyDataSetChanged(all)
        }
        if (page == 1 && list.isNullOrEmpty()) {
            showEmptyStatus(emptyString, emptyIcon)
        }
    }

    /** A later page that fails keeps the list and says why; page 1 shows the error in its place. */
    override fun showError(error: String, icon: Int) {
        if (page > 1) {
            page--
            loading = false
            showToast(error)
        } else {
            super.showError(error, icon)
        }
    }
}
