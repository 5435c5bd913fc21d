package com.model.cjx.base.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * The list between header and footer views. List rows have the view type -1 and are bound with
 * their index in the list; headers and footers take the full width in a grid.
 */
abstract class BaseRecyclerWrapperAdapter<T>(list: ArrayList<T>?, context: Context) : BaseRecyclerAdapter<T>(list, context) {
    private val headerViews = ArrayList<View>()
    private val footerViews = ArrayList<View>()

    val headerCount: Int
        get() = headerViews.size

    fun addHeaderView(view: View) {
        headerViews.add(view)
    }

    fun addFooterView(view: View) {
        footerViews.add(view)
    }

    abstract fun wrapperBingViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    override fun getItemCount(): Int {
        return headerViews.size + count + footerViews.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < headerViews.size -> HEADER_TYPE - position
            position >= headerViews.size + count -> FOOTER_TYPE - (position - headerViews.size - count)
            else -> -1
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType <= FOOTER_TYPE -> object : RecyclerView.ViewHolder(footerViews[FOOTER_TYPE - viewType]) {}
            viewType <= HEADER_TYPE -> object : RecyclerView.ViewHolder(headerViews[HEADER_TYPE - viewType]) {}
            else -> super.onCreateViewHolder(viewGroup, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val index = position - headerViews.size
        if (index in 0 until count) {
            wrapperBingViewHolder(holder, index)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (getItemViewType(position) <= HEADER_TYPE) manager.spanCount else 1
            }
        }
    }

    companion object {
        private const val HEADER_TYPE = -2
        private const val FOOTER_TYPE = -100000
    }
}
