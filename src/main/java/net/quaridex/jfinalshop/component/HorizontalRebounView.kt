/*
 * Lets a child list be pulled further left once it reports its end, moving this container's
 * content by 30% of the finger distance, then springing back with a Scroller. The interception
 * check runs only while horizontalScrollView is set and reports its end; onTouchEvent drags,
 * release starts the return, and computeScroll drives it frame by frame.
 */
package net.quaridex.jfinalshop.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Scroller

/**
 * Item有被回弹的意图需求
 */
class HorizontalRebounView : FrameLayout {
    constructor(context: Context?, attrs: AttributeSet? = null) : super(context, attrs)

    private var lastMotionX: Float = 0f
    private var lastMotionY: Float = 0f
    private val mScroller: Scroller = Scroller(context)
    private val mTouchSlop: Int
    private var mIsBeginDragged: Boolean = false

    init {
        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
    }

    /**
     * Applies the Scroller's current position each frame and invalidates, so the next frame is
     * requested until the animation ends.
     */
    override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            val x = mScroller.currX
            val y = mScroller.currY
            scrollTo(x, y)
            invalidate()
        }
    }

    interface HorizontalScrollView {
        fun isScrollEnd(): Boolean //是否已经滑动到底
    }

    var horizontalScrollView: HorizontalScrollView? = null

    /**
     * 滑动到底后，X方向向左的位移超过mTouchSlop才拦截
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        val y = ev.y
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops a running return, which jumps it to its end position.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation()
                }
                lastMotionX = x
                lastMotionY = y
                mIsBeginDragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                // lastMotionX is kept from the down event, so the leftward distance is measured
                // from where the finger first touched.
                if (horizontalScrollView?.isScrollEnd() == true && (lastMotionX - x > mTouchSlop)) {
                    mIsBeginDragged = true
                }
            }
        }
        return mIsBeginDragged
    }

    interface ReboundListener {
        fun onRebound(v: View)
    }

    var listener: ReboundListener? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (mIsBeginDragged) {
                    // Example: a finger moved 200 px left gives scrollX 60.
                    val xMove = (lastMotionX - event.x) * 0.3f
                    scrollTo(xMove.toInt(), scrollY)
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (mIsBeginDragged) {
                    val l = listener
                    // Compares the raw finger distance, not the damped offset; a 150 px pull moves
                    // the content 45 px and still fires the listener.
                    if (lastMotionX - event.x > 100 && l != null) {
                        l.onRebound(this@HorizontalRebounView)
                    }
                    // A delta of -scrollX brings the horizontal offset back to 0 over 500 ms.
                    smoothScrollTo(-scrollX)
                }
            }
        }
        return true
    }

    private fun smoothScrollTo(dx: Int) {
        mScroller.startScroll(scrollX, scrollY, dx, scrollY, 500)
        invalidate()
    }
}
