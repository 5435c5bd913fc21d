/*
 * Shows the coupons returned by UserApi.getValidCoupon, using CouponFragment's bean and adapter.
 * The base class drives loading: loadData passes this fragment as the callback, getType supplies
 * the list type, and displayData receives the parsed list. Every exit sets a result with action
 * "coupon" and then finishes. Tapping a row also adds the coupon's code and name, while the menu
 * path returns without them.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment

import java.lang.reflect.Type
import java.util.ArrayList

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.fragment.user.CouponFragment.CouponAdapter
import net.quaridex.jfinalshop.view.fragment.user.CouponFragment.CouponBean
import net.quaridex.jfinalshop.viewmodel.UserApi

/**
 * 可用优惠券
 */
class ValidCouponFragment : BaseRecyclerFragment<CouponBean, ArrayList<CouponBean>>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar("可用优惠券")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any selected item (不使用) clears the coupon and closes the screen before the base class
        // handles it.
        setResult(Bundle().apply { putString("action", "coupon") })
        finish()
        // The base class still sees the item after finish, and its return value is passed through.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is added after the base class builds its own. A null inflater adds nothing.
        inflater?.inflate(R.menu.unused, menu)
    }

    override fun getType(): Type? {
        // The anonymous TypeToken subclass keeps the generic ArrayList<CouponBean> type, which
        // erasure would otherwise lose, for Gson parsing.
        return object : TypeToken<ArrayList<CouponBean>>() {}.type
    }

    /**
     * Rows are bound by CouponFragment's CouponAdapter. A tapped coupon goes back as the result,
     * with its code for the order.
     */
    override fun getMyBaseAdapter(list: ArrayList<CouponBean>?): BaseRecyclerAdapter<CouponBean> {
        return CouponAdapter(list, context, View.OnClickListener {
            // The cast fails with ClassCastException if the clicked view's tag is not a
            // CouponBean.
            val coupon = it.tag as CouponBean
            setResult(Bundle().apply {
                putString("action", "coupon")
                putString("code", coupon.code)
                putString("name", coupon.name)
            })
            finish()
        })
    }

    override fun loadData() {
        UserApi.getValidCoupon(this, this)
    }

    override fun displayData(obj: ArrayList<CouponBean>?, vararg tag: Any) {
        // initTime runs on every coupon before display. A null list skips that step and is still
        // passed to displayList.
        obj?.forEach { it.initTime() }
        displayList(obj, "没有可用优惠券哦~")
    }
}
