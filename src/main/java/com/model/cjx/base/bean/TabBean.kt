package com.model.cjx.base.bean

/**
 * A tab of the main tab bar; attach tells whether its fragment was added already.
 */
class TabBean(val icon: Int, val title: String) {
    var attach = false
}
