/*
 * Home category whose init prefixes its image with the base URL, or nulls an empty one, then
 * initialises every child goods item.
 */
package net.quaridex.jfinalshop.bean

import android.text.TextUtils
import java.util.ArrayList

class HomeCategoryBean(var image: String?, val children: ArrayList<GoodsBean>?, val id: String) {

    fun init(imageUrl: String) {
        image = if (TextUtils.isEmpty(image)) null else imageUrl + image
        children?.forEach { bean ->
            bean.init(imageUrl)
        }
    }
}
