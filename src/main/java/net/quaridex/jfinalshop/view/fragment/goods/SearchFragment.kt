/*
 * Hosts a search screen: a keyword box with clear, back and search buttons above a content area.
 * The content area shows either the tag/history fragment or the results fragment. A search records
 * the keyword in the history, then either creates the results fragment with the keyword as its
 * argument or makes the existing one search again, and brings it up over the tag fragment.
 * Emptying the box switches back to the tag fragment.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import com.model.cjx.base.fragment.BaseFragment

import net.quaridex.jfinalshop.R

class SearchFragment : BaseFragment(), View.OnClickListener, OnEditorActionListener, TextWatcher {
    /**
     * Clear button. It is visible only while the box holds text, and afterTextChanged toggles it.
     */
    private lateinit var clearView: View
    private lateinit var editTextView: EditText
    /**
     * Null until the first search, and the same instance is reused after that.
     */
    private var goodsFragment: SearchGoodsFragment? = null
    private lateinit var searchTagFragment: SearchTagFragment

    override fun createView(inflater: LayoutInflater): View {
        val view = inflater.inflate(R.layout.fragment_search, null)
        clearView = view.findViewById(R.id.search_clear)
        clearView.setOnClickListener(this)
        view.findViewById<View>(R.id.search_back).setOnClickListener(this)
        view.findViewById<View>(R.id.search_button).setOnClickListener(this)
        editTextView = view.findViewById(R.id.search_keyword)
        editTextView.addTextChangedListener(this)
        editTextView.setOnEditorActionListener(this)
        // Focusing the box selects all of its text, so typing replaces the previous keyword.
        editTextView.setSelectAllOnFocus(true)
        searchTagFragment = SearchTagFragment()
        // The content area starts with the tag fragment.
        startCustomFragment(R.id.search_content, searchTagFragment)
        return view
    }

    override fun onClick(v: View) {
        // Every click hides the keyboard first.
        getBaseActivity()?.hideInput()
        when (v.getId()) {
            R.id.search_back -> activity!!.onBackPressed()
            R.id.search_button -> {
                val tag = editTextView.getText().toString()
                // Empty input only shows a toast; no search is started and nothing is added to the
                // history.
                if (TextUtils.isEmpty(tag))
                    showToast("请输入搜索内容")
                else
                    search(tag)
            }
            // Emptying the text fires afterTextChanged with length 0, which hides this button and
            // may switch back to the tags.
            R.id.search_clear -> editTextView.setText(null as String?)
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val tag = v?.getText().toString()
            search(tag)
        }
        // Returning false leaves the action unconsumed.
        return false
    }

    override fun afterTextChanged(s: Editable?) {
        if ((s?.length ?: 0) > 0) {
            clearView.setVisibility(View.VISIBLE)
        } else {
            clearView.setVisibility(View.GONE)
            // Switches back only when the results are currently on screen; before the first search
            // nothing happens.
            if (goodsFragment != null && goodsFragment!!.isVisible)
                showFragment(searchTagFragment, goodsFragment!!)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    fun searchTag(keyword: String) {
        editTextView.setText(keyword)
        // Puts the cursor after the inserted keyword.
        editTextView.setSelection(keyword.length)
        // Setting the text triggers afterTextChanged, and with non-empty text that only shows the
        // clear button.
        search(keyword)
    }

    private fun search(keyword: String) {
        // The keyword is recorded on every search, before any results load.
        searchTagFragment.addHistory(keyword)
        // The first search, for example "shoes", creates the fragment with keyword "shoes" as its
        // argument. A later search, for example "bags", calls search("bags") on the existing
        // instance.
        if (goodsFragment == null) {
            val bundle = Bundle()
            bundle.putString("keyword", keyword)
            goodsFragment = SearchGoodsFragment()
            goodsFragment!!.setArguments(bundle)
        } else {
            goodsFragment!!.search(keyword)
        }
        // A fragment that has not been added yet, or is hidden, is started in the content area
        // together with searchTagFragment. A visible fragment stays as it is.
        if (!goodsFragment!!.isAdded || !goodsFragment!!.isVisible)
            startCustomFragment(R.id.search_content, goodsFragment!!, searchTagFragment)
    }

    private fun showFragment(tagFragment: Fragment, hideFragment: Fragment? = null) {
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.close_slide_in, R.anim.close_slide_out)
                .hide(hideFragment)
                .show(tagFragment)
                .commit()
    }
}
