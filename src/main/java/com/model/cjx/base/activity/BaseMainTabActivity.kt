/*
 * Builds a bottom tab bar from the subclass's TabBean array and swaps each tab's Fragment into the
 * view with id mainViewId when the tab is clicked. Each inflated tab view carries its index as a
 * tag, which the shared click listener passes to selectPosition. selectPosition hides the previous
 * Fragment and then adds or shows the next one, in one transaction. setCurrentTab then moves the
 * icon and text highlight. setContentView must assign tabContentView and mainViewId before
 * initTabContent runs, and initData must fill the view arrays before any tab view is built.
 */
package com.model.cjx.base.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.model.cjx.MyApplication
import com.model.cjx.R
import com.model.cjx.base.bean.TabBean

abstract class BaseMainTabActivity : BaseActivity() {
    lateinit var tabContentView: ViewGroup //绑定Tab的ViewGroup
    var mainViewId: Int = 0 //主体内容View的ID
    private lateinit var tabs: Array<TabBean> //Tab页实体数组
    /**
     * A value of -1 means no tab has been selected yet, so setCurrentTab has no previous highlight
     * to clear.
     */
    private var prevIndex=-1 //上一个位置的索引
    /**
     * This is the tab selected by initTabContent; nothing in this class reassigns it, so it stays
     * 0.
     */
    private var autoPosition: Int=0 //默认获取tab的位置
    private var prevFragment: Fragment? = null //上一个添加的Fragment
    private lateinit var tabClickListener: View.OnClickListener //Tab的Click监听
    private lateinit var iconViews: Array<ImageView?> //Tab的图标视图
    private lateinit var titleViews: Array<TextView?> //Tab的文字视图
    /**
     * Stays null until the first getBadgeView call, then gets one slot per tab.
     */
    private var badgeViews: Array<TextView?>? = null //Tab上的徽章

    /**
     * 获取对应位置Fragment
     * @param position 位置
     */
    abstract fun getFragment(position: Int): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragments are not restored: the fresh tabs add their own, which would otherwise
        // lie over the restored ones.
        super.onCreate(null)
        setContentView()
        initTabContent()
    }

    /**
     * An override must still set tabContentView and mainViewId, because initTabContent and
     * selectPosition read both.
     */
    open protected fun setContentView() {
        setContentView(R.layout.activity_base_main_tab)
        tabContentView = findViewById(R.id.main_tab_content)
        mainViewId = R.id.main_view
    }

    /**
     * 初始化Tab的内容
     */
    protected open fun initTabContent() {
        tabs = getTabs()
        val size = tabs.size
        // With no tabs, no views, listener or arrays are created and no Fragment is selected.
        if (size == 0) return
        // Must run before the loop, because getItemTabView stores into the arrays and attaches the
        // listener created here.
        initData(size)
        for (i in 0 until size) {
            tabContentView.addView(getItemTabView(i, tabs[i]))
        }
        selectPosition(autoPosition)
    }

    /**
     * 获取一个Badge的View
     */
    private val badgeView: TextView
        get() {
            val textView = TextView(this)
            val size = resources.getDimensionPixelSize(R.dimen.fab_margin)
            val lp = FrameLayout.LayoutParams(size, size)
            lp.gravity = Gravity.CENTER_HORIZONTAL
            // The badge is a fab_margin-sized square, centered and then pushed right by
            // bigger_margin so it sits beside the icon.
            lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.bigger_margin)
            textView.setLayoutParams(lp)
            textView.setBackgroundResource(R.drawable.notice_bg)
            textView.setGravity(Gravity.CENTER)
            textView.setTextSize(11f)
            textView.setTextColor(Color.WHITE)
            // Stays hidden until setBadge gives it a positive count.
            textView.setVisibility(View.INVISIBLE)
            return textView
        }

    /**
     * 获取对应位置Badge的View
     */
    fun getBadgeView(position: Int): TextView {
        if (badgeViews == null) {
            badgeViews = arrayOfNulls(titleViews.size)
        }
        var badgeView: TextView? = null
        if (badgeViews!![position] == null) {
            badgeView = this.badgeView
            badgeViews!![position] = badgeView
            // The badge goes into the icon's parent; if that parent is not a ViewGroup, the badge
            // is cached but never shown.
            val parent = iconViews[position]?.parent
            if (parent is ViewGroup) {
                parent.addView(badgeView)
            }
        } else {
            badgeView = badgeViews!![position]
        }
        return badgeView!!
    }

    /**
     * 设置角标
     */
    fun setBadge(position: Int, count: Int) {
        val badgeView = getBadgeView(position)
        // Zero or negative counts hide the badge; setBadge(1, 3) shows "3" on the second tab.
        if (count < 1) {
            badgeView.visibility = View.GONE
        } else {
            badgeView.visibility = View.VISIBLE
            badgeView.text = count.toString()
        }
    }

    /**
     * 选择好对于的tab页后，触发相应的FragmentManager事务
     * @param position tab页子的位置
     */
    private fun selectPosition(position: Int) {
        // Clicking the already-selected tab does nothing.
        if (prevIndex != position) {
            val nextFragment = getFragment(position)
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if (prevFragment != null) {
                fragmentTransaction.hide(prevFragment)
            }
            // The first visit adds the Fragment and later visits only show it. For example, tabs
            // 0→1→0 run: add 0; hide 0, add 1; hide 1, show 0.
            if (tabs[position].attach) {//是否附加过
                fragmentTransaction.show(nextFragment)
            } else {
                fragmentTransaction.add(mainViewId, nextFragment)
                tabs[position].attach=true
            }
            this.prevFragment = nextFragment
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.commit()

            setCurrentTab(position)
        }
    }

    /**
     * 获取TabView的Item
     * @param position 位置
     * @param tab bean
     */
    open protected fun getItemTabView(position: Int, tab: TabBean): View {
        val v = View.inflate(this, R.layout.item_main_tab, null)
        // The click listener reads this tag as the tab index.
        v.tag = position
        // Zero width with weight 1 splits the bar equally among the tabs.
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.weight = 1f
        v.layoutParams = lp
        val iconImage = v.findViewById<ImageView>(R.id.main_tab_icon)
        iconImage.setImageResource(tab.icon)
        iconViews[position] = iconImage
        val textV = v.findViewById<TextView>(R.id.main_tab_text)
        textV.setText(tab.title)
        titleViews[position] = textV
        v.setOnClickListener(tabClickListener)
        return v
    }

    abstract fun getTabs(): Array<TabBean>

    private fun initData(size: Int) {
        tabClickListener = View.OnClickListener { v ->
            selectPosition(v.tag as Int)
        }
        iconViews = arrayOfNulls(size)
        titleViews = arrayOfNulls(size)
    }

    /**
     * 设置当前Tab
     *
     * @param currentTab 位置
     */
    open protected fun setCurrentTab(currentTab: Int) {
        if (prevIndex != -1) {
            iconViews[prevIndex]?.isSelected=false
            titleViews[prevIndex]?.setTextColor(ContextCompat.getColor(this@BaseMainTabActivity, R.color.cjx_text_title_color))
        }

        iconViews[currentTab]?.isSelected=true
        // The selected text takes the application's colorPrimaryDark; unselected text returns to
        // cjx_text_title_color.
        titleViews[currentTab]?.setTextColor(MyApplication.instance.colorPrimaryDark)
        prevIndex = currentTab
    }
}
