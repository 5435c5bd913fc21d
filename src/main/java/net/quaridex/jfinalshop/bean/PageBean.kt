/*
 * Generic page of list results with a flag marking the last page.
 */
package net.quaridex.jfinalshop.bean

import java.util.ArrayList

class PageBean<T> {
    /** 页面列表  */
    var list: ArrayList<T>? = null
    var lastPage = false
}
