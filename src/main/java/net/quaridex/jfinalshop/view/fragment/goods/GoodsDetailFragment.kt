/*
 * Shows one goods item, loaded by its "goodsId" argument through GoodsApi.getDetail. displayData
 * fills the header views and lays the recommended goods out as a three-column grid inside the
 * ConstraintLayout. The bottom buttons collect the goods, add it to the cart, buy it at once or
 * open the cart. Buying chains three requests: GoodsApi.addCart, then GoodsApi.getCartList, then
 * OrderApi.settleShopCart, which opens SettleFragment. displayData creates the goods id on
 * nameView.tag, util and the cart broadcast receiver, so the click and broadcast handlers rely on
 * data having been shown first.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.fragment.BaseLoadFragment
import com.model.cjx.common.ImageLoadUtil
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.common.AddCartUtil
import net.quaridex.jfinalshop.view.base.GoodsFragment
import net.quaridex.jfinalshop.view.fragment.order.SettleFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi
import net.quaridex.jfinalshop.viewmodel.OrderApi
import net.quaridex.jfinalshop.viewmodel.UserApi

/**
 * Fun: 商品的详情
 */
class GoodsDetailFragment : BaseLoadFragment<GoodsDetailFragment.GoodsDetail>(), View.OnClickListener {

    private lateinit var contentView: ConstraintLayout
    private lateinit var imageView: ImageView
    private lateinit var cartCountView: TextView
    private lateinit var nameView: TextView
    private lateinit var priceView: TextView
    private lateinit var stockView: TextView
    private lateinit var goodsClickListener: View.OnClickListener
    private lateinit var util: AddCartUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        // Turns off the base fragment's refresh option, set before super.onCreate runs.
        setOpenRefresh(false)
        super.onCreate(savedInstanceState)
    }

    override fun onBroadcastReceive(intent: Intent?) {
        // The cart badge takes the broadcast's "count" extra; a null intent or a missing extra
        // gives 0.
        util.setCartCount(intent?.getIntExtra("count", 0) ?: 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setToolbar("商品详情")
        return view
    }

    /**
     * The base class calls this to build the content; the views it caches here are filled later by
     * displayData.
     */
    override fun createContentView(): View {
        val view = View.inflate(activity, R.layout.fragment_goods_detail, null)
        imageView = view.findViewById(R.id.goods_image)
        nameView = view.findViewById(R.id.goods_name)
        priceView = view.findViewById(R.id.goods_price)
        stockView = view.findViewById(R.id.goods_stock)
        contentView = view.findViewById(R.id.goods_detail_content)
        cartCountView = view.findViewById(R.id.main_cart_count)

        view.findViewById<View>(R.id.goods_collection).setOnClickListener(this)
        view.findViewById<View>(R.id.goods_add_shopCart).setOnClickListener(this)
        view.findViewById<View>(R.id.goods_buy_now).setOnClickListener(this)
        view.findViewById<View>(R.id.goods_shop_cart).setOnClickListener(this)

        // One listener is shared by every recommended item view and by its add-cart button.
        goodsClickListener = View.OnClickListener {
            // Each item view carries its goods id as its tag; a view without a String tag is
            // ignored.
            val goodsId = it.tag as? String ?: return@OnClickListener

            if (it.id == R.id.goods_addcart) {
                addCart(it, goodsId)
            } else {
                val goodsFragment = GoodsDetailFragment()
                goodsFragment.arguments = Bundle().apply { putString("goodsId", goodsId) }
                startFragment(R.id.fragment_content, goodsFragment, "detail")
            }
        }

        return view
    }

    override fun loadData() {
        // Without a goodsId argument no request is sent; the fragment acts as both the owner and
        // the callback.
        GoodsApi.getDetail(this, this, arguments?.getString("goodsId") ?: return)
    }

    override fun getType(): Type {
        // The TypeToken lets the response be parsed into GoodsDetail.
        return object : TypeToken<GoodsDetail>() {}.type
    }

    override fun displayData(obj: GoodsDetail?, vararg tag: Any) {
        // A null result leaves the screen as it is.
        if (obj == null) return

        // tag[0] is the image base URL; it prefixes goods.image and is passed to each recommended
        // item's init.
        val imageUrl = tag[0] as? String

        initContentView()

        val goods = obj.goods
        ImageLoadUtil.setImage(activity, imageView, imageUrl + goods.image)
        if (TextUtils.isEmpty(goods.unit)) {
            nameView.text = goods.name
        } else {
            nameView.text = String.format(getString(R.string.format_goods_detail_name), goods.name, goods.unit)
        }
        // Two decimals, so a price of 12.5 shows as "12.50".
        priceView.text = String.format("%.2f", goods.price?.toFloat())
        stockView.text = String.format(getString(R.string.format_goods_stock), goods.availableStock)

        // The goods id stored here is what onClick and collection send to the server.
        nameView.tag = goods.id

        // The cart helper and the ACTION_CART_ADD receiver exist only once data has been shown.
        util = AddCartUtil(baseActivity!!, cartCountView)
        registerReceiver(IntentFilter(App.ACTION_CART_ADD))

        val items = obj.recommends

        val count = items.size
        // With no recommended goods the grid is skipped.
        if (count < 1) return

        // line is the number of rows of up to three, for example 7 items gives 3.
        val line = (count + 2) / 3
        val margin = resources.getDimensionPixelOffset(R.dimen.auto_margin)
        // Four margins are taken off the screen: two outer edges and two gaps between columns. For
        // example, a 1080 px screen with a 20 px margin gives (1080 - 80) / 3 = 333 px per item.
        val width = ((App.instance.screenWidth - margin * 4) / 3f).toInt()
        for (i in 0 until count) {
            val item = items[i]
            item.init(imageUrl)
            val view = View.inflate(activity, R.layout.item_goods, null)
            // The holder binds the item and attaches the shared goodsClickListener.
            val holder = GoodsFragment.ViewHolder(view, goodsClickListener)
            holder.initData(item, activity)
            // consecutive ids for the recommended items
            view.id = 2131230779 + i

            val lParams = ConstraintLayout.LayoutParams(width, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                // The first row sits under goods_recommend_content, and every later item sits under
                // the item above it.
                topToBottom = if (i / 3 == 0) R.id.goods_recommend_content else 2131230779 + i - 3
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                // All items start at the parent start, and the left margin places the column. With
                // width 333 and margin 20, columns 0, 1 and 2 begin at 20, 373 and 726.
                leftMargin = (i % 3) * (width + margin) + margin
                topMargin = margin
                // Only items of the last row pin to the parent bottom and get the bottom margin.
                if (i / 3 == line - 1) {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomMargin = margin
                }
            }
            contentView.addView(view, lParams)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.goods_collection -> collection()

            // Add-to-cart and buy-now both take the goods id from nameView.tag, so neither does
            // anything before data is shown.
            R.id.goods_add_shopCart -> (nameView.tag as? String)?.let { util.postAddCart(it) }

            R.id.goods_buy_now -> (nameView.tag as? String)?.let { settle(it) }

            R.id.goods_shop_cart -> startFragment(R.id.fragment_content, ShopCartFrgment.getInstance(true), "shopcart")
        }
    }

    /**
     * 收藏商品
     */
    private fun collection() {
        // The loading dialog is dismissed in every callback branch.
        showLoadDialog()

        // The goods id is passed as the last argument, read from nameView.tag.
        UserApi.collection(this, object : HttpCallbackInterface<String> {
            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun showError(error: String, @DrawableRes errorIcon: Int) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun getType(): Type? {
                return null
            }
            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                showToast("添加成功")
            }
        }, nameView.tag as String)
    }

    private fun addCart(view: View, goodsId: String) {
        util.postAddCart(goodsId)
    }

    /**
     * 直接购买商品
     * @param productId productId
     */
    private fun settle(productId: String) {
        // The dialog stays open across the whole three-request chain and closes on the first
        // failure or when settlement returns.
        showLoadDialog()

        // This adds one unit of the product and expects the response map to carry a "cart_key".
        GoodsApi.addCart(baseActivity!!, object : HttpCallbackInterface<HashMap<String, Any>> {
            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun showError(error: String, @DrawableRes errorIcon: Int) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun getType(): Type? {
                return object : TypeToken<HashMap<String, Any>>() {}.type
            }

            override fun setContentData(obj: HashMap<String, Any>?, vararg tag: Any) {
                // A missing or non-String cart_key ends the purchase here; the return leaves
                // setContentData.
                val cartKey = obj?.get("cart_key") as? String ?: let {
                    dismissLoadDialog()
                    showToast("购买失败, 没有cartKey")
                    return
                }
                getShopCart(cartKey)
            }
        }, productId, "1", null)
    }

    private fun getShopCart(cartKey: String) {
        // This loads the cart entries for the new key, to get the product id for settlement.
        GoodsApi.getCartList(this, object : HttpCallbackInterface<ArrayList<ShopCartFrgment.ShopCartBean>> {

            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun showError(error: String, @DrawableRes errorIcon: Int) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun getType(): Type? {
                return object : TypeToken<ArrayList<ShopCartFrgment.ShopCartBean>>() {}.type
            }

            override fun setContentData(result: ArrayList<ShopCartFrgment.ShopCartBean>?, vararg tag: Any) {
                // A null list ends the purchase with a failure message.
                if (result == null) {
                    dismissLoadDialog()
                    showToast("购买失败, 没有找到商品")
                    return
                }
                // The cart was made for this purchase alone (no cart key was sent), so its first
                // entry is the goods shown.
                buy(result[0].product_id, cartKey)
            }
        }, cartKey)
    }

    private fun buy(pIds: String, cartKey: String) {
        // The product id and cartKey are sent for settlement.
        OrderApi.settleShopCart(this, pIds, object : HttpCallbackInterface<String> {
            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun showError(error: String, @DrawableRes errorIcon: Int) {
                dismissLoadDialog()
                showToast(error)
            }
            override fun getType(): Type? {
                return null
            }
            // On success the returned string and tag[0] are handed to SettleFragment; a null
            // result only closes the dialog.
            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                if (obj != null) {
                    startFragmentForResult(R.id.fragment_content, SettleFragment.getFragment(obj, tag[0] as String), "settle")
                }
            }
        }, cartKey)
    }

    /**
     * The detail response holds the goods itself and its list of recommended goods.
     */
    class GoodsDetail(val goods: GoodsBean, val recommends: ArrayList<GoodsBean>)
}
