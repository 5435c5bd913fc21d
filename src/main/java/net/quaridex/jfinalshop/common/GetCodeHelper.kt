/*
 * Singleton that drives the countdown on a verification-code button across screens. The text
 * colours stay 0 until init sets them. startTimerCode saves the start time in shared preferences
 * when it is given a context, disables the view and ticks once per second on a daemon Timer.
 * bindView resumes any countdown that is still running from that saved time.
 */
package net.quaridex.jfinalshop.common

import android.content.Context
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask
import net.quaridex.jfinalshop.R

object GetCodeHelper {

    private var clickableColor: Int = 0
    private var unClickableColor: Int = 0
    private var INTERVAL_TIME = 10
    private var timer: Timer? = null
    private var time: Int = 0
    private var canGetCode = true

    fun init(clickableColor: Int, unClickableColor: Int) {
        this.clickableColor = clickableColor
        this.unClickableColor = unClickableColor
    }

    fun bindView(textView: TextView, context: Context) {
        val sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
        val prevClickTime = sharedPreferences.getLong("getCodeTime", 0)
        // Seconds left of the 10-second wait, e.g. a click 4.3 s ago gives 10 - 4 = 6 through
        // integer division.
        val time = INTERVAL_TIME - (System.currentTimeMillis() - prevClickTime) / 1000
        if (time > 0) {
            startTimerCode(textView, null, time.toInt())
        } else {
            textView.isClickable = true
            textView.setTextColor(clickableColor)
            textView.text = "获取验证码"
        }
    }

    /**
     * 开始等待倒计时
     */
    fun startTimerCode(textView: TextView, context: Context? = null, laveTime: Int = INTERVAL_TIME) {
        context?.let {
            val sharedPreference = it.getSharedPreferences(it.getString(R.string.app_name), Context.MODE_PRIVATE)
            sharedPreference.edit().putLong("getCodeTime", System.currentTimeMillis()).apply()
        }

        canGetCode = false
        textView.isClickable = false
        textView.setTextColor(unClickableColor)

        this.time = laveTime
        timer = Timer(true)
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // The tick at 0 re-enables the view through post; earlier ticks show the seconds
                // left and count down, so laveTime 10 shows 10 to 1 over ten seconds.
                if (GetCodeHelper.time == 0) {
                    textView.post { textView.run { isClickable = true; setTextColor(clickableColor); text = "获取验证码" } }
                    timer?.cancel()
                    timer = null
                    canGetCode = true
                } else {
                    val string = GetCodeHelper.time.toString() + " 秒后\n重新获取"
                    textView.post { textView.text = string }
                    GetCodeHelper.time = GetCodeHelper.time - 1
                }
            }
        }, 0, 1000)
    }

    /**
     * Stops further ticks only; the view, time and canGetCode keep their current values.
     */
    fun cancelTimer() {
        timer?.cancel()
    }
}
