/*
 * Stacks a spinner, an icon and a text vertically and centred, and switches between a loading
 * state and a status state that hides the spinner.
 */
package com.model.cjx.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows that a page is loading, or, in its place, a status text with an icon (an error, an empty list).
 */
class MyLoadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val progressBar = ProgressBar(context)
    private val iconView = ImageView(context)
    private val textView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(progressBar)
        addView(iconView)
        addView(textView)
        // Starts in the loading state, so a new view shows the spinner without any call.
        showLoading()
    }

    fun showLoading() {
        progressBar.visibility = VISIBLE
        iconView.visibility = GONE
        textView.text = "加载中..."
    }

    fun showStatus(text: String?, icon: Int) {
        progressBar.visibility = GONE
        // An icon of 0 means none: the image view is hidden and keeps whatever image it had
        // before.
        iconView.visibility = if (icon == 0) GONE else VISIBLE
        if (icon != 0) iconView.setImageResource(icon)
        textView.text = text
    }
}
