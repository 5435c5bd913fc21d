/*
 * Shows one page-loaded list of the user's orders, filtered by a status string chosen from the tab
 * position in its arguments. Loading waits until the page is visible and onCreate has set the
 * status. Later pages load through loadData, and an order-operation broadcast clears the
 * first-load flag so page 1 loads again. displayData prefixes thumbnails before handing the list
 * to the base fragment. OrderAdapter binds one card per order, with a nested horizontal
 * OrderGoodsAdapter for item thumbnails and an action button whose tags carry the order number and
 * action code for OrderButtonHelper.
 */
package net.quaridex.jfinalshop.view.fragment.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment
import com.model.cjx.common.ImageLoadUtil

import java.lang.reflect.Type

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.PageBean
import net.quaridex.jfinalshop.common.OrderButtonHelper
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment
import net.quaridex.jfinalshop.viewmodel.OrderApi

class OrderFragment : BaseRecyclerFragment<OrderFragment.OrderBean, PageBean<OrderFragment.OrderBean>>() {

    /**
     * Stays null until onCreate maps the tab position; any unmatched position, including 4,
     * becomes the empty string, which is still passed to OrderApi.getOrderList as the filter.
     */
    private var status: String? = null
    /**
     * Set when a request for page 1 starts; startLoad clears it so page 1 can be fetched again.
     */
    private var isInitData = false
    /**
     * Holds the last visibility hint so loadData fetches nothing for a tab that is off screen.
     */
    private var isVisibleToUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        openRefresh = true
        // Positions 0 to 3 match the first four tabs of OrderListFragment; missing arguments or
        // any other position, such as 4, give an empty status.
        status = when (arguments?.getInt("position")) {
            0 -> "pendingPayment"
            1 -> "pendingReview"
            2 -> "pendingShipment"
            3 -> "shipped"
            else -> ""
        }
        // status is assigned before super.onCreate, so it is already set for anything the base
        // class does there.
        super.onCreate(savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // The hint can arrive before onCreate, while status is still null, so the null check keeps
        // initData from failing on status!!; isInitData stops a second fetch when the tab is shown
        // again.
        if (isVisibleToUser && status != null && !isInitData) {
            initData()
        }
    }

    /**
     * Gson needs the full generic type PageBean<OrderBean>, which the anonymous TypeToken subclass
     * captures.
     */
    override fun getType(): Type = object : TypeToken<PageBean<OrderBean>>() {}.type

    /**
     * OrderButtonHelper serves as the click listener for every order's action button.
     */
    override fun getMyBaseAdapter(list: ArrayList<OrderBean>?)
            : BaseRecyclerAdapter<OrderBean> =
            OrderAdapter(list, context!!, OrderButtonHelper(baseActivity!!))

    override fun loadData() {
        // Page 1 loads once per reset of isInitData, later pages (page != 1) load each time, and
        // nothing loads for a hidden tab.
        if (isVisibleToUser && (!isInitData || page != 1)) {
            initData()
        }
    }

    override fun startLoad() {
        // Clearing the flag first lets loadData or the next visibility hint fetch page 1 again.
        isInitData = false
        super.startLoad()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        registerReceiver(IntentFilter(App.ACTION_ORDER_OPERATE))
    }

    // An order operation elsewhere loads page 1 again; a page not shown loads when next shown.
    override fun onBroadcastReceive(intent: Intent?) {
        startLoad()
    }

    override fun displayData(obj: PageBean<OrderBean>?, vararg tag: Any) {
        // The first tag must be a String holding the image base path; with no tag this throws
        // ArrayIndexOutOfBoundsException, and with another type ClassCastException.
        val image = tag[0] as String
        // Prefix every item thumbnail with the image base path
        obj?.list?.map { bean ->
            bean.order_items.map { item ->
                item.thumbnail = image + item.thumbnail
            }
        }
        // A null response or a null lastPage counts as the last page; only an explicit false marks
        // more pages.
        displayList(obj?.list, "亲还没有这类订单哦", lastPage = obj?.lastPage != false)
    }

    private fun initData() {
        // The flag is set before the request, so a second visibility hint or loadData call
        // arriving meanwhile does not send page 1 again.
        isInitData = true
        OrderApi.getOrderList(this, this, status!!, page)
    }

