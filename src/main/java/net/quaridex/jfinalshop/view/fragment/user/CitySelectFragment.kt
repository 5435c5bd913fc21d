/*
 * Lets the user pick a region one level at a time. Tapping a row stores it as currentValue, drops
 * any deeper tabs and reloads that row's children through UserApi.getCity, keyed by its value.
 * displayData then either adds a tab for the new level or, when a later level comes back empty,
 * builds the full name and returns it with the value as the result. The tabs, values and citys
 * lists grow and shrink together at the same index, so picking a tab can show that level's list
 * again.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment

import java.lang.reflect.Type

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.viewmodel.UserApi

class CitySelectFragment : BaseRecyclerFragment<CitySelectFragment.CityBean, ArrayList<CitySelectFragment.CityBean>>(), TabLayout.OnTabSelectedListener {

    private val values = ArrayList<String?>() // 用于保存数据的value
    private val citys = ArrayList<ArrayList<CityBean>?>() // 用于保存每列的数据
    private var currentValue: CityBean? = null
    private lateinit var tabLayout: TabLayout
    private var topMargin: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        openRefresh = false
        openLoadMore = false // 暂不实现下拉刷新和加载更多
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.address_city))
    }

    override fun createParentView(inflater: LayoutInflater): ViewGroup {
        val parentView = super.createParentView(inflater)
        val toolbarHeight = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
        val tabLayoutHeight = resources.getDimensionPixelOffset(R.dimen.button_height)
        // The list starts below the toolbar and the tab strip. For example, a 56 px toolbar and a
        // 48 px tab strip give a margin of 104 px.
        topMargin = toolbarHeight + tabLayoutHeight
        tabLayout = TabLayout(context)
        tabLayout.addOnTabSelectedListener(this)
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.cjx_text_main_color), ContextCompat.getColor(context, R.color.colorPrimaryDark))
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE // 设置成滚动才能更好的显示，TabLayout.MODE_FIXED，会平均分
        tabLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tabLayoutHeight).apply {
            topMargin = toolbarHeight
        }
        parentView.addView(tabLayout)
        return parentView
    }

    override fun getFullLayoutParams(): FrameLayout.LayoutParams {
        return super.getFullLayoutParams().apply {
            topMargin = this@CitySelectFragment.topMargin
        }
    }

    override fun getCenterLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams {
        return super.getCenterLayoutParams(width, height).apply {
            // Centered views are moved down by only half of that margin.
            topMargin = this@CitySelectFragment.topMargin / 2
        }
    }

    override fun getType(): Type? {
        return object : TypeToken<ArrayList<CityBean>>() {}.type
    }

    override fun loadData() {
        UserApi.getCity(this, this, currentValue?.value)
    }

    override fun displayData(obj: ArrayList<CityBean>?, vararg tag: Any) {
        // The `||` binds looser than `&&`, so the first level always gets a tab even when obj is
        // null or empty. A later level gets a tab only when it has rows. An empty later level
        // means the last pick had no children.
        if (obj != null && !obj.isEmpty() || currentValue == null) { // 有数据或是第一层，所以新增一列
            val name = currentValue?.name ?: getString(R.string.hint_select)
            addTab(name)
            values.add(currentValue?.value)
            citys.add(obj)
            displayList(obj, "没有对应区域")
        } else { // 是有数据，只不过已经选到最底层了
            val sb = StringBuilder()
            // Start at 1 to skip the first tab, which shows the hint_select prompt. Each later tab
            // holds the name of the pick that opened it. The last pick has no tab, so it is added
            // after the loop. Tabs [prompt, A, B] and a final pick C give "ABC".
            for (i in 1 until tabLayout.tabCount) {
                sb.append(tabLayout.getTabAt(i)?.text)
            }
            sb.append(currentValue?.name)
            val b = Bundle()
            b.putString("name", sb.toString())
            b.putString("value", currentValue?.value)
            setResult(b)
            finish()
        }
    }

    override fun getMyBaseAdapter(list: ArrayList<CityBean>?): BaseRecyclerAdapter<CityBean> {
        return CityAdapter(list, context, View.OnClickListener {
            // Only rows whose tag is a CityBean react to taps.
            val newValue = it?.tag as? CityBean ?: return@OnClickListener
            val currentPosition = tabLayout.selectedTabPosition
            // Remove from the end down to the tab after the selected one, so the remaining indexes
            // stay valid while citys and values are cut at the same index. With 3 tabs and tab 0
            // selected, index 2 is removed, then index 1.
            if (tabLayout.tabCount > currentPosition + 1) { // 如果不是选择的最上层，就去删除最上层之上的数据
                for (i in tabLayout.tabCount - 1 downTo currentPosition + 1) {
                    tabLayout.removeTabAt(i)
                    citys.removeAt(i)
                    values.removeAt(i)
                }
            }
            // loadData reads currentValue as the parent key, so it must be set before reloading.
            currentValue = newValue
            reloadData()
        })
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // addTab selects the new tab before displayData adds its list to citys. This callback
        // therefore runs while citys is one entry short. The size check skips that case, and
        // displayData shows the list itself.
        val position = tab?.position ?: 0
        // 只有存在数据才能显示
        if (citys.size > position) {
            val array = citys[position]
            displayList(array)
        }
    }

    private fun addTab(string: String) {
        // Passing true selects the new tab, which calls onTabSelected.
        tabLayout.addTab(tabLayout.newTab().setText(string), true)
    }

    /**
     * name is shown in rows and tab titles. value is sent as the parent key to getCity and
     * returned in the result Bundle.
     */
    class CityBean(val name: String, val value: String)

    class CityAdapter(list: ArrayList<CityBean>?, context: Context, private val listener: View.OnClickListener) : BaseRecyclerAdapter<CityBean>(list, context) {
        val padding = context.resources.getDimensionPixelOffset(R.dimen.bigger_margin)

        override fun createView(parent: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            return TextView(context).apply {
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
                textSize = 14f
                setBackgroundColor(Color.WHITE)
                setTextColor(Color.BLACK)
                setOnClickListener(listener)
            }
        }

        override fun bindViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val cb = list!![position]
            val viewHolder = holder as ViewHolder
            val textView = viewHolder.itemView as TextView
            textView.text = cb.name
            // The bean is stored in the tag so the one shared click listener can tell which row
            // was tapped.
            textView.tag = cb
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
