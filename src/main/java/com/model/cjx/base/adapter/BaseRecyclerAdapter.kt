package com.model.cjx.base.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * BaseRecyclerAdapter实现
 */
abstract class BaseRecyclerAdapter<T>(var list: ArrayList<T>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflater: LayoutInflater //布局填充器
    /**
     * getItemCount() returns this cached value, not list.size, so it must be refreshed after any
     * list change.
     */
    protected open var count: Int = 0

    init {
        this.inflater = LayoutInflater.from(context)
        initCount(this.list)
    }

    /**
     * 创建视图
     */
    abstract fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View

    abstract fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    override fun onCreateViewHolder(viewGroup: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = createView(viewGroup, inflater, viewType)
        return bindViewHolder(view, viewType)
    }

    override fun getItemCount(): Int {
        return count
    }

    /**
     * 刷新数据
     *
     * @param list 数据源
     */
    fun notifyDataSetChanged(list: ArrayList<T>?) {
        // Replaces the list and recounts before the full refresh.
        this.list = list
        initCount(list)
        notifyDataSetChanged()
    }

    /**
     * 初始化数据信息
     */
    fun initCount(list: ArrayList<T>?) {
        // A null list counts as empty.
        this.count = if (list == null) 0 else list.size
    }

    /**
     * 条目删除
     *
     * @param position 位置
     */
    fun itemRemoved(position: Int) {
        // An out-of-range position is silently ignored, with no notification.
        try {
            if (list != null)
                list!!.removeAt(position)
            itemRemovedWidthList(position, list!!)
        } catch (ex: IndexOutOfBoundsException) {
        }

    }

    fun itemRemovedWidthList(position: Int, list: ArrayList<T>) {
        // The count is updated before notifying so the adapter reports the new size; the rows
        // after the removed one are bound again with their new positions.
        initCount(list)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, list.size - position)
    }
}
