/*
 * Shows a checkout screen built from a JSON string passed in the arguments, then submits the
 * order. createView inflates the layout, keeps references to its views and calls parserInfo, which
 * reads the cart token, default receiver, payment methods and order totals and fills the screen
 * through setAddress, setPayMethod and setOrder. Chosen values live in view tags: the address view
 * holds the receiver id, the coupon view holds the coupon code and the selected payment row holds
 * the method id. Address and coupon choices come back from child fragments through
 * onResultReceive, and createOrder reads the tags to call OrderApi.orderCreate, closing the screen
 * on success.
 */
package net.quaridex.jfinalshop.view.fragment.order

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.common.ImageLoadUtil
import com.model.cjx.common.JsonParser
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment
import net.quaridex.jfinalshop.view.fragment.user.AddressListFragment
import net.quaridex.jfinalshop.view.fragment.user.ValidCouponFragment
import net.quaridex.jfinalshop.viewmodel.OrderApi

import org.json.JSONObject

class SettleFragment : BaseFragment(), View.OnClickListener {
    private lateinit var addressView: TextView
    private lateinit var consigneeView: TextView
    private lateinit var phoneView: TextView
    private lateinit var payMethodContentView: LinearLayout
    /**
     * The selected payment row, or null when no method is marked default and the user has not
     * tapped one; its tag is the method id sent with the order.
     */
    private var payMethodView: View? = null
    private lateinit var couponView: TextView
    private lateinit var remarkView: EditText
    private lateinit var goodsContentView: LinearLayout
    private lateinit var priceView: TextView
    private lateinit var offerView: TextView
    private lateinit var payView: TextView
    private lateinit var payPriceView: TextView
    /**
     * Assigned by parserInfo only when the info JSON has "cartToken"; createOrder asserts it is
     * non-null.
     */
    private var cartToken: String? = null

    /**
     * parserInfo runs last, after every view field is assigned, because setAddress, setPayMethod
     * and setOrder write into those fields.
     */
    override fun createView(inflater: LayoutInflater): View {
        val view = View.inflate(context, R.layout.fragment_settle, null)
        addressView = view.findViewById(R.id.settle_address)
        consigneeView = view.findViewById(R.id.settle_name)
        phoneView = view.findViewById(R.id.settle_phone)
        payMethodContentView = view.findViewById(R.id.settle_pay_method_content)
        couponView = view.findViewById(R.id.settle_coupon)
        remarkView = view.findViewById(R.id.settle_remark)
        goodsContentView = view.findViewById(R.id.settle_goods_content)
        priceView = view.findViewById(R.id.settle_price)
        offerView = view.findViewById(R.id.settle_offer)
        payView = view.findViewById(R.id.settle_pay)
        payPriceView = view.findViewById(R.id.settle_pay_price)


        view.findViewById<View>(R.id.settle_address_select).setOnClickListener(this)
        view.findViewById<View>(R.id.settle_coupon_select).setOnClickListener(this)
        view.findViewById<View>(R.id.settle_button).setOnClickListener(this)
        parserInfo()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setToolbar("结算")
    }

    /**
     * Takes the bundle returned by the address or coupon selector opened in onClick; a null bundle
     * or an unknown action leaves the screen unchanged.
     */
    override fun onResultReceive(bundle: Bundle?) {
        if (bundle == null) {
            return
        }

        val action = bundle.getString("action")
        // For "address" the "id" goes into the tag that createOrder reads as the receiver id; for
        // "coupon" the "code" goes into the tag it sends as the coupon code, none meaning no coupon.
        if (action == "address") {
            addressView.text = bundle.getString("address")
            consigneeView.text = bundle.getString("consignee")
            phoneView.text = bundle.getString("phone")
            addressView.tag = bundle.getString("id")
        } else if (action == "coupon") {
            // A missing "name" puts the select hint back in place of a coupon name.
            couponView.text = bundle.getString("name") ?: getString(R.string.hint_select)
            couponView.tag = bundle.getString("code")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Both selectors are shown in R.id.fragment_content and report their choice back
            // through onResultReceive.
            R.id.settle_address_select -> {
                startFragmentForResult(R.id.fragment_content, AddressListFragment.getFragment(true), "addressSelect")
            }
            R.id.settle_coupon_select -> {
                startFragmentForResult(R.id.fragment_content, ValidCouponFragment(), "couponSelect")
            }
            R.id.settle_button -> {
                createOrder()
            }
        }
    }

