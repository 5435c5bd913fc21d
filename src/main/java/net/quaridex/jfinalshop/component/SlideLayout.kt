/*
 * Handles swipe-to-go-back: a rightward drag that starts within valueScope pixels of the left edge
 * moves the content at half the finger distance. On release the content is animated back unless it
 * has moved at least a third of the screen width, in which case a Toast is shown.
 */
package net.quaridex.jfinalshop.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Scroller
import android.widget.Toast

import com.model.cjx.MyApplication
import com.model.cjx.util.MyLog

import net.quaridex.jfinalshop.R

/**
 * 用以处理滑动返回，只在侧面滑动生效
 */
class SlideLayout : FrameLayout {
    constructor(context: Context?, attrs: AttributeSet? = null) : super(context, attrs)

    private var touchX: Float = 0f
    private var touchY: Float = 0f
    private val mTouchSlop: Int
    private var isBeginSlide: Boolean = false
    private val mScroller: Scroller
    /**
     * Width of the left-edge strip, or 100 px when there is no context.
     */
    private val valueScope = context?.resources?.getDimensionPixelOffset(R.dimen.fab_margin) ?: 100

    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledPagingTouchSlop
        mScroller = Scroller(context)
    }

    override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            val x = mScroller.currX
            val y = mScroller.currY
            scrollTo(x, y)
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!mScroller.isFinished) {
                    mScroller.abortAnimation()
                }
                touchX = ev.x
                touchY = ev.y
                isBeginSlide = false
            }
            MotionEvent.ACTION_MOVE -> {
                // A slide starts only when the touch began inside the edge strip, moved right by
                // at least the paging slop, and moved more sideways than vertically; e.g. down at
                // (20, 300) then (60, 310) gives dx 40 against dy 10.
                if (touchX < valueScope && ev.x - touchX >= mTouchSlop && Math.abs(ev.y - touchY) < Math.abs(ev.x - touchX)) {
                    isBeginSlide = true
                }
            }
        }
        return isBeginSlide
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Reached when no child took the down event; the strip test alone starts the
                // slide, without the slop check.
                isBeginSlide = touchX < valueScope
            }
            MotionEvent.ACTION_MOVE -> {
                if (isBeginSlide) {
                    // A rightward drag makes this negative, so the content moves right; moving 300
                    // px gives scrollX -150.
                    val xMove = (touchX - event.x) / 2
                    scrollTo(xMove.toInt(), scrollY)
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (isBeginSlide) {
                    // Example: a 1080 px screen gives 360, which needs scrollX at or below -360,
                    // about 720 px of finger travel.
                    val space = MyApplication.getInstance().screenWidth / 3
                    MyLog.e("TAG", " scrollX = ${scrollX}, screen spance = $space")
                    if (-scrollX >= space) {
                        // No return scroll is started on this branch.
                        Toast.makeText(context, "关闭当前界面", Toast.LENGTH_SHORT).show()
                    } else {
                        mScroller.startScroll(scrollX, scrollY, -scrollX, scrollY, 500)
                        invalidate()
                    }
                }
            }
        }
        return true
    }
}