    class OrderAdapter(list: ArrayList<OrderBean>?, context: Context, private val listener: View.OnClickListener) : BaseRecyclerAdapter<OrderBean>(list, context) {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val viewHolder = holder as ViewHolder
            val orderBean = list!![position]
            viewHolder.storeView.text = "自营店铺"
            viewHolder.statusView.text = orderBean.status_name
            viewHolder.timeView.text = orderBean.create_date
            // price arrives as text: "12.5" shows as ￥12.50, and text that is not a number makes
            // toFloat throw NumberFormatException.
            viewHolder.priceView.text = String.format(priceFormat, orderBean.price.toFloat())
            // Counts item rows, not their quantities; three rows show as 共3件商品.
            viewHolder.countView.text = String.format(countFormat, orderBean.order_items.size)
            (viewHolder.recyclerView.adapter as OrderGoodsAdapter).notifyDataSetChanged(orderBean.order_items)
            // The order number is the plain tag and the action code goes under R.id.view_tag, so
            // the one shared listener can tell which order and action were tapped.
            viewHolder.buttonView.tag = orderBean.sn
            setButton(viewHolder.buttonView, orderBean)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            return inflater.inflate(R.layout.item_order,viewGroup,false)
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view, context, listener)
        }

        private val priceFormat = "￥%.2f"
        private val countFormat = "共%d件商品"

        private fun setButton(buttonView: TextView, order: OrderBean) {
            // Statuses 0 to 3 each map to one action whose code equals the status; any other
            // status hides the button.
            when (order.status) {
                0 -> showButton(buttonView, 0, "去付款")
                1 -> showButton(buttonView, 1, "取消订单")
                2 -> showButton(buttonView, 2, "申请退款")
                3 -> showButton(buttonView, 3, "确认收货")
                else -> buttonView.visibility = View.GONE
            }
        }

        private fun showButton(buttonView: TextView, tag: Any, title: String) {
            // Holders are recycled, so a button hidden for an earlier order must be made visible
            // again here.
            buttonView.visibility = View.VISIBLE
            buttonView.text = title
            buttonView.setTag(R.id.view_tag, tag)
        }

        class ViewHolder(view: View, context: Context, listener: View.OnClickListener)
            : RecyclerView.ViewHolder(view) {
            val storeView: TextView = view.findViewById(R.id.order_store)
            val statusView: TextView = view.findViewById(R.id.order_status)
            val timeView: TextView = view.findViewById(R.id.order_time)
            val countView: TextView = view.findViewById(R.id.order_goods_count)
            val priceView: TextView = view.findViewById(R.id.order_price)
            val recyclerView: RecyclerView = view.findViewById(R.id.order_goods)
            val buttonView: TextView = view.findViewById(R.id.order_button)

            init {
                recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Each holder owns one nested adapter that starts empty and is refilled with the
                // order's items on every bind.
                recyclerView.adapter = OrderGoodsAdapter(null, context)
                buttonView.setOnClickListener(listener)
            }
        }
    }

    class OrderGoodsAdapter(list: java.util.ArrayList<ShopCartFrgment.ShopCartBean>?, context: Context)
        : BaseRecyclerAdapter<ShopCartFrgment.ShopCartBean>(list, context) {

        /**
         * Each thumbnail is a square of header_size pixels, padded on all sides by auto_margin.
         */
        private val itemSize = context.resources.getDimensionPixelSize(R.dimen.header_size)
        private val margin = context.resources.getDimensionPixelOffset(R.dimen.auto_margin)

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = ImageView(context)
            val layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
            view.setPadding(margin, margin, margin, margin)
            view.layoutParams = layoutParams
            return view
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val imageView = holder?.itemView as? ImageView
            imageView?.let {
                // The context must be an Activity for this cast; the thumbnail already carries the
                // base path added in displayData.
                ImageLoadUtil.setImage(context as Activity, it, list!![position].thumbnail)
            }
        }
    }

    /**
     * Gson fills these fields from response keys of the same names through getType; status picks
     * the action button, and price is parsed as a number when bound.
     */
    class OrderBean(val amount: String, val coupon_discount: String, val price: String, val create_date: String
                    , val status_name: String, val order_items: ArrayList<ShopCartFrgment.ShopCartBean>
                    , val sn: String, val status: Int)

    companion object {
        /**
         * Stores the tab index in arguments, where onCreate turns it into the status filter.
         */
        fun createPosition(position: Int): OrderFragment{
            val orderFragment = OrderFragment()
            val bundle = Bundle()
            bundle.putInt("position", position)
            orderFragment.arguments = bundle
            return orderFragment
        }
    }
}
