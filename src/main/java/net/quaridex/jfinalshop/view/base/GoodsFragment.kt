/*
 * Shows GoodsBean items either in a two-column grid or in a single-column list, and turns taps
 * into an add-to-cart call on the host activity or into a GoodsDetailFragment. The mode lives in
 * showGrid: getMyBaseAdapter and setLayoutManagerAndDivider read it to build the matching adapter
 * and layout manager. updateLayoutManager switches modes later by handing the current adapter's
 * list to the other adapter. Each layout manager is created once and then reused, and item views
 * carry the goods id as their tag, which onClick reads back.
 */
package net.quaridex.jfinalshop.view.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment
import com.model.cjx.common.ImageLoadUtil

import java.util.ArrayList

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.view.MyFragmentActivity
import net.quaridex.jfinalshop.view.fragment.goods.GoodsDetailFragment

abstract class GoodsFragment<T> : BaseRecyclerFragment<GoodsBean, T>(), View.OnClickListener {
    lateinit var fragmentActivity: MyFragmentActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is a MyFragmentActivity, so subclasses can only be shown
        // inside that activity.
        fragmentActivity = activity as MyFragmentActivity
    }

    /**
     * Starts as true, so the first adapter and layout manager built are the grid ones.
     */
    private var showGrid = true

    private var gridAdapter: GridAdapter? = null
    private var linearAdapter:LinearAdapter?=null

    /**
     * Builds a new adapter for the current mode and keeps it in the matching field, so
     * updateLayoutManager can later find the list to carry over.
     */
    override fun getMyBaseAdapter(list: ArrayList<GoodsBean>?): BaseRecyclerAdapter<GoodsBean> {
        return if(showGrid) {
            gridAdapter = GridAdapter(list, context, this)
            gridAdapter!!
        }else{
            linearAdapter = LinearAdapter(list,context,this)
            linearAdapter!!
        }
    }

    private var gridLayoutManager: GridLayoutManager? = null
    private var linearLayoutManager: LinearLayoutManager?=null

    override fun setLayoutManagerAndDivider(recyclerView: RecyclerView) {
        recyclerView.layoutManager = if(showGrid) getGridLayoutManager() else getLinearLayoutManager()
    }

    /**
     * Views without a String tag are ignored. The add-cart button goes to the activity, and any
     * other tagged view, such as the item root, opens the detail page for that goods id under the
     * fragment tag "detail".
     */
    override fun onClick(v: View) {
        val goodsId = v.tag as? String
        if (goodsId != null) {
            if (v.id == R.id.goods_addcart) {
                fragmentActivity.addCart(v, goodsId)
            } else {
                val goodsFragment = GoodsDetailFragment()
                val bundle = Bundle()
                bundle.putString("goodsId", goodsId)
                goodsFragment.arguments = bundle
                startFragment(R.id.fragment_content, goodsFragment, "detail")
            }
        }
    }

    fun updateLayoutManager(showGrid:Boolean){
        // The mode shown already has its adapter, so there is nothing to move.
        if(this.showGrid == showGrid) return
        this.showGrid = showGrid
        // With no adapter yet, only the flag changes; it takes effect when getMyBaseAdapter or
        // setLayoutManagerAndDivider next build for the new mode.
        if(linearAdapter != null || gridAdapter != null){
            if(showGrid){
                recyclerView?.layoutManager = getGridLayoutManager()
                // The list carried into the grid is the linear adapter's, since that is the mode
                // being left; the grid adapter is built from it or refilled with it.
                if(gridAdapter == null){
                    gridAdapter = GridAdapter(linearAdapter!!.list,context,this)
                }else{
                    gridAdapter!!.notifyDataSetChanged(linearAdapter!!.list)
                }
                recyclerView?.adapter = gridAdapter
                // Keeps the adapter field pointing at the same adapter the RecyclerView now shows.
                adapter = gridAdapter
            }else{
                recyclerView?.layoutManager = getLinearLayoutManager()
                if(linearAdapter == null){
                    linearAdapter = LinearAdapter(gridAdapter!!.list,context,this)
                }else{
                    linearAdapter!!.notifyDataSetChanged(gridAdapter!!.list)
                }
                recyclerView?.adapter = linearAdapter
                adapter = linearAdapter
            }
        }
    }

    class GridAdapter(list: ArrayList<GoodsBean>?,
                      context: Context, private val onClickListener: View.OnClickListener) : BaseRecyclerAdapter<GoodsBean>(list, context) {
        private val padding:Int
        init {
            padding = context.resources.getDimensionPixelSize(R.dimen.auto_margin)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = list!![position]
            (holder as? ViewHolder)?.initData(item, context)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = inflater.inflate(R.layout.item_goods, viewGroup, false)
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            // Margins depend on the position, passed in as the view type. For example, with a
            // padding of 16 px, position 0 gets top 16, left 16 and right 8, and position 3 gets
            // no top, left 8 and right 16. The bottom is 16 in every case, so the two inner
            // half-gaps add up to one full padding between the columns.
            if(viewType<2){
                lp.topMargin = padding
            }
            if(viewType % 2 == 0){
                lp.leftMargin = padding
                lp.rightMargin = padding / 2
            }else{
                lp.leftMargin = padding / 2
                lp.rightMargin = padding
            }
            lp.bottomMargin = padding
            view.layoutParams = lp
            return view
        }

        /**
         * Using the position as the view type lets createView know each item's row and column, but
         * RecyclerView then only reuses a view for the same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view, onClickListener)
        }
    }

    class LinearAdapter(list: ArrayList<GoodsBean>?,
                      context: Context, private val onClickListener: View.OnClickListener) : BaseRecyclerAdapter<GoodsBean>(list, context) {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = list!![position]
            (holder as? ViewHolder)?.initData(item, context)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = inflater.inflate(R.layout.item_goods_horization, viewGroup, false)
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            // In list mode, rows are separated only by a bottom gap of block_line_height.
            lp.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.block_line_height)
            view.layoutParams = lp
            return view
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view, onClickListener)
        }
    }

    /**
     * Shared by both adapters. The root view and the add-cart button both send clicks to the
     * fragment's onClick, which tells them apart by view id.
     */
    class ViewHolder(view: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.goods_image)
        private val nameView: TextView = view.findViewById(R.id.goods_name)
        private val priceView: TextView = view.findViewById(R.id.goods_price)
        private val unitView: TextView = view.findViewById(R.id.goods_unit)
        private val addView = view.findViewById<View>(R.id.goods_addcart)

        init {
            addView.setOnClickListener(onClickListener)
            view.setOnClickListener(onClickListener)
        }

        fun initData(goods: GoodsBean, context: Context) {
            // The adapter's context must be an Activity, or this cast throws.
            ImageLoadUtil.setImage((context as Activity), imageView, goods.image)
            nameView.text = goods.goodsName
            unitView.text = goods.unit
            priceView.text = goods.goodsPrice
            // Both views get the goods id, so onClick can read it from whichever one was tapped.
            itemView.tag = goods.id
            addView.tag = goods.id
        }
    }

    /**
     * Created on first use with two columns and reused on every later switch back to grid mode.
     */
    private fun getGridLayoutManager(): RecyclerView.LayoutManager {
        if (gridLayoutManager == null) {
            gridLayoutManager = GridLayoutManager(context, 2)
        }
        return gridLayoutManager!!
    }

    private fun getLinearLayoutManager():RecyclerView.LayoutManager{
        if (linearLayoutManager == null) {
            linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        return linearLayoutManager!!
    }
}
