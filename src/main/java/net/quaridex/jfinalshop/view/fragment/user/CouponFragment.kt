/*
 * Shows a paged list of coupons, either unused or used depending on the "isUsed" argument that
 * getFragment stores. The first request is made from setUserVisibleHint when the tab first becomes
 * visible, and later pages come through loadData once page is above 1. Both paths call initData,
 * which passes this fragment to UserApi.getCouponList. The response is parsed with the type from
 * getType into a PageBean and handed to displayData. displayData formats each CouponBean with
 * initTime before CouponAdapter binds its amount, name and validity text into item_coupon rows.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment

import java.lang.reflect.Type

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.PageBean
import net.quaridex.jfinalshop.viewmodel.UserApi

class CouponFragment : BaseRecyclerFragment<CouponFragment.CouponBean, PageBean<CouponFragment.CouponBean>>() {
    private var isInitData = false
    private var isVisibleToUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        isOpenRefresh = false
        super.onCreate(savedInstanceState)
    }

    // The first page is loaded lazily, once the tab becomes visible.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.isVisibleToUser = isVisibleToUser
        // isInitData keeps the first page from being requested again when the tab is hidden and
        // shown once more.
        if (!isInitData && isVisibleToUser)
            initData()
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun getType(): Type? {
        // An anonymous TypeToken subclass keeps the generic argument CouponBean, which a plain
        // class reference would lose.
        return object : TypeToken<PageBean<CouponBean>>() {}.type
    }

    override fun getMyBaseAdapter(list: ArrayList<CouponBean>?): BaseRecyclerAdapter<CouponBean> {
        return CouponAdapter(list,context)
    }

    override fun getItemDecoration(orientation: Int): RecyclerView.ItemDecoration? {
        return null
    }

    override fun loadData() {
        // Page 1 is skipped here because setUserVisibleHint already requests it.
        if (page > 1)
            initData()
    }

    override fun displayData(obj: PageBean<CouponBean>?, vararg tag: Any?) {
        obj?.list?.forEach { it.initTime() }
        // A null page object or a null lastPage is treated as the last page.
        displayList(obj?.list,"没有相关优惠券",lastPage = obj?.lastPage ?: true)
    }

    private fun initData(){
        isInitData = true
        // With no arguments set, the unused-coupon list is requested.
        UserApi.getCouponList(this,this,arguments?.getBoolean("isUsed") ?: false,page)
    }

    companion object {
        fun getFragment(isUsed: Boolean): CouponFragment{
            val bundle = Bundle()
            bundle.putBoolean("isUsed",isUsed)
            val fragment = CouponFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    class CouponBean internal constructor(var amount: String, val begin_date: String, val end_date: String, val name: String, val code: String) {
        lateinit var validTime: String
        /**
         * Must run before the row is bound, because validTime is lateinit and amount only gets its
         * currency prefix here. Both date strings need at least ten characters, or substring
         * throws.
         */
        fun initTime() {
            this.amount = String.format("￥%s", amount)
            validTime = String.format("有效期:%s - %s", begin_date.substring(0, 10), end_date.substring(0, 10))
        }
    }

    /**
     * With onClickListener, a tapped row hands it the row's view, whose tag is the coupon.
     */
    class CouponAdapter(list: ArrayList<CouponBean>?, context: Context, private val onClickListener: View.OnClickListener? = null) : BaseRecyclerAdapter<CouponBean>(list, context) {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val viewHolder = holder as ViewHolder
            // list!! throws if the adapter was built with a null list.
            val coupon = list!![position]
            viewHolder.amountView.text = coupon.amount
            viewHolder.nameView.text = coupon.name
            viewHolder.timeView.text = coupon.validTime
            viewHolder.titleView.text = "自营门店专用"
            viewHolder.itemView.tag = coupon
            // With no listener, no click handler is set on the row.
            onClickListener?.let { viewHolder.itemView.setOnClickListener(it) }
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            return inflater.inflate(R.layout.item_coupon, viewGroup, false)
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view)
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(R.id.coupon_title)
            val nameView: TextView = view.findViewById(R.id.coupon_name)
            val amountView: TextView = view.findViewById(R.id.coupon_amount)
            val timeView: TextView = view.findViewById(R.id.coupon_time)

        }
    }

 }