    /**
     * Invalid JSON in "info" is logged and leaves the screen unfilled. Without "cartToken" it
     * returns before filling the address, payment or order parts, so cartToken stays null. The
     * other keys are optional, and a missing key yields null.
     */
    private fun parserInfo() {
        val info = try {
            JSONObject(arguments.getString("info"))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (info == null) {
            return
        }

        val token = if (info.has("cartToken")) info.getString("cartToken") else null
        if (token == null) {
            return
        }
        cartToken = token


        val address = if (info.has("defaultReceiver"))
            JsonParser.fromJson(info.getString("defaultReceiver"),
                    object : TypeToken<AddressListFragment.AddressBean>() {}.type) as AddressListFragment.AddressBean?
        else
            null



        setAddress(address)

        val payMethods = if (info.has("paymentMethods"))
            JsonParser.fromJson(info.getString("paymentMethods"),
                    object : TypeToken<ArrayList<PayMethodBean>>() {}.type) as ArrayList<PayMethodBean>?
        else
            null
        setPayMethod(payMethods)

        val order = if (info.has("order"))
            JsonParser.fromJson(info.getString("order"),
                    object : TypeToken<OrderFragment.OrderBean>() {}.type) as OrderFragment.OrderBean?
        else
            null
        // Without an order, the totals and goods list keep their layout defaults.
        order?.let {
            setOrder(it)
        }
    }

    /**
     * With no address, the tag is cleared so that createOrder refuses to submit until one is
     * picked. Otherwise the text joins area_name and address with no separator, and the tag takes
     * the bean's id.
     */
    private fun setAddress(address: AddressListFragment.AddressBean?) {
        if (address == null) {
            addressView.text = "创建地址"
            consigneeView.visibility = View.GONE
            phoneView.visibility = View.GONE
            addressView.tag = null
        } else {
            val cityAddress = address.area_name + address.address
            addressView.text = cityAddress
            consigneeView.visibility = View.VISIBLE
            phoneView.visibility = View.VISIBLE
            consigneeView.text = address.consignee
            phoneView.text = address.phone
            addressView.tag = address.id
        }
    }

    /**
     * Appends one row per method to payMethodContentView, using wrap width and parent height. A
     * row marked is_default starts selected and becomes payMethodView. If no row is marked
     * default, none is selected and createOrder sends a null method id. A null list adds nothing.
     */
    private fun setPayMethod(methods: ArrayList<PayMethodBean>?) {
        methods?.let {
            // keeps exactly one payment method view selected
            val listener = View.OnClickListener {
                // Tapping the already selected row does nothing, so a choice can be changed but
                // never cleared.
                if (it != payMethodView) {
                    payMethodView?.isSelected = false
                    it.isSelected = true
                    payMethodView = it
                }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            methods.map { obj ->
                View.inflate(context, R.layout.item_pay_method, null).let {
                    it.findViewById<TextView>(R.id.pay_name).text = obj.name
                    it.isSelected = obj.is_default
                    it.tag = obj.id
                    it.setOnClickListener(listener)
                    if (obj.is_default) {
                        payMethodView = it
                    }
                    payMethodContentView.addView(it, lp)
                }
            }
        }
    }

    private fun setOrder(orderBean: OrderFragment.OrderBean) {
        // Each amount is converted to Float and shown with two decimals, so 12.5 shows as
        // "￥12.50". The coupon discount gets a leading minus.
        priceView.text = String.format("￥%.2f", orderBean.amount.toFloat())
        offerView.text = String.format("-￥%.2f", orderBean.coupon_discount.toFloat())
        payPriceView.text = String.format("￥%.2f", orderBean.price.toFloat())
        // The pay button repeats the payable price.
        payView.text = payPriceView.text
        // Each item's init receives this image base; a missing or empty argument is replaced by a
        // fixed default.
        var imgUrl = arguments.getString("imageUrl")
        if (TextUtils.isEmpty(imgUrl)) {
            imgUrl = "http://b2c.demo-store.example"
        }

        for (item in orderBean.order_items) {
            item.init(imgUrl)
            goodsContentView.addView(createView(item))
        }

    }

    /**
     * This overload builds one goods row rather than the screen. The count is shown as "×" plus
     * the quantity, so 3 shows as "×3".
     */
    private fun createView(item: ShopCartFrgment.ShopCartBean): View {
        val view = View.inflate(context, R.layout.item_order_goods, null)
        val imageView = view.findViewById<ImageView>(R.id.order_goods_image)
        val nameView = view.findViewById<TextView>(R.id.order_goods_name)
        val unitView = view.findViewById<TextView>(R.id.order_goods_util)
        val countView = view.findViewById<TextView>(R.id.order_goods_count)
        val priceView = view.findViewById<TextView>(R.id.order_goods_price)

        ImageLoadUtil.setImage(activity, imageView, item.thumbnail)
        nameView.text = item.goodsName
        priceView.text = item.goodsPrice
        unitView.text = item.unit
        countView.text = String.format("×%d", item.quantity)


        return view
    }

    /**
     * With no receiver id in the address tag, it stops with a toast. Otherwise it shows the load
     * dialog, which every callback path dismisses. An unset payment method or coupon is sent as
     * null, and the remark is sent as typed, possibly empty.
     */
    private fun createOrder() {
        val receiverId = addressView.tag as? String
        if (TextUtils.isEmpty(receiverId)) {
            showToast("请选择收货人")
            return
        }

        showLoadDialog()
        OrderApi.orderCreate(this,
                object : HttpCallbackInterface<String> {
                    override fun showError(error: String, icon: Int) {
                        showToast(error)
                        dismissLoadDialog()
                    }

                    override fun tokenError(error: String) {
                        showToast(error)
                        dismissLoadDialog()
                    }

                    override fun setContentData(obj: String?, vararg tag: Any) {
                        dismissLoadDialog()
                        // On success it returns a null result to the caller and closes the screen.
                        setResult(null)
                        finish()
                    }

                    // The response body is parsed as a plain String.
                    override fun getType(): Type? {
                        return object : TypeToken<String>() {

                        }.type
                    }
                },
                cartToken!!,
                receiverId!!,
                payMethodView?.tag as? String,
                couponView.tag as? String,
                remarkView.text.toString())
    }

    /**
     * Element type of the "paymentMethods" array, filled by matching JSON field names.
     */
    class PayMethodBean(val name: String,
                        val id: String,
                        val is_default: Boolean)

    companion object {
        /**
         * Puts the raw info JSON and the image base into the arguments, where parserInfo and
         * setOrder read them.
         */
        fun getFragment(info: String, imageUrl: String): SettleFragment {
            val fragment = SettleFragment()
            val bundle = Bundle()
            bundle.putString("info", info)
            bundle.putString("imageUrl", imageUrl)
            fragment.arguments = bundle
            return fragment
        }
    }
}
