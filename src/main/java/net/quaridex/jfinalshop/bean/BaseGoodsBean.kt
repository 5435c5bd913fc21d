/*
 * Goods data holder whose init turns a relative image path into a full URL, builds a display name
 * with the brand in bold, and formats the price with two decimals after a ￥ sign.
 */
package net.quaridex.jfinalshop.bean

import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan

open class BaseGoodsBean(var name: String, var id: String) {

    var image: String? = null
    var brand: String? = null
    var unit: String? = null
    // 商品名称
    var goodsName: SpannableString? = null
    // 商品价格
    var goodsPrice: String? = null

    var price: String? = null

    open fun init(imageUrl: String?) {
        image = if (TextUtils.isEmpty(image)) null else imageUrl + image
        if (TextUtils.isEmpty(brand)) {
            goodsName = SpannableString(name)
        } else {
            goodsName = SpannableString("$brand $name")
            val span = StyleSpan(Typeface.BOLD)
            // The bold span covers only the brand characters, e.g. brand "Acme" and name "Shoe"
            // bolds indices 0 to 4 of "Acme Shoe".
            goodsName!!.setSpan(span,
                    0, brand!!.length, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        goodsPrice = String.format("￥%.2f", price?.toFloat())
    }
}
