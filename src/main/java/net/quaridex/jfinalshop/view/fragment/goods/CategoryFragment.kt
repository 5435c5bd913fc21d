/*
 * Shows a two-level goods category browser: a vertical list of top-level categories, and for the
 * selected one a category filter and a sort filter above an embedded MainGoodsFragment. loadData
 * fetches the top-level list. That callback builds CategoryAdapter and requests the children of
 * the first entry. Child lists are rendered by displayData, which sets up both filters and creates
 * or updates the goods list. Both filter buttons share one popup grid: filterListView.tag holds
 * the button that opened it, and each button's tag holds its chosen id. createContentView and
 * displayData use currentCategoryId with !!, so a child request must come before either.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseLoadFragment
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.viewmodel.GoodsApi

/**
 * description: 分类界面
 *
 */
class CategoryFragment : BaseLoadFragment<ArrayList<CategoryFragment.CategoryBean>>(), View.OnClickListener {

    /**
     * id is var because displayData rewrites the id of the shared "all" entry on every load; in
     * the sort list a null id marks the default order.
     */
    class CategoryBean(var id: String?, val name: String)

    /**
     * Lists top-level categories and highlights the one row whose index equals currentSelect; row
     * clicks go to the given listener, which reads the row tags set in onBindViewHolder.
     */
    class CategoryAdapter(list: ArrayList<CategoryBean>, context: Context, private val listener: View.OnClickListener) : BaseRecyclerAdapter<CategoryBean>(list, context) {

