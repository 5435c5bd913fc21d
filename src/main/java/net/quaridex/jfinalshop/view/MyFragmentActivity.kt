/*
 * Hosts the shop's fragments in R.id.fragment_content, starting with MainFragment on a fresh
 * launch, and passes cart actions to an AddCartUtil. The util is lateinit and set only by
 * initAddCartutil, so a fragment must call that with its cart count view before any broadcast,
 * addCart, updateCount or setCount call reaches it, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package net.quaridex.jfinalshop.view

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.model.cjx.base.activity.BaseActivity

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.common.AddCartUtil
import net.quaridex.jfinalshop.view.fragment.MainFragment

class MyFragmentActivity : BaseActivity(), AddCartUtil.AddCartInterface {
    private lateinit var util:AddCartUtil
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //设置布局资源
        setContentView(R.layout.activity_fragment)

        // 初始化第一个页面; a recreated activity gets its saved pages back, this one among them
        if (savedInstanceState == null) startFragmentWithoutAnim(R.id.fragment_content, MainFragment())

        registerReceiver(IntentFilter(App.ACTION_CART_ADD))
    }

    fun initAddCartutil(cartCountView: TextView) {
        util = AddCartUtil(this, cartCountView)
    }

    override fun onBroadcastReceiver(intent: Intent?) {
        // A null intent and a missing "count" extra both give 0.
        val count = intent?.getIntExtra("count", 0) ?: 0
        util.setCartCount(count)
    }

    override fun addCart(view: View, id: String) {
        util.postAddCart(id)
    }

    fun updateCount(crease: Int) {
        util.crease(crease)
    }

    fun setCount(count: Int) {
        util.setCartCount(count, true)
    }
}
