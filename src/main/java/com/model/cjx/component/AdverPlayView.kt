package com.model.cjx.component

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.model.cjx.common.ImageLoadUtil

/**
 * Plays ads: their images one after another, every few seconds, with a row of page dots whose
 * current one takes the given colour.
 */
class AdverPlayView<T : AdverPlayView.BaseAdverBean>(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    abstract class BaseAdverBean {
        abstract fun getImage(): String?
    }

    private val viewPager = ViewPager(context)
    private val dotsView = LinearLayout(context)
    private var list: List<T> = emptyList()
    private var dotColor = Color.WHITE
    private var scrolling = false
    private val next = object : Runnable {
        override fun run() {
            viewPager.currentItem = (viewPager.currentItem + 1) % list.size
            postDelayed(this, INTERVAL)
        }
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(dotsView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectDot(position)
            }
        })
    }

    fun setDataSource(list: List<T>?, color: Int) {
        this.list = list ?: emptyList()
        dotColor = color
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = this@AdverPlayView.list.size

            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                ImageLoadUtil.setImage(context as Activity, imageView, this@AdverPlayView.list[position].getImage())
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        dotsView.removeAllViews()
        val size = (6 * resources.displayMetrics.density).toInt()
        for (i in this.list.indices) {
            dotsView.addView(View(context), LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, size, size / 2, size) })
        }
        selectDot(0)
        startScroll()
    }

    fun startScroll() {
        if (!scrolling && list.size > 1) {
            scrolling = true
            postDelayed(next, INTERVAL)
        }
    }

    fun stopScroll() {
        scrolling = false
        removeCallbacks(next)
    }

    private fun selectDot(position: Int) {
        for (i in 0 until dotsView.childCount) {
            dotsView.getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == position) dotColor else Color.LTGRAY)
            }
        }
    }

    companion object {
        private const val INTERVAL = 3000L
    }
}