        /**
         * Used both as the margin on all four sides and as the vertical padding of each row.
         */
        private var textPadding = context.resources.getDimensionPixelOffset(R.dimen.half_bigger_margin)
        /**
         * Starts at 0 to match loadCategoryList, which first loads the children of obj[0].
         */
        private var currentSelect = 0


        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val textView = TextView(context)
            textView.gravity = Gravity.CENTER
            val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            lp.setMargins(textPadding, textPadding, textPadding, textPadding)
            textView.layoutParams = lp
            textView.setPadding(0, textPadding, 0, textPadding)
            textView.setBackgroundResource(R.drawable.category_bg)
            // One listener serves every row; it tells rows apart only through the tags set when
            // binding.
            textView.setOnClickListener(listener)
            return textView
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            holder as ViewHolder
            val cb = list!![position]
            holder.textView.text = cb.name
            // The plain tag carries the position (an Int) to move the highlight, and the view_id
            // tag carries the category id; the click listener casts each to those types.
            holder.textView.tag = position
            holder.textView.setTag(R.id.view_id, cb.id)
            // Both branches set colour and selected state because recycled views keep whatever the
            // previous row left.
            if (position == currentSelect) {
                holder.textView.setTextColor(Color.WHITE)
                holder.textView.isSelected = true
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.cjx_text_main_color))
                holder.textView.isSelected = false
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView = view as TextView
        }

        /**
         * Refreshes the whole list so the old row loses its highlight as well.
         */
        fun setCurrentSelect(position: Int) {
            currentSelect = position
            notifyDataSetChanged()
        }

    }

    /**
     * Created in the top-level list callback; createContentView attaches it, so it must exist
     * first.
     */
    internal lateinit var categoryAdapter: CategoryAdapter
    /**
     * Id of the top-level category whose children were last requested; set when the request is
     * sent, not when it returns.
     */
    internal var currentCategoryId: String? = null
    private lateinit var categoryListView: RecyclerView
    private lateinit var sortView: TextView
    private lateinit var typeView: TextView
    /**
     * The "全部分类" entry, reused and put at the head of each child list with the parent's id, so
     * picking it filters by the parent itself.
     */
    private lateinit var allTypeCategory: CategoryBean
    /**
     * Null until the first displayData; the filter buttons ignore clicks until then.
     */
    private var goodsFragment: MainGoodsFragment? = null
    private var filterSortList: ArrayList<CategoryBean>? = null
    /**
     * Keeps the last non-empty child list; a later category without children hides the type button
     * instead of clearing it.
     */
    private var filterTypeList: ArrayList<CategoryBean>? = null
    private lateinit var filterListView: RecyclerView
    private lateinit var filterShadowView: View
    /**
     * Non-null also means filterListView and filterShadowView have been created, which
     * checkHideFilterView relies on.
     */
    private var filterAdapter: CategoryFilterAdapter? = null

    /**
     * Grid of filter options; the entry whose id equals currentSelectId gets the highlight colour.
     * A null currentSelectId matches the default sort entry, whose id is also null.
     */
    class CategoryFilterAdapter(list: ArrayList<CategoryBean>?, context: Context, private val listener: View.OnClickListener, private var currentSelectId: String?) : BaseRecyclerAdapter<CategoryBean>(list, context) {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        private val padding = context.resources.getDimensionPixelOffset(R.dimen.fab_margin)
        private val normalColor = ContextCompat.getColor(context, R.color.cjx_text_main_color)
        private val selectColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)


        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            return TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                layoutParams = lp
                setPadding(0, padding, 0, padding)
                setBackgroundResource(R.drawable.category_bg)
                setOnClickListener(listener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val textView = holder.itemView as TextView
            val cb = list!![position]
            textView.text = cb.name
            // The whole bean is stored so the click listener can read both its id and name.
            textView.tag = cb
            if (currentSelectId == cb.id) {
                textView.setTextColor(selectColor)
            } else {
                textView.setTextColor(normalColor)
            }
        }

        /**
         * Swaps the list and the highlighted id together so one adapter serves both the sort and
         * the type lists.
         */
        fun notifyDataSetChanged(list: ArrayList<CategoryBean>?, currentSelectId: String?) {
            this.currentSelectId = currentSelectId
            super.notifyDataSetChanged(list)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setOpenRefresh(false)
    }

    override fun createContentView(): View {
        val view = View.inflate(context, R.layout.fragment_category, null)
        categoryListView = view.findViewById(R.id.category_list)
        sortView = view.findViewById<TextView>(R.id.category_filter_sort).apply {
            setOnClickListener(this@CategoryFragment)
        }
        typeView = view.findViewById<TextView>(R.id.category_filter_type).apply {
            setOnClickListener(this@CategoryFragment)
        }
        view.findViewById<View>(R.id.search_bg).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.category_goods_style).setOnClickListener(this)
        // The id given here is overwritten in displayData before the entry is shown.
        allTypeCategory = CategoryBean(currentCategoryId!!, "全部分类")
        categoryListView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        categoryListView.adapter = categoryAdapter
        return view
    }

    override fun loadData() {
        loadCategoryList()
    }

    /**
     * The sort and type buttons act as toggles: clicking the open one closes the popup, and
     * clicking the other deselects the first and reuses the same popup with its own list.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_bg -> startFragment(R.id.fragment_content, SearchFragment(), "search")
            R.id.category_filter_sort -> {
                if (goodsFragment != null) {
                    if (v.isSelected) {
                        v.isSelected = false
                        hideFilterView()
                    } else {
                        v.isSelected = true
                        typeView.isSelected = false
                        if (filterSortList == null) {
                            initFilterSortList()
                        }
                        showFilterView(filterSortList, v)
                    }
                }
            }
            R.id.category_filter_type -> {
                if (goodsFragment != null) {
                    if (v.isSelected) {
                        v.isSelected = false
                        hideFilterView()
                    } else {
                        v.isSelected = true
                        sortView.isSelected = false
                        showFilterView(filterTypeList, v)
                    }
                }
            }
            // Passes the state from before the flip: the first click passes false, then marks the
            // icon selected.
            R.id.category_goods_style -> {
                goodsFragment?.updateLayoutManager(v.isSelected)
                v.isSelected = !v.isSelected
            }
            // The shadow covers the area under the filter bar; tapping it closes the popup.
            R.id.category_shadow_view -> checkHideFilterView()
        }
    }

    override fun getType(): Type = object : TypeToken<java.util.ArrayList<CategoryFragment.CategoryBean>>() {
    }.type

    override fun displayData(obj: ArrayList<CategoryBean>?, vararg tag: Any) {
        // The current id is read once here and used for the goods list at the end.
        val id = currentCategoryId!!
        initContentView()
        // The response list is changed in place: children [A, B] become [全部分类 with the parent id,
        // A, B].
        if (obj != null && obj.size != 0) {
            allTypeCategory.id = currentCategoryId
            obj.add(0, allTypeCategory)
            if (typeView.visibility == View.GONE) {
                typeView.visibility = View.VISIBLE
            }
            typeView.text = allTypeCategory.name
            filterTypeList = obj
        } else {
            if (typeView.visibility == View.VISIBLE) {
                typeView.visibility = View.GONE
            }
        }
        // The goods list reads the category from here, with or without children.
        typeView.tag = currentCategoryId
        // Each new category resets sorting; a null tag matches the null-id sort entry, so the
        // popup highlights 综合排序.
        sortView.text = "综合排序"
        sortView.tag = null
        // The first load attaches a new goods list with the id as argument. Later loads update the
        // existing one, passing the sort tag just reset to null.
        if (goodsFragment == null) {
            goodsFragment = MainGoodsFragment().apply {
                arguments = Bundle().apply {
                    putString("id", id)
                }
            }
            startCustomFragment(R.id.category_goods_list, goodsFragment!!, null, false)
        } else {
            goodsFragment!!.setCategoryId(id, sortView.tag as? String)
        }
    }

    private fun loadCategoryList() {
        // With a non-empty response it builds the category adapter and requests children of the
        // first entry. A null or empty response shows an error.
        GoodsApi.getCategoryList(this, object : HttpCallbackInterface<ArrayList<CategoryBean>> {
            override fun showError(error: String, icon: Int) {
                this@CategoryFragment.showError(error, icon)
            }

            override fun tokenError(error: String) {
                this@CategoryFragment.showError(error)
            }

            override fun setContentData(obj: ArrayList<CategoryBean>?, vararg tag: Any) {
                if (obj != null && obj.isNotEmpty()) {
                    val context = context!!
                    categoryAdapter = CategoryAdapter(obj, context, object : View.OnClickListener {
                        override fun onClick(it: View) {
                            // Clicking the current category does nothing; otherwise it closes any
                            // open filter, moves the highlight and requests that category's
                            // children.
                            val categoryId = it.getTag(R.id.view_id) as String
                            if (currentCategoryId != categoryId) {
                                checkHideFilterView()
                                categoryAdapter.setCurrentSelect(it.tag as Int)
                                loadCategoryChildList(categoryId)
                            }
                        }
                    })
                    loadCategoryChildList(obj[0].id!!)
                } else {
                    this@CategoryFragment.showError("没有找到分类")
                }
            }

            override fun getType(): Type = object : TypeToken<java.util.ArrayList<CategoryFragment.CategoryBean>>() {}.type
        })
    }

    /**
     * Stored before the request so displayData and the click check read the new id; the fragment
     * is passed in both parameters.
     */
    internal fun loadCategoryChildList(categoryId: String) {
        currentCategoryId = categoryId
        GoodsApi.getCategoryChildList(this, this, categoryId)
    }

    private fun showFilterView(list: ArrayList<CategoryBean>?, view: View) {
        // The opening button's tag is its current choice and becomes the highlighted entry.
        val id = view.tag as? String
        if (filterAdapter == null) {
            // On first use the ViewStub is inflated into a three-column grid and the shadow is
            // created; later calls only swap list and highlight.
            filterListView = getParentView().findViewById<ViewStub>(R.id.category_filter_list).inflate() as RecyclerView
            filterListView.layoutManager = GridLayoutManager(context, 3)
            filterAdapter = CategoryFilterAdapter(list, context!!, object : View.OnClickListener {
                override fun onClick(it: View) {
                    val cb = it.tag as CategoryBean
                    val tagView = filterListView.tag as TextView
                    // Only a changed choice updates the button and reloads goods, using
                    // typeView.tag as the category and sortView.tag as the sort key: choosing 价格升序
                    // sets sortView.tag to "priceAsc". The popup closes either way.
                    if (tagView.tag != cb.id) {
                        tagView.text = cb.name
                        tagView.tag = cb.id
                        goodsFragment!!.setCategoryId(typeView.tag as String, sortView.tag as? String)
                    }
                    hideFilterView()
                    tagView.isSelected = false
                }
            }, id)
            initShadowView()
        } else {
            filterAdapter!!.notifyDataSetChanged(list, id)
        }
        if (filterListView.visibility == View.GONE) {
            filterListView.visibility = View.VISIBLE
            filterShadowView.visibility = View.VISIBLE
        }
        // Lets the grid's click listener know which button to update.
        filterListView.tag = view
        // Reattached each time because hideFilterView detaches it.
        filterListView.adapter = filterAdapter
    }

    private fun initShadowView() {
        // Added to the filter list's ConstraintLayout, full width and below
        // category_filter_content; its clicks reach onClick's shadow branch through its id.
        filterShadowView = View(context).apply {
            setBackgroundResource(R.color.cjx_shadow_color)
            id = R.id.category_shadow_view
            (filterListView.parent as ConstraintLayout).addView(this)
            setOnClickListener(this@CategoryFragment)
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT).apply {
                topToBottom = R.id.category_filter_content
                startToStart = R.id.category_filter_content
                endToEnd = R.id.category_filter_content
            }
        }
    }

    internal fun checkHideFilterView() {
        // Does nothing before the popup is first created; otherwise it deselects the opening
        // button and hides, even if already hidden.
        if (filterAdapter != null) {
            (filterListView.tag as View).isSelected = false
            hideFilterView()
        }
    }

    private fun hideFilterView() {
        filterListView.visibility = View.GONE
        filterShadowView.visibility = View.GONE
        filterListView.adapter = null
    }


    /**
     * Built on the first sort click. The default entry has a null id to match sortView.tag after a
     * reset; the other ids are passed to the goods list as sort keys.
     */
    private fun initFilterSortList() {
        filterSortList = arrayListOf(CategoryBean(null, "综合排序")
                , CategoryBean("priceAsc", "价格升序")
                , CategoryBean("priceDesc", "价格降序")
                , CategoryBean("salesDesc", "销量降序")
                , CategoryBean("scoreDesc", "评分降序")
                , CategoryBean("dateDesc", "最新发布")
        )
    }
}
