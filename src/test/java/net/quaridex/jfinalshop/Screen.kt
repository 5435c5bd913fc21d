package net.quaridex.jfinalshop

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helpers: let the app's network replies reach the main thread, and read or tap what the screen shows. */
object Screen {
    /** Runs the main thread's work for about ms milliseconds of real time, as replies come in. */
    fun idle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of the shown text views under view, in layout order. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotEmpty() }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    /** A finger drags the row across its list, left to right, and lets go. */
    fun swipe(row: View) {
        val list = row.parent as ViewGroup
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, after: Long) = list.dispatchTouchEvent(MotionEvent.obtain(time, time + after, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 5f, 0)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, 5f + i * list.width / 20f, i * 20L)
        touch(MotionEvent.ACTION_UP, list.width.toFloat(), 420)
        idle()
    }

    /** The shown view under view with this id. */
    fun byId(view: View, id: Int): View? {
        if (!view.isShown) return null
        if (view.id == id) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).asSequence().mapNotNull { byId(view.getChildAt(it), id) }.firstOrNull()
    }

    /** The shown text view under view whose text is text. */
    fun find(view: View, text: String): TextView? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
    }
}
