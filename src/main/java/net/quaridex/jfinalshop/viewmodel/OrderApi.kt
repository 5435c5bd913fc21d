/*
 * Wraps the order endpoints. Each method enqueues a POST through HttpUtils, carrying App.token and
 * form parameters given as alternating name and value arguments. Each reply goes through
 * HttpCallback, so results reach the given HttpCallbackInterface on the UI thread. Checkout uses
 * its own parser, the order list uses the image-aware parser on the datum key, order creation
 * delivers the message key, and the order actions deliver the reply's message.
 */
package net.quaridex.jfinalshop.viewmodel

import android.app.Activity
import android.text.TextUtils

import com.model.cjx.base.activity.BaseActivity
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.http.HttpCallbackInterface
import com.model.cjx.http.HttpUtils

import net.quaridex.jfinalshop.App

import org.json.JSONException
import org.json.JSONObject

object OrderApi {


    /*
     * 订单结算
     */
    fun settleShopCart(fragment: BaseFragment, productIds: String,
                       httpCallbackInterface: HttpCallbackInterface<in String>,
                       cartKey: String?) {
        // Hands datum on as a raw string instead of parsing it into a type. It applies the same
        // imageUrl prefix rule as ParserWithImage: null when the field is missing, and a fixed
        // host when the field is empty.
        val parser = object : HttpCallback.ParserJson {
            @Throws(JSONException::class)
            override fun parser(activity: Activity, json: JSONObject) {
                var prefix: String? = null
                if (json.has("imageUrl")) {
                    prefix = json.getString("imageUrl")
                    if (TextUtils.isEmpty(prefix)) {
                        prefix = "http://b2c.store.example"
                    }
                }
                val datum = json.getString("datum")
                activity.runOnUiThread { httpCallbackInterface.setContentData(datum, prefix) }
            }
        }
        // activity is passed as null, so the Activity is taken from the fragment each time a reply
        // arrives; cartKey is sent even when it is null.
        HttpUtils.getInstance().postEnqueue(HttpCallback(httpCallbackInterface, parser, null, fragment),
                                            "order/checkout.jhtml",
                                            "token", App.token, "cartKey", cartKey,
                                            "productIds", productIds)
    }

    /*
     * 提交订单
     */
    fun orderCreate(fragment: BaseFragment, httpCallbackInterface: HttpCallbackInterface<in String>,
                    cartToken: String, receiverId: String,
                    paymentMethodId: String?, code: String?, memo: String?) {
        // paymentMethodId, code and memo may be null, while source is always android. The message
        // field is parsed as the result type without the image prefix.
        HttpUtils.getInstance().postEnqueue(
                HttpCallback.getHttpCallback(httpCallbackInterface, "message", fragment = fragment, parserImage = false),
                "order/create.jhtml", "token", App.token,
                "cartToken", cartToken, "receiverId", receiverId,
                "paymentMethodId", paymentMethodId, "code", code,
                "memo", memo, "source", "android")
    }

    /*
     * 获取订单列表
     */
    fun <T> getOrderList(fragment: BaseFragment, httpCallbackInterface: HttpCallbackInterface<in T>,
                         status: String, page: Int, limit: Int = 14) {
        // page and limit go out as strings, with limit defaulting to 14 items per page, and datum
        // is parsed with the image prefix.
        HttpUtils.getInstance().postEnqueue(
                HttpCallback.getHttpCallback(httpCallbackInterface, "datum", fragment = fragment),
                "member/order/list.jhtml", "token", App.token, "status", status, "pageNumber",
                page.toString(), "pageSize", limit.toString())
    }

    fun orderOperate(activity: BaseActivity, httpCallbackInterface: HttpCallbackInterface<in String>, actionType: Int, sn: String) {
        // actionType 0 cancels, 1 requests a refund and 2 confirms receipt; any other value gives
        // an empty path.
        val url: String = when (actionType) {
            0 -> "member/order/cancel.jhtml"// 取消订单
            1 -> "member/order/refunds.jhtml"
            2 -> "member/order/receive.jhtml"// 确认收货
            else -> ""
        }
        // The callback is bound to the Activity rather than a fragment, and on success it passes
        // the reply's message field to setContentData.
        HttpUtils.getInstance().postEnqueue(
                HttpCallback.getOperateCallback(httpCallbackInterface, activity = activity),
                url, "sn", sn, "token", App.token)
    }
}
