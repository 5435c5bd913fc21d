/*
 * Shows the shopping cart as a list with a bottom bar (select all, total price, settle), while the
 * selection, totals and cached cart list live in the shared ShopCartHelper state. loadData fetches
 * the cart through GoodsApi.getCartList when ShopCartHelper.list is null; otherwise it redisplays
 * that cached list. displayData caches the result, marks each item through the helper and sums the
 * quantities into the activity badge. createContentView builds the Observer and registers it with
 * the helper. getMyBaseAdapter then hands the Observer the adapter, so it must run after
 * createContentView, and onDestroyView unregisters it. Quantity changes, swipe deletes and bulk
 * deletes call the server and update the helper, while broadcasts and results clear the cache and
 * reload.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerNormalFragment
import com.model.cjx.common.ImageLoadUtil
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type
import java.util.LinkedList

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.BaseGoodsBean
import net.quaridex.jfinalshop.common.ShopCartHelper
import net.quaridex.jfinalshop.common.ShopCartHelper.Observer
import net.quaridex.jfinalshop.common.ShopCartHelper.UpdateViewCallback
import net.quaridex.jfinalshop.view.MyFragmentActivity
import net.quaridex.jfinalshop.view.fragment.order.SettleFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi
import net.quaridex.jfinalshop.viewmodel.OrderApi

class ShopCartFrgment : BaseRecyclerNormalFragment<ShopCartFrgment.ShopCartBean>(),
        View.OnClickListener, UpdateViewCallback {

    /**
     * Bottom bar holding select-all, price and settle; null until createContentView, and
     * displayData only shows or hides it once it exists.
     */
    private var bottomView: View? = null
    /**
     * Built in createContentView and shared with ShopCartHelper; the later observer!! uses rely on
     * that having run first.
     */
    private var observer: Observer? = null
    /**
     * Set in getMyBaseAdapter; a null value means no list has been shown yet, so delete and
     * select-all do nothing.
     */
    private var cartAdapter: ShopCartAdapter? = null
    /**
     * True gives a toolbar with an options menu; false gives the custom toolbar with an edit
     * button and listens for cart-update broadcasts.
     */
    private var showBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cart is shown in one piece, with neither paging nor pull-to-refresh.
        setOpenLoadMore(false)
        setOpenRefresh(false)
        super.onCreate(savedInstanceState)
        // getInstance sets no arguments when showBack is false, so a null bundle also means false.
        showBack = arguments?.getBoolean("showBack") ?: false
        if (showBack)
            setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (showBack) {
            setToolbar(getString(R.string.main_tab_shopCart))
        } else {
            // The edit button calls onOptionsItemSelected with a null item, so both toolbar styles
            // reach the same delete flow.
            View.inflate(context, R.layout.view_shopcart_toolbar, parentView).findViewById<View>(R.id.shopcart_edit).setOnClickListener {
                onOptionsItemSelected(null)
            }
            // Only the embedded cart listens for App.ACTION_CART_UPDATE; onBroadcastReceive then
            // drops the cache and reloads.
            registerReceiver(IntentFilter(App.ACTION_CART_UPDATE))
        }
        return view
    }

    override fun onDestroyView() {
        // Unregistering stops ShopCartHelper from pushing updates into views that no longer exist.
        super.onDestroyView()
        observer?.let {
            ShopCartHelper.removeObserver(it)
        }
    }

    override fun onBroadcastReceive(intent: Intent?) {
        // Clearing the cached list makes loadData go back to the server instead of redisplaying
        // stale items.
        ShopCartHelper.list = null
        reloadData()
    }

    override fun onResultReceive(bundle: Bundle?) {
        ShopCartHelper.list = null
        reloadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        createMenu(menu, R.menu.edit)
    }

    /**
     * Builds a comma list of the selected cart ids, e.g. selected ids 3 and 7 give "3,7"; with
     * nothing selected it shows a toast; otherwise it asks for confirmation. Every path returns
     * the super result.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (cartAdapter == null)
            return super.onOptionsItemSelected(item)
        val ids = ShopCartHelper.buyList.joinToString(",") { it.id }
        if (TextUtils.isEmpty(ids)) {
            showToast("请选择要删除的商品")
            return super.onOptionsItemSelected(item)
        }
        showDeleteTip(ids)
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        // Every row view and the bottom-bar buttons share this listener; a row click has no
        // matching id and lands in the else branch.
        when (v?.id) {
            R.id.shopcart_all_select -> if (cartAdapter != null)
                ShopCartHelper.selectAll(observer!!)
            R.id.shopcart_settle -> settle()
            R.id.shopcart_decrease -> {
                val goods = v.tag as? ShopCartBean
                if (goods == null)
                    return
                // A quantity of 1 is the floor, so the decrease is refused before any request is
                // sent.
                if (goods.quantity == 1) {
                    showToast("购买商品数量不能小于1")
                    return
                }
                // view_tag on the +/- buttons holds that row's count TextView, set in
                // onBindViewHolder, so the count can change without rebinding the row.
                val tag = v.getTag(R.id.view_tag) as TextView
                updateCount(goods, false, tag)
            }
            R.id.shopcart_increase -> {
                val goods = v.tag as? ShopCartBean
                if (goods == null)
                    return
                val tag = v.getTag(R.id.view_tag) as TextView
                updateCount(goods, true, tag)
            }
            else -> {
                val goods = v?.tag as? ShopCartBean
                if (goods != null) {
                    // On a row view, view_tag holds the row's select icon, which is handed to the
                    // helper along with the goods.
                    val tag = v!!.getTag(R.id.view_tag) as View
                    ShopCartHelper.selectGoods(goods, tag)
                }
            }
        }
    }

    override fun getType(): Type {
        // Tells the base fragment to parse the response into a list of ShopCartBean.
        return object : TypeToken<ArrayList<ShopCartBean>>() {}.type
    }

    override fun getMyBaseAdapter(list: ArrayList<ShopCartBean>?): BaseRecyclerAdapter<ShopCartBean> {
        // The helper's buyList is passed in as the adapter's selection list, so each bound row
        // reflects the helper's selection.
        cartAdapter = ShopCartAdapter(list, context, this, ShopCartHelper.buyList)
        observer!!.adapter = cartAdapter
        return cartAdapter!!
    }

    override fun createContentView(): View {
        // Inflated without a parent and pinned to the bottom at item_height; getFullLayoutParams
        // reserves the same height so the list is not covered.
        bottomView = View.inflate(context, R.layout.view_shopcart_bottom, null)
        val view = bottomView!!
        val selectAllView = view.findViewById<View>(R.id.shopcart_all_select)
        val settleView = view.findViewById<TextView>(R.id.shopcart_settle)
        val priceView = view.findViewById<TextView>(R.id.shopcart_all_price)
        observer = Observer(selectAllView, priceView, settleView, this)
        ShopCartHelper.addObserver(observer!!)
        selectAllView.setOnClickListener(this)
        settleView.setOnClickListener(this)
        val height = resources.getDimensionPixelOffset(R.dimen.item_height)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
        lp.gravity = Gravity.BOTTOM
        parentView.addView(view, lp)

        // swiping an item removes it from the cart
        val callback = object : ItemTouchHelper.Callback() {
            // Drag is limited to UP and swipe is allowed in both horizontal directions; onMove
            // returns false, so rows never reorder.
            override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
                return makeMovementFlags(
                        ItemTouchHelper.UP,
                        ItemTouchHelper.START or ItemTouchHelper.END)
            }

            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
                val goods = viewHolder?.itemView?.tag as? ShopCartBean
                if (goods != null) {
                    // The row position lets the helper remove the matching entry before the delete
                    // request goes out.
                    val position = viewHolder!!.layoutPosition
                    ShopCartHelper.deleteSingleGoods(position, goods, activity as MyFragmentActivity)
                    deleteGoods(goods = goods)
                }
            }
        }
        val itemTouchHelp = ItemTouchHelper(callback)
        // The base call is where recyclerView is expected to be set, so the touch helper is
        // attached only after it.
        super.createContentView()
        itemTouchHelp.attachToRecyclerView(recyclerView)
        return recyclerView!!
    }

    override fun getFullLayoutParams(): FrameLayout.LayoutParams {
        val lp = super.getFullLayoutParams()
        // The margins keep the list between the toolbar and the bottom bar.
        lp.bottomMargin = resources.getDimensionPixelOffset(R.dimen.item_height)
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
        return lp
    }

    override fun getCenterLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val lp = FrameLayout.LayoutParams(width, height)
        lp.gravity = Gravity.CENTER
        // Empty and loading views sit half a toolbar lower, e.g. a 56px toolbar gives a 28px
        // offset, so they centre in the space under it.
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.toolbar_height) / 2
        return lp
    }

    override fun displayData(obj: ArrayList<ShopCartBean>?, vararg tag: Any) {
        // Caching here lets loadData redisplay without a request; showEmptyStatus passes null,
        // which clears the cache.
        ShopCartHelper.list = obj
        if (bottomView != null) {
            ShopCartHelper.initData()
            if ((obj?.size ?: 0) > 0) {
                bottomView?.visibility = View.VISIBLE
            } else {
                bottomView?.visibility = View.GONE
            }
        }
        var count = 0
        obj?.forEach {
            // tag[0] is read as the image URL prefix; when obj is null the loop never runs, so an
            // empty tag is never indexed.
            it.init(tag[0] as? String)
            ShopCartHelper.selectGoods(it)
            // The badge counts units, not rows: two items with quantities 1 and 3 give 4.
            count += it.quantity
        }
        (activity as MyFragmentActivity).setCount(count)
        displayList(obj, "购物车里面没商品了哦")
        if (cartAdapter != null)
            // Totals are refreshed only once the adapter exists and the list has items.
            if ((obj?.size ?: 0) > 0) {
                ShopCartHelper.updateBottomData()
            }
    }

    override fun showEmptyStatus() {
        // With null data the cache is cleared, the badge is set to 0, the bottom bar is hidden and
        // the empty message is shown.
        displayData(null)
    }

    private fun showDeleteTip(ids: String) {
        AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("是否从购物车移除选中商品?")
                .setPositiveButton("确定") { _, _ ->
                    ShopCartHelper.deleteArrayGoods(activity as MyFragmentActivity)
                    // The helper removes the items locally, then one delete request carries the
                    // comma-joined ids.
                    deleteGoods(ids)
                }
                .setNegativeButton("再考虑下", null)
                .show()
    }

    private fun settle() {
        if (ShopCartHelper.buyList.isEmpty()) {
            showToast("请选择要结算的商品")
            return
        }
        // Settlement sends product_id values, while deletion uses the cart entry id.
        val productIds = ShopCartHelper.buyList.joinToString(",") { it.product_id }
        showLoadDialog()
        OrderApi.settleShopCart(this, productIds, object : HttpCallbackInterface<String> {
            override fun getType(): Type? = null
            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                obj?.let {
                    // Opens SettleFragment for a result with the response and tag[0];
                    // onResultReceive then reloads the cart.
                    startFragmentForResult(R.id.fragment_content, SettleFragment.getFragment(it, tag[0] as String), "settle")
                }
            }

            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }
        }, App.cartKey)
    }

    override fun loadData() {
        // A request goes out only when nothing is cached and a cart key exists; otherwise the
        // cached list, possibly null, is shown and the totals are refreshed.
        if (ShopCartHelper.list == null && App.cartKey != null) {
            GoodsApi.getCartList(this, this, App.cartKey!!)
        } else {
            endLoad()
            displayList(ShopCartHelper.list, "购物车里面没商品了哦")
            ShopCartHelper.updateBottomData()
        }
    }

    private fun updateCount(goods: ShopCartBean, inCrease: Boolean, countView: TextView) {
        // i is the delta, e.g. quantity 2 decreased gives 1, and "1" is sent; local state changes
        // only in the success callback, so a failed request leaves the count as it was.
        val i = if (inCrease) 1 else -1
        val quantity = goods.quantity + i
        val quantityStr = quantity.toString()
        showLoadDialog()
        GoodsApi.updateCart(this, object : HttpCallbackInterface<String> {
            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun getType(): Type = object : TypeToken<String>(){}.type
            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                countView.text = quantityStr
                (activity as MyFragmentActivity).updateCount(i)
                goods.quantity = quantity
                ShopCartHelper.updateCount(goods, i)
            }
        }, goods.product_id, quantityStr, App.cartKey!!)
    }

    private fun deleteGoods(ids: String? = null, goods: ShopCartBean? = null) {
        // A given goods item takes precedence; otherwise ids must be non-null, or the !! throws.
        val id = goods?.id ?: ids!!
        GoodsApi.delCart(this, id, App.cartKey!!)
    }

    /**
     * id is the cart entry id used for deletion, while product_id is used for updates and
     * settlement.
     */
    class ShopCartBean(
            name: String,
            id: String,
            var product_id: String,
            var thumbnail: String?
    ) : BaseGoodsBean(name, id) {

        /**
         * Starts at 1 unless the parsed data sets it.
         */
        var quantity = 1

        override fun init(imageUrl: String?) {
            // A non-empty thumbnail gets the prefix, e.g. prefix P and thumbnail t.jpg give
            // Pt.jpg; an empty or null thumbnail becomes null.
            thumbnail = if (TextUtils.isEmpty(thumbnail)) null else imageUrl + thumbnail
            super.init(imageUrl)
        }
    }

    /**
     * adapterSelectList is the same list as ShopCartHelper.buyList, so selections made through the
     * helper show on rebind.
     */
    class ShopCartAdapter(list: ArrayList<ShopCartBean>?,
                          context: Context,
                          private val listener: View.OnClickListener,
                          var adapterSelectList: LinkedList<ShopCartBean>) : BaseRecyclerAdapter<ShopCartBean>(list, context) {

        override fun bindViewHolder(view: View, viewType: Int) = ViewHolder(view, listener)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val goods = list!![position]
            holder as ViewHolder
            ImageLoadUtil.setImage(context as Activity, holder.imageView, goods.image)
            holder.nameView.text = goods.goodsName

            holder.unitView.text = goods.unit
            holder.priceView.text = goods.goodsPrice
            holder.countView.text = goods.quantity.toString()
            // The goods object and count view are stored as tags so the fragment's onClick can
            // find them from the clicked view.
            holder.increaseView.tag = goods
            holder.decreaseView.tag = goods

            holder.increaseView.setTag(R.id.view_tag, holder.countView)
            holder.decreaseView.setTag(R.id.view_tag, holder.countView)
            // The select icon state comes from membership in the selection list, so recycled rows
            // do not keep a stale state.
            holder.selectView.isSelected = adapterSelectList.contains(goods)
            holder.itemView.tag = goods
            holder.itemView.setTag(R.id.view_tag, holder.selectView)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            return inflater.inflate(R.layout.item_shop_cart, viewGroup, false).apply {
                // Row clicks go to the fragment's listener and fall into its else branch.
                setOnClickListener(listener)
            }
        }

        /**
         * The +/- listeners are attached once per holder; per-row data arrives through tags in
         * onBindViewHolder.
         */
        class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
            val selectView: ImageView = view.findViewById(R.id.shopcart_select)
            val imageView: ImageView = view.findViewById(R.id.shopcart_image)
            val nameView: TextView = view.findViewById(R.id.shopcart_name)
            val unitView: TextView = view.findViewById(R.id.shopcart_util)
            val priceView: TextView = view.findViewById(R.id.shopcart_price)
            val countView: TextView = view.findViewById(R.id.shopcart_count)
            val decreaseView: View = view.findViewById(R.id.shopcart_decrease)
            val increaseView: View = view.findViewById(R.id.shopcart_increase)

            init {
                decreaseView.setOnClickListener(listener)
                increaseView.setOnClickListener(listener)
            }
        }
    }

    companion object {
        /**
         * Arguments are attached only when showBack is true; onCreate treats a missing bundle as
         * false.
         */
        fun getInstance(showBack: Boolean = false): ShopCartFrgment {
            val fragment = ShopCartFrgment()
            if (showBack) {
                val bundle = Bundle()
                bundle.putBoolean("showBack", showBack)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
