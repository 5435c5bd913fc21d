package net.quaridex.jfinalshop.user

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import net.quaridex.jfinalshop.AppTest
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen

/** Helpers for the account screens: the page on top, its fields and list, and a quick login. */
abstract class AccountTest : AppTest() {
    val phone = "13800138000"
    val member get() = server.members[phone]!!

    fun type(id: Int, text: String) = top().view!!.findViewById<EditText>(id).setText(text)
    fun click(id: Int, ms: Long = 1500) { top().view!!.findViewById<View>(id).performClick(); Screen.idle(ms) }
    fun back() { activity.onBackPressed(); Screen.idle(300) }
    fun prefs() = activity.getSharedPreferences(activity.getString(R.string.app_name), 0)

    /** The first list under view (the top page by default). */
    fun list(view: View = top().view!!): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { list(g.getChildAt(it)) }.firstOrNull() }
}
