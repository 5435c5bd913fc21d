/*
 * Keeps a cart badge TextView in step with the shopping cart count and sends add-to-cart requests.
 * Construction fetches the current count when App.cartKey is set. Both that fetch and later adds
 * end in sendUpdate, which sets the badge with a scale animation and broadcasts ACTION_CART_ADD
 * with the new count. A successful add stores any returned cart_key in App and shared preferences,
 * broadcasts ACTION_CART_UPDATE and raises the local count by one. Both callbacks and the
 * animation are built lazily once and reused.
 */
package net.quaridex.jfinalshop.common

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.model.cjx.base.activity.BaseActivity
import com.model.cjx.http.HttpCallbackInterface
import java.lang.reflect.Type
import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.fragment.MainFragment
import net.quaridex.jfinalshop.view.fragment.goods.GoodsDetailFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi

/**
 * 添加购物车工具类
 */

class AddCartUtil(private val activity: BaseActivity, private val countView: TextView) {

    /**
     * Last count shown on the badge; it starts at 0, so a fetched count of 0 leaves the badge as
     * it was.
     */
    private var currentCount: Int = 0
    private var addCartCallback: HttpCallbackInterface<HashMap<String, Any>>? = null
    private var countCallback: HttpCallbackInterface<Int>? = null
    private var noticeAnim: ScaleAnimation? = null

    init {
        getCartCount()
    }

    private fun getCartCount() {
        val callback = getCartCountCallback()
        // Without a stored cart key no request is made and the badge keeps its initial state.
        App.cartKey?.let { GoodsApi.getCartCount(activity, callback, it) }
    }

    private fun getCartCountCallback(): HttpCallbackInterface<Int> {
        if (countCallback == null) {
            countCallback = object : HttpCallbackInterface<Int> {
                override fun showError(error: String, icon: Int) {}
                override fun tokenError(error: String) {}
                override fun setContentData(obj: Int?, vararg tag: Any?) {
                    // A null count from the server is ignored; otherwise the badge is set and a
                    // broadcast is sent.
                    obj?.let { sendUpdate(it) }
                }

                override fun getType(): Type {
                    return object : TypeToken<Int>() {

                    }.type
                }
            }
        }
        return countCallback!!
    }

    fun postAddCart(id: String) {
        activity.showLoadDialog()
        // Adds one unit of the given goods id; each of the three callback paths dismisses the
        // loading dialog.
        GoodsApi.addCart(activity, getAddCartCallback(), id, "1", App.cartKey)
    }

    private fun getAddCartCallback(): HttpCallbackInterface<HashMap<String, Any>> {
        if (addCartCallback == null) {
            addCartCallback = object : HttpCallbackInterface<HashMap<String, Any>> {
                override fun showError(error: String, icon: Int) {
                    activity.dismissLoadDialog()
                    activity.showToast(error)
                }

                override fun tokenError(error: String) {
                    activity.dismissLoadDialog()
                    activity.showToast(error)
                }
                override fun setContentData(obj: HashMap<String, Any>?, vararg tag: Any?) {
                    activity.dismissLoadDialog()

                    val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_content)
                    // The toast is skipped when the content fragment is a MainFragment or
                    // GoodsDetailFragment.
                    if (!(fragment is MainFragment || fragment is GoodsDetailFragment)) {
                        activity.showToast("成功加入购物车")
                    }
                    // The local count changes only when the response carries a cart_key string; a
                    // new key replaces App.cartKey and is saved under "cart_key" for later
                    // launches.
                    val cartKey = obj?.get("cart_key") as? String
                    cartKey?.let {
                        if (it != App.cartKey) {
                            App.cartKey = it
                            activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                                    .edit().putString("cart_key", it).apply()
                        }
                        addCart()
                    }
                }

                override fun getType(): Type {
                    return object : TypeToken<HashMap<String, Any>>() {

                    }.type
                }
            }
        }

        return addCartCallback!!
    }

    /**
     * Nothing happens when the count is unchanged, so equal values never restart the animation;
     * counts below 1 hide the badge without animating.
     */
    fun setCartCount(count: Int, animation: Boolean = false) {
        if (currentCount != count) {
            currentCount = count
            if (count < 1) {
                countView.visibility = View.INVISIBLE
            } else {
                countView.visibility = View.VISIBLE
                countView.text = count.toString()
                if (animation) {
                    noticeCountAnim(countView)
                }
            }
        }
    }

    /**
     * Adjusts the badge by a signed delta, e.g. a count of 3 with crease(-1) shows 2 and animates.
     */
    fun crease(count: Int) {
        setCartCount(currentCount + count, true)
    }

    private fun addCart() {
        val intent = Intent(App.ACTION_CART_UPDATE)
        activity.sendBroadcast(intent)

        // Counts up from the local value instead of fetching again, e.g. a badge of 4 becomes 5.
        sendUpdate(currentCount + 1)
    }

    private fun sendUpdate(count: Int) {
        setCartCount(count, true)
        val intent = Intent(App.ACTION_CART_ADD)
        intent.putExtra("count", count)
        activity.sendBroadcast(intent)
    }

    interface AddCartInterface {
        fun addCart(view: View, id: String)
    }

    private fun noticeCountAnim(countView: View) {
        countView.startAnimation(getNoticeAnim())
    }

    private fun getNoticeAnim(): ScaleAnimation {
        if (noticeAnim == null) {
            // Scales from 70% to full size about the centre; REVERSE with repeatCount 2 runs three
            // 500 ms passes: grow, shrink, grow.
            noticeAnim = ScaleAnimation(0.7f, 1f, 0.7f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f).apply {
                repeatCount = 2
                repeatMode = Animation.REVERSE
                duration = 500
                interpolator = AccelerateDecelerateInterpolator()
            }
        }
        return noticeAnim!!
    }
}
