/*
 * Reports whether this horizontal list has reached its right end: extent plus offset at or beyond
 * the range, which is also true when all content fits.
 */
package net.quaridex.jfinalshop.component

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * 需要根据实际情况判断能否滑动到底
 */
class HorizontaiRecyclerView : RecyclerView, HorizontalRebounView.HorizontalScrollView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun isScrollEnd(): Boolean {
        return this.computeHorizontalScrollExtent() + this.computeHorizontalScrollOffset() >= this.computeHorizontalScrollRange()
    }
}
