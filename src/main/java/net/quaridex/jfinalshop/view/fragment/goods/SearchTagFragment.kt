/*
 * Shows a search screen's history and hot-search tags, and hands tapped tags to the parent search
 * fragment. History is kept in historyList and mirrored in the record AutoLayout. It is loaded
 * from shared preferences when the activity is created and written back when the view is
 * destroyed. Hot tags come from GoodsApi; every response path removes the loading view, and only a
 * successful one reveals the hot section. Taps from either layout go through click, which searches
 * and then moves the tag to the front of the history.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.component.MyLoadView
import com.model.cjx.http.HttpCallbackInterface
import com.model.cjx.util.MyLog
import java.lang.reflect.Type
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.component.AutoLayout
import net.quaridex.jfinalshop.viewmodel.GoodsApi

/**
 * 搜索页面的Tag Fragment
 */
class SearchTagFragment : BaseFragment(), AutoLayout.TagClickListener, View.OnClickListener {

    private lateinit var recordIconView: ImageView
    private lateinit var recordDelView: ImageView
    private lateinit var recordTipView: TextView
    private lateinit var hotIconView: ImageView
    private lateinit var hotTipView: TextView
    private lateinit var recordContentView: AutoLayout
    private lateinit var hotContentView: AutoLayout
    /**
     * Ordered with the most recently added tag at index 0, while the order loaded from preferences
     * is kept as it was saved.
     */
    private var historyList = ArrayList<String>()

    override fun createView(inflater: LayoutInflater): View {
        val v = inflater.inflate(R.layout.fragment_search_tag, null)
        recordIconView = v.findViewById(R.id.search_record_icon)
        recordDelView = v.findViewById(R.id.search_record_del)
        recordTipView = v.findViewById(R.id.search_record_tip)
        hotIconView = v.findViewById(R.id.search_hot_icon)
        hotTipView = v.findViewById(R.id.search_hot_tip)
        recordContentView = v.findViewById(R.id.search_record_content)
        hotContentView = v.findViewById(R.id.search_hot_content)
        recordDelView.setOnClickListener(this)
        recordContentView.listener = this
        hotContentView.listener = this
        return v
    }

    /**
     * History loads first and then the hot request starts; both rely on the views bound in
     * createView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MyLog.e("TAG", "onActivityCreated")
        loadHistory()
        loadHot()
    }

    /**
     * Saving before super means a history emptied by the delete icon is persisted as an empty
     * string.
     */
    override fun onDestroyView() {
        saveHistory()
        super.onDestroyView()
    }

    /**
     * Only the delete icon registers this listener, so any click here clears the whole history and
     * hides its section.
     */
    override fun onClick(v: View?) {
        historyList.clear()
        showHistory(View.GONE)
        recordContentView.clearItems()
    }

    /**
     * Assumes this fragment is a child of SearchFragment; otherwise the cast throws.
     */
    override fun click(tag: String) {
        (parentFragment as SearchFragment).searchTag(tag)
        addHistory(tag)
    }

    fun addHistory(tag: String) {
        if (!historyList.isEmpty()) {
            val count = historyList.size
            for (i in 0 until count) {
                // Removing the existing copy first keeps each tag only once, e.g. history [a, b]
                // plus b becomes [b, a].
                if (historyList[i]==tag) {
                    recordContentView.remove(i)
                    historyList.removeAt(i)
                    break
                }
            }
        } else {
            // The first tag added to an empty history reveals the hidden history section.
            showHistory(View.VISIBLE)
        }
        historyList.add(0, tag)
        recordContentView.addItem(tag)
    }

    private fun saveHistory() {
        val buffer = StringBuffer()
        val count = historyList.size
        for (i in 0 until count) {
            buffer.append(historyList[i])
            // The separator goes only between entries, so three tags produce two separators and an
            // empty list stores an empty string.
            if (i < count - 1) buffer.append(SPLIT)
        }
        // Reads and writes use the same preferences file, named after the app, and the same key,
        // so loadHistory gets what this stores.
        val sharedPreference = activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        sharedPreference.edit().putString(HISTORY_KEY, buffer.toString()).apply()
    }

    private fun loadHistory() {
        val sharedPreference = activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        val history = sharedPreference.getString(HISTORY_KEY, null)
        // Empty strings are skipped so a cleared history does not load as one blank tag.
        if (!TextUtils.isEmpty(history)) {
            val list = history?.split(SPLIT)
            if (list != null) {
                historyList.addAll(list)
                showHistory(View.VISIBLE)
                recordContentView.setItems(historyList)
            }
        }
    }

    private fun showHistory(visibility: Int) {
        recordIconView.visibility = visibility
        recordDelView.visibility = visibility
        recordTipView.visibility = visibility
        recordContentView.visibility = visibility
    }

    private fun loadHot() {
        val httpResponse = object : HttpCallbackInterface<ArrayList<String>> {
            override fun showError(error: String, icon: Int) {
                removeLoadView()
            }

            override fun tokenError(error: String) {
                removeLoadView()
            }

            override fun setContentData(obj: ArrayList<String>?, vararg tag: Any?) {
                removeLoadView()
                hotTipView.visibility = View.VISIBLE
                hotIconView.visibility = View.VISIBLE
                hotContentView.visibility = View.VISIBLE
                // A null list leaves the hot section visible but with no tags.
                obj?.run { hotContentView.setItems(this) }
            }

            // Gives the HTTP layer the generic list type that Gson needs to parse the response.
            override fun getType(): Type = object : TypeToken<ArrayList<String>>() {}.type

            private fun removeLoadView() {
                val loadView = view?.findViewById<MyLoadView>(R.id.loading_view)
                val parent = loadView?.parent
                // The fragment view may already be gone, or the loading view already removed, so
                // either null simply falls through.
                if (parent is ViewGroup) parent.removeView(loadView)
            }
        }
        GoodsApi.getHotSearch(this, httpResponse)

    }

    companion object {
        val SPLIT = "-_-#"
        val HISTORY_KEY = "search_history"
    }
}
