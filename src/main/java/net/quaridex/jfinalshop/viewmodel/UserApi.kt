/*
 * Builds and queues POST requests for the account, shipping address, region, coupon and favorites
 * endpoints. Each method hands HttpUtils an HttpCallback that wraps the caller's
 * HttpCallbackInterface and the owning fragment, followed by the path and then alternating
 * name/value parameters. The member endpoints read App.token at call time, and getValidCoupon also
 * reads App.cartKey. getCode and login parse the JSON themselves and deliver results on the UI
 * thread. The other methods use the shared factories instead: getHttpCallback takes a response
 * key, and getOperateCallback takes none.
 */
package net.quaridex.jfinalshop.viewmodel

import android.app.Activity

import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.http.HttpCallbackInterface
import com.model.cjx.http.HttpUtils

import net.quaridex.jfinalshop.App

import org.json.JSONObject

/**
 * Holds no state of its own, so calls are independent and can run in any order once App holds the
 * values they read.
 */
object UserApi {

    /**
     * 获取验证码
     * @param phone 手机号
     * @param smsType sms类型
     */
    fun getCode(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, phone: String, smsType: String) {
        // Reads only the "message" field. If the field is missing, setContentData receives null
        // instead of an error being raised.
        val parserJson = object : HttpCallback.ParserJson {
            override fun parser(activity: Activity, json: JSONObject) {
                val message = if (json.has("message")) json.getString("message") else null
                // The result is posted through the activity's runOnUiThread, so the caller's
                // callback runs on the main thread even if parsing did not.
                activity.runOnUiThread { httpCallback.setContentData(message) }
            }
        }
        // fragment is passed by name because the parameters before it in HttpCallback's signature
        // are skipped.
        HttpUtils.getInstance().postEnqueue(HttpCallback(httpCallback, parserJson, fragment = fragment), "account/send_sms.jhtml",
                "username", phone, "smsType", smsType)
    }

    /**
     * 登录
     */
    fun login(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, phone: String, code: String? = null, password: String? = null) {

        val parserJson = object : HttpCallback.ParserJson {
            override fun parser(activity: Activity, json: JSONObject) {
                // info and token are read independently. A response that has token but no info
                // still delivers the token, paired with a null info.
                val info = if (json.has("info")) json.getString("info") else null
                val token = if (json.has("token")) json.getString("token") else null
                // Unlike getCode, two values go to setContentData, in the order info then token.
                activity.runOnUiThread { httpCallback.setContentData(info, token) }
            }
        }
        // code and password both default to null, and a caller normally supplies one of them. For
        // example, login(f, cb, phone, code = "1234") sends smsCode "1234" and a null password
        // value.
        HttpUtils.getInstance().postEnqueue(HttpCallback(httpCallback, parserJson, fragment = fragment),
                "account/login.jhtml", "username", phone, "smsCode", code, "password", password)
    }

    /**
     * 注册
     */
    fun <T> register(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>, phone: String,code: String, password: String) {
        // The result is taken from the "message" field with parserImage off, while T is left to
        // the caller's callback type.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "message", fragment = fragment, parserImage = false),
                "account/register.jhtml", "username", phone, "smsCode", code, "password", password)
    }

    /**
     * 获取收货地址列表
     */
    fun <T> getAddressList(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>, page: Int, limit: Int = 14) {
        // Paging values are sent as strings. For example, page 2 with the default limit sends
        // pageNumber "2" and pageSize "14".
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "datum", fragment = fragment, parserImage = false),
                "member/receiver/list.jhtml", "token", App.token, "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    /**
     * 保存收货地址
     */
    fun saveAddress(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, consignee: String, phone: String, area_id: String, address: String) {
        // The parameter names carry a "receiver." prefix, and getOperateCallback is given no
        // response key.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getOperateCallback(httpCallback, fragment = fragment),
                "member/receiver/save.jhtml", "token", App.token, "receiver.consignee", consignee, "receiver.phone", phone, "receiver.area_id", area_id, "receiver.address", address)
    }

    /**
     * 删除收货地址
     */
    fun deleteAddress(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, id: String) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getOperateCallback(httpCallback, fragment = fragment),
                "member/receiver/delete.jhtml", "token", App.token, "id", id)
    }

    /**
     * 更新收货地址
     */
    fun updateAddress(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, id: String, consignee: String?, phone: String?, area_id: String?, address: String?, is_default: String) {
        // Only id and is_default are non-null here; the other receiver fields may be null and are
        // passed through as they are.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getOperateCallback(httpCallback, fragment = fragment),
                "member/receiver/update.jhtml", "token", App.token, "receiver.id", id, "receiver.consignee", consignee, "receiver.phone", phone, "receiver.area_id", area_id, "receiver.address", address, "receiver.is_default", is_default)
    }

    /**
     * 获取地区列表
     */
    fun <T> getCity(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>, parentId: String?) {
        // parentId is nullable and sent unchanged, so the same call serves every level of the
        // region list.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "datum", fragment = fragment, parserImage = false),
                "member/receiver/area.jhtml", "token", App.token, "parentId", parentId)
    }

    /**
     * 获取优惠券列表
     * @param isUsed false:未使用  true:已使用
     */
    fun <T> getCouponList(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>, isUsed: Boolean, page: Int, limit: Int = 14) {
        // isUsed becomes "true" or "false" through Boolean.toString before it is sent.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "datum", fragment = fragment, parserImage = false),
                "member/coupon_code/list.jhtml", "token", App.token, "isUsed", isUsed.toString(), "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    /**
     * 获取当前购物车可用的优惠券
     */
    fun <T> getValidCoupon(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>) {
        // This request sends no paging parameters; the server is identified to the current cart by
        // App.cartKey alone.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "datum", fragment = fragment, parserImage = false),
                "member/coupon_code/valid.jhtml", "token", App.token, "cartKey", App.cartKey)
    }

    /**
     * 获取收藏列表
     */
    fun <T> getCollectionList(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in T>, page: Int, limit: Int = 14) {
        // This list keeps the default parserImage, while the other lists here pass false.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpCallback, "datum", fragment = fragment),
                "member/favorite/list.jhtml", "token", App.token, "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    /**
     * 收藏商品
     */
    fun collection(fragment: BaseFragment, httpCallback: HttpCallbackInterface<in String>, goodsId: String) {
        // This shares the operation-style callback with the address save and delete calls.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getOperateCallback(httpCallback, fragment = fragment),
                "member/favorite/add.jhtml", "token", App.token, "goodsId", goodsId)
    }

    /**
     * 删除收藏夹商品
     */
    fun <T> removeCollection(fragment: BaseFragment, id: String, httpResponse: HttpCallbackInterface<in T>? = null) {
        // The callback parameter comes after id and defaults to null, so a caller can fire the
        // delete without listening for a result. It is forwarded to getHttpCallback in either
        // case.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "", fragment = fragment),
                "member/favorite/delete.jhtml", "token", App.token, "id", id)
    }

}
