/*
 * Arranges single-line tag TextViews left to right and wraps them onto a new row when the next one
 * would pass the right edge, with autoSpace as the gap between tags and around the edges.
 * onMeasure measures each child and adds up the rows to size this view, and onLayout repeats the
 * same wrap test to place the children. Tags removed by remove or clearItems go onto a stack, and
 * getItemView hands them out again before it builds new ones. A click on any tag is passed to
 * listener as that tag's text.
 */
package net.quaridex.jfinalshop.component

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.ArrayList
import java.util.Stack

import net.quaridex.jfinalshop.R

/**
 * 带循环复用的流式布局，这里会重复利用余项移除的Item，可以减少对象
 */
class AutoLayout : ViewGroup, View.OnClickListener {

    constructor(context: Context, attributeSet: AttributeSet? = null) : super(context, attributeSet)

    private val autoSpace = resources.getDimensionPixelOffset(R.dimen.auto_margin)

    //水平方向上的padding
    private val paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.auto_margin)
    //垂直方向上面的padding
    private val paddingVertical = resources.getDimensionPixelOffset(R.dimen.half_bigger_margin)

    /**
     * Holds detached TextViews, last in first out; each keeps the style and click listener it was
     * given when first built.
     */
    private var pools: Stack<TextView> = Stack()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var startX = autoSpace
        var startY = autoSpace
        //通过getChildAt方法只能拿到当前显示（处于attach状态）的View，而不能拿到因为Remove而处于detach状态
        //的View。
        val count = this.childCount
        for (i in 0 until count) {
            val child = this.getChildAt(i)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // Example with width 300, gap 10 and tags 120 wide: the first two go at x 10 and 140,
            // then 120+270+10=400 exceeds 300, so the third starts a new row.
            if (childWidth + startX + autoSpace > width) { //超过当前View的宽度，需要换行了
                startX = autoSpace
                startY += autoSpace + childHeight
            }
            val boundRight = startX + childWidth
            val boundBottom = startY + childHeight
            child.layout(startX, startY, boundRight, boundBottom)
            startX = boundRight + autoSpace
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sizeheight = MeasureSpec.getSize(heightMeasureSpec)
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        var width = 0
        var height = 0

        var lineWidth = autoSpace
        var lineheight = autoSpace


        val count = this.childCount
        for (i in 0 until count) {
            val child = this.getChildAt(i)
            //调用这ChilView的方法，设置好子View的宽度和高度，否则你后面拿到的值都是0
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec)

            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val currentRight = lineWidth + childWidth + autoSpace
            // Example with limit 300, gap 10 and 120x40 tags: right edges run 140 and 270, and the
            // third gives 400, so it wraps; width stays 270, the new row starts at the previous
            // height 60, and height becomes 110.
            if (currentRight > sizeWidth) { //换行，将下一个View放到下一行中，计算当前值
                val w = childWidth + autoSpace * 2
                width = Math.max(width, Math.max(w, lineWidth))
                lineWidth = w
                lineheight = height
                height = lineheight + childHeight + autoSpace
            } else {//当前行的宽度
                lineWidth = currentRight
                width = Math.max(width, currentRight)
                height = Math.max(height, lineheight + childHeight + autoSpace)
            }
        }
        // With no children and a non-exact spec, both sizes come out 0.
        val measureWidth = if (modeWidth == MeasureSpec.EXACTLY) sizeWidth else width
        val measureHeight = if (modeHeight == MeasureSpec.EXACTLY) sizeheight else height
        this.setMeasuredDimension(measureWidth, measureHeight)
    }

    private fun getItemView(): TextView {
        return if (pools.empty()) {//没有可以复用的item了
            TextView(context).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.cjx_text_deep_color))
                setBackgroundResource(R.drawable.tag_bg)
                setLines(1)
                setOnClickListener(this@AutoLayout)
                setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            }
        } else {
            // A pooled view is already detached, so addView can take it again, and the caller
            // overwrites its old text.
            pools.pop() //复用已经移除的
        }
    }

    /**
     * Appends after any existing tags without clearing them.
     */
    fun setItems(list: ArrayList<String>) {
        val size = list.size
        for (i in 0 until size) {
            val view = this.getItemView()
            view.text = list[i]
            this.addView(view)
        }
    }

    fun addItem(item: String) {
        val view = this.getItemView()
        view.text = item
        addView(view, 0)
    }

    fun remove(index: Int) {
        // index must name an existing child that is a TextView, or the cast fails.
        val view = getChildAt(index) as TextView
        removeView(view)
        // Pushed only after removeView, because a view that still has a parent cannot be added
        // again.
        pools.push(view)
    }

    fun clearItems() {
        val count = this.childCount
        // Removes from the highest index downward, so the indices still to be removed stay valid
        // as children shift.
        for (i in count - 1 downTo 0) {
            this.remove(i)
        }
    }

    interface TagClickListener {
        fun click(tag: String)
    }

    var listener: TagClickListener? = null

    override fun onClick(v: View) {
        val view = v as TextView
        listener?.click(view.text.toString())
    }
}
