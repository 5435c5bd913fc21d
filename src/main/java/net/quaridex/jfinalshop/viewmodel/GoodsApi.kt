/*
 * Builds and sends the shop's goods, category, search and cart requests. Each method posts to one
 * endpoint through HttpUtils.getInstance().postEnqueue, giving a callback and then the form
 * parameters as alternating name and value strings. Most callbacks come from
 * HttpCallback.getHttpCallback, which takes the listener, a JSON field name ("data" or "datum"),
 * then an activity or a fragment with the other slot null, and sometimes a trailing false. The
 * cart list builds its own parser so it can return the items together with an image base URL, and
 * cart deletion uses getOperateCallback.
 */
package net.quaridex.jfinalshop.viewmodel

import android.app.Activity
import android.text.TextUtils
import com.model.cjx.base.activity.BaseActivity
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.common.JsonParser
import com.model.cjx.http.HttpCallbackInterface
import com.model.cjx.http.HttpUtils
import org.json.JSONObject

object GoodsApi {

    fun <T> getHomeCategory(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "data", null, fragment), "index/product_category.jhtml")
    }

    fun <T> getHomeAdver(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "data", null, fragment), "index/ad.jhtml")
    }

    /**
     * Page and limit are sent as strings, so getLike(f, cb, 2) posts pageNumber "2" and pageSize
     * "10". The other paged calls default to 14.
     */
    fun <T> getLike(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, page: Int, limit: Int = 10) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "index/love.jhtml", "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    fun <T> getHotSale(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, page: Int, limit: Int = 14) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "index/hot.jhtml", "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    fun <T> getNewGoods(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, page: Int, limit: Int = 14) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "index/new_products.jhtml", "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    fun <T> getRecommendGoods(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, page: Int, limit: Int = 14) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "index/recommend.jhtml", "pageNumber", page.toString(), "pageSize", limit.toString())
    }

    fun <T> getCategoryList(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment, false), "productCategory.jhtml")
    }

    fun <T> getCategoryChildList(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, id:String) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "data", null, fragment, false), "productCategory/children.jhtml", "id", id)
    }

    /**
     * The nullable orderType is passed straight into the parameter list as the value for
     * "orderType".
     */
    fun <T> getCategoryGoods(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, id:String,orderType:String?, page: Int, limit: Int = 14) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "productCategory/goods.jhtml", "id", id,"pageNumber", page.toString(), "pageSize", limit.toString(),"orderType", orderType)
    }

    fun <T> getHotSearch(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment, false), "index/hot_keyword.jhtml")
    }

    fun <T> getSearch(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, keyword: String) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "data", null, fragment), "search.jhtml", "keyword", keyword)
    }

    fun <T> getDetail(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, id: String) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment), "goods/detail.jhtml", "id", id)
    }

    /*
    购物车请求
     */
    fun <T> getCartCount(activity: BaseActivity, httpResponse: HttpCallbackInterface<T>, cartKey: String) {
        // The cart count and add calls hand over an activity in the third slot and leave the
        // fragment slot null. The fragment-based calls do the reverse.
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", activity, null, false), "cart/count.jhtml", "cartKey", cartKey)
    }

    fun <T> addCart(activity: BaseActivity, httpResponse: HttpCallbackInterface<T>, productId: String, quantity: String, cartKey: String?) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", activity, null, false), "cart/add.jhtml", "productId", productId, "quantity", quantity, "cartKey", cartKey)
    }

    fun <T> updateCart(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, productId: String, quantity: String, cartKey: String) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getHttpCallback(httpResponse, "datum", null, fragment, false), "cart/modify.jhtml", "productId", productId, "quantity", quantity, "cartKey", cartKey)
    }

    fun <T> getCartList(fragment: BaseFragment, httpResponse: HttpCallbackInterface<T>, cartKey: String) {
        // This uses a custom HttpCallback.ParserJson instead of getHttpCallback, because the
        // listener needs two values: the parsed cart items and an image base URL.
        HttpUtils.getInstance().postEnqueue(HttpCallback(httpResponse, object : HttpCallback.ParserJson {
            override fun parser(activity: Activity, json: JSONObject) {
                var result: T?
                val data = try{ json.getJSONObject("datum") }catch (e:Exception){null}
                if (data != null && data.has("cartItems")) {
                    val cartItems = data.getString("cartItems")
                    // The cartItems value is read as a string and parsed with the type the
                    // listener reports through getType().
                    result = JsonParser.fromJson<T>(cartItems, httpResponse.getType())
                } else {
                    result = null
                }
                // A missing "imageUrl" or an empty one both fall back to the same default host, so
                // setContentData never gets an empty URL from this parser.
                var imageUrl: String
                if (json.has("imageUrl")) {
                    imageUrl = json.getString("imageUrl")
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = "http://b2c.shop.example"
                    }
                } else {
                    imageUrl = "http://b2c.shop.example"
                }
                // The result is delivered through the parser's activity on its UI thread, so the
                // listener can touch views. A null result reaches the listener through this same
                // path.
                activity.runOnUiThread { httpResponse.setContentData(result, imageUrl) }
            }
        }, null, fragment), "cart/list.jhtml", "cartKey", cartKey)
    }

    /**
     * delCart is not generic, and the listener is optional with a default of null. The ids string
     * is sent exactly as the caller builds it.
     */
    fun delCart(fragment: BaseFragment, ids: String, cartKey: String, httpResponse:HttpCallbackInterface<String>? = null) {
        HttpUtils.getInstance().postEnqueue(HttpCallback.getOperateCallback(httpResponse, null, fragment), "cart/delete.jhtml", "ids", ids, "cartKey", cartKey)
    }
}
