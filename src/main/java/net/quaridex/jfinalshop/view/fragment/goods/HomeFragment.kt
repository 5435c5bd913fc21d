/*
 * Builds the home screen as a two-column grid of goods whose header rows are filled by three
 * network requests made one after another. loadData starts the advert request. Its callback always
 * moves on to the category request, on success or failure. That callback always starts the paged
 * goods request, whose result arrives in displayData. getMyBaseAdapter copies headerViews into the
 * wrapper adapter at the moment the adapter is built. Goods taps in the grid and in every category
 * strip share goodsClickListener. The advert carousel is paused and resumed as the fragment is
 * resumed, paused, hidden or shown.
 */
package net.quaridex.jfinalshop.view.fragment.goods

import android.app.Activity
import android.content.Context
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
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.gson.reflect.TypeToken
import com.model.cjx.MyApplication
import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.adapter.BaseRecyclerWrapperAdapter
import com.model.cjx.base.fragment.BaseRecyclerFragment
import com.model.cjx.common.ImageLoadUtil
import com.model.cjx.component.AdverPlayView
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type
import java.util.ArrayList

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.bean.HomeCategoryBean
import net.quaridex.jfinalshop.bean.PageBean
import net.quaridex.jfinalshop.component.HorizontaiRecyclerView
import net.quaridex.jfinalshop.component.HorizontalRebounView
import net.quaridex.jfinalshop.view.MyFragmentActivity
import net.quaridex.jfinalshop.view.base.GoodsFragment
import net.quaridex.jfinalshop.view.fragment.user.LoginFragment
import net.quaridex.jfinalshop.viewmodel.GoodsApi

/**
 * 主页:广告、分类入口、特色分类专栏及推荐商品列表
 */
class HomeFragment : BaseRecyclerFragment<GoodsBean, PageBean<GoodsBean>>(), View.OnClickListener {

    /*布局结构*/
    private var headerView: ConstraintLayout? = null
    /**
     * Assigned in onCreate; goodsClickListener reads it, so any tap handled before onCreate would
     * throw on the uninitialised lateinit.
     */
    private lateinit var fragmentActivity: MyFragmentActivity
    /**
     * Stays null until the first advert response is handled, so stopAdverScroll does nothing
     * before that.
     */
    private var adverView: AdverPlayView<AdverBean>? = null
    /**
     * Order here is the header order on screen: the main header first, then one view per category
     * in response order.
     */
    private var headerViews = arrayListOf<View>()

    /**
     * The goods id comes from the tapped view's tag, so a view whose tag is not a String is
     * ignored. The add-to-cart button goes to the activity; any other tagged view opens a detail
     * page with the id in its arguments.
     */
    private val goodsClickListener = View.OnClickListener {
        val goodsId: String? = it.tag as? String
        if (goodsId != null) {
            if (it.id == R.id.goods_addcart) {//添加到购物车
                fragmentActivity.addCart(it, goodsId)
            } else {//商品详情页
                val goodsFragment = GoodsDetailFragment()
                val bundle = Bundle()
                bundle.putString("goodsId", goodsId)
                goodsFragment.arguments = bundle
                startFragment(R.id.fragment_content, goodsFragment, "detail")
            }
        }
    }

    /**生命周期*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOpenLoadMore(false)
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        fragmentActivity = activity as MyFragmentActivity
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs while the fragment is hidden, so the carousel restarts only when
        // isHidden is false.
        stopAdverScroll(isHidden)
    }

    override fun onPause() {
        super.onPause()
        stopAdverScroll(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        stopAdverScroll(hidden)
    }

    /**公共方法*/
    override fun createParentView(inflater: LayoutInflater): FrameLayout {
        val view = View.inflate(activity, R.layout.fragment_home, null) as FrameLayout
        view.findViewById<View>(R.id.home_top_content).setOnClickListener(this)
        return view
    }

    override fun getCenterLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val lp = FrameLayout.LayoutParams(width, height)
        // With CENTER gravity in a FrameLayout, a top margin shifts the child down by that amount.
        // A toolbar of 56 px gives 28 px, which centres the view in the area below the toolbar.
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.toolbar_height) / 2
        lp.gravity = Gravity.CENTER
        return lp
    }

    override fun getFullLayoutParams(): FrameLayout.LayoutParams {
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Full-size content starts below the toolbar instead of under it.
        lp.topMargin = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
        return lp
    }

    override fun getType(): Type {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson can parse the page
        // with its GoodsBean elements.
        return object : TypeToken<PageBean<GoodsBean>>() {}.type
    }

    override fun displayData(obj: PageBean<GoodsBean>?, vararg tag: Any?) {
        // Expects the first tag to be a String, which each bean receives through init. A null page
        // or null list passes null on to displayList.
        obj?.list?.forEach { bean -> bean.init(tag[0] as String) }
        displayList(obj?.list)
    }

    override fun loadData() {
        // Only the advert request is started here; the category and goods requests follow from its
        // callbacks.
        loadAdver()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.home_top_content -> {
                // Only the search entry passes the fragment currently in fragment_content as an
                // extra argument.
                startFragment(R.id.fragment_content, SearchFragment(), "search", activity.supportFragmentManager.findFragmentById(R.id.fragment_content))
            }
            R.id.home_recommend -> {
                startFragment(R.id.fragment_content, HomeRecommendFragment(), "recommend")
            }
            R.id.home_often -> {
                startFragment(R.id.fragment_content, LoginFragment(), "login")
            }
            R.id.home_hot -> {
                startFragment(R.id.fragment_content, HomeHotFragment(), "hot")
            }
            R.id.home_new -> {
                startFragment(R.id.fragment_content, HomeNewsFragment(), "news")
            }
        }
    }

    override fun tokenError(error: String) {}

    /**私有方法*/
    private fun loadAdver() {
        // The header is inflated and wired once, so later reloads reuse it instead of adding it to
        // headerViews again.
        if (headerView == null) {//布局
            headerView = View.inflate(activity, R.layout.view_home_header, null) as ConstraintLayout
            val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            // The bottom margin separates the header from the first category strip or list row.
            lp.bottomMargin = resources.getDimensionPixelOffset(R.dimen.auto_margin)
            headerView!!.layoutParams = lp
            headerViews.add(headerView!!)
            headerView!!.findViewById<View>(R.id.home_often).setOnClickListener(this)
            headerView!!.findViewById<View>(R.id.home_recommend).setOnClickListener(this)
            headerView!!.findViewById<View>(R.id.home_hot).setOnClickListener(this)
            headerView!!.findViewById<View>(R.id.home_new).setOnClickListener(this)
        }
        //广告
        GoodsApi.getHomeAdver(this, object : HttpCallbackInterface<ArrayList<AdverBean>> {
            // Failures still call loadEnd, so the category and goods requests run even when
            // adverts cannot be loaded.
            override fun showError(error: String, icon: Int) {
                loadEnd()
            }

            override fun tokenError(error: String) {
                loadEnd()
            }

            override fun getType(): Type {
                return object : TypeToken<ArrayList<AdverBean>>() {}.type
            }

            override fun setContentData(obj: ArrayList<AdverBean>?, vararg tag: Any?) {
                // adverView is first set here, so lifecycle pause and resume reach the carousel
                // only after a successful advert response.
                adverView = headerView!!.findViewById(R.id.home_adver_view)
                // Each advert path is prefixed with the first tag through AdverBean.init before
                // the carousel gets the list.
                obj?.forEach { it.init(tag[0].toString()) }
                adverView!!.setDataSource(obj, ContextCompat.getColor(context, R.color.colorPrimary))
                loadEnd()
            }

            private fun loadEnd() {
                loadCategory()
            }
        })
    }

    private fun loadCategory() {
        GoodsApi.getHomeCategory(this, object : HttpCallbackInterface<ArrayList<HomeCategoryBean>> {
            override fun showError(error: String, icon: Int) {
                loadEnd()
            }

            override fun tokenError(error: String) {
                loadEnd()
            }

            override fun getType(): Type {
                return object : TypeToken<ArrayList<HomeCategoryBean>>() {}.type
            }

            override fun setContentData(obj: ArrayList<HomeCategoryBean>?, vararg tag: Any?) {
                // A null response adds no category views but still continues the chain.
                obj?.run {
                    forEach {
                        it.init(tag[0] as String)
                        headerViews.add(getCategoryView(it))
                    }
                }
                loadEnd()
            }

            private fun loadEnd() {
                loadLike()
            }

        })
    }

    private fun loadLike() {
        // The fragment is both owner and callback, so the page of goods comes back through
        // displayData using the base class's page value.
        GoodsApi.getLike(this, this, page)
    }

    private fun stopAdverScroll(stop: Boolean) {
        // A no-op until adverView has been assigned.
        adverView?.let { if (stop) it.stopScroll() else it.startScroll() }
    }

    /**
     * 特色分类专栏则有horizontalrecyclerview去加载集合,若在公共recycler中一次处理多个滚动冲突,
     * 作为headerview同各界面的父容器进行处理
     */
    fun getCategoryView(bean: HomeCategoryBean): View {
        val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val view = View.inflate(activity, R.layout.item_home_category, null)
        val imageView = view.findViewById<ImageView>(R.id.home_category_image)
        val rebounView = view.findViewById<HorizontalRebounView>(R.id.home_rebound)
        val recycler = view.findViewById<HorizontaiRecyclerView>(R.id.home_recycler)
        rebounView.horizontalScrollView = recycler//处理冲突对象
        recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Each category strip gets its own adapter over that category's children but shares the
        // fragment's click listener.
        recycler.adapter = GoodsAdapter(bean.children, context, goodsClickListener)
        // Casts context to Activity for the image loader.
        ImageLoadUtil.setImage(context as Activity, imageView, bean.image)
        view.layoutParams = lp
        return view
    }

    /**公共recycler:header为多个加载内容,在公共recycler中*/
    override fun getMyBaseAdapter(list: ArrayList<GoodsBean>?): BaseRecyclerAdapter<GoodsBean> {
        val recyclerAdapter = HomeAdapter(list, activity, goodsClickListener)
        // The final header order is the collected headerViews, then the title row for the liked
        // goods; the footer follows the goods.
        headerViews.forEach { recyclerAdapter.addHeaderView(it) }
        recyclerAdapter.addHeaderView(View.inflate(activity, R.layout.view_home_header_like, null))
        recyclerAdapter.addFooterView(View.inflate(activity, R.layout.view_home_footer, null))
        return recyclerAdapter
    }

    override fun setLayoutManagerAndDivider(recyclerView: RecyclerView) {
        recyclerView.layoutManager = GridLayoutManager(activity, 2)
    }

    override fun getItemDecoration(orientation: Int): RecyclerView.ItemDecoration? {
        return null
    }

    /*横向特色分类adapter*/
    class GoodsAdapter(list: ArrayList<GoodsBean>?, context: Context, private val onClickListener: View.OnClickListener) : BaseRecyclerAdapter<GoodsBean>(list, context) {
        /**
         * Dividing the screen width by 4.1 shows four cards plus a sliver of the next. For
         * example, 1080 px gives 263.4, truncated to 263 in createView.
         */
        private val itemWidth = MyApplication.instance.screenWidth / 4.1F
        private val margin: Int = context.resources.getDimensionPixelOffset(R.dimen.half_bigger_margin)

        override fun getItemViewType(position: Int): Int {
            // Returning the position as the view type tells createView which item is first. It
            // also gives each position its own type, so RecyclerView never reuses a holder between
            // positions.
            return position
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return GoodsFragment.ViewHolder(view, onClickListener)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = inflater.inflate(R.layout.item_goods, viewGroup, false)
            val lp = RecyclerView.LayoutParams(itemWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only the first card gets a leading margin. Every card has a trailing margin, so the
            // gap between neighbours is one margin wide.
            lp.setMargins(if (viewType == 0) margin else 0, margin, margin, margin)
            view.layoutParams = lp
            view.elevation = context.resources.getDimension(R.dimen.elevation_content)
            return view
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // Assumes the list is non-null whenever items are bound.
            val item = this@GoodsAdapter.list!![position]
            (holder as? GoodsFragment.ViewHolder)?.initData(item, context)
        }
    }

    /*recyclerAdapter结构化处理*/
    class HomeAdapter(like: ArrayList<GoodsBean>?, context: Context, private val onClickListener: View.OnClickListener) : BaseRecyclerWrapperAdapter<GoodsBean>(like, context) {
        private val padding: Int = context.resources.getDimensionPixelSize(R.dimen.auto_margin)

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return GoodsFragment.ViewHolder(view, onClickListener)
        }

        override fun wrapperBingViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val item = this@HomeAdapter.list!![position]
            (holder as? GoodsFragment.ViewHolder)?.initData(item, context)
        }

        override fun createView(viewGroup: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = inflater.inflate(R.layout.item_goods, viewGroup, false)
            val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            // The item's type parity picks the column margins. With padding 16, even types get 16
            // left and 8 right, and odd types get 8 left and 16 right. The two 8s meet in the
            // middle as a 16 gap, matching the outer edges.
            if (viewType % 2 == 0) {
                lp.leftMargin = padding
                lp.rightMargin = padding / 2
            } else {
                lp.leftMargin = padding / 2
                lp.rightMargin = padding
            }
            lp.bottomMargin = padding
            view.layoutParams = lp
            return view
        }

        override fun getItemViewType(position: Int): Int {
            // A type of -1 from the wrapper is replaced by the index counted from the first goods
            // item. With 4 headers, position 6 becomes type 2, which is even and takes the
            // left-column margins in createView.
            var type = super.getItemViewType(position)
            if (type == -1) {
                type = position - headerCount
            }
            return type
        }
    }

    /*广告数据*/
    class AdverBean(private var path: String) : AdverPlayView.BaseAdverBean() {
        fun init(imageUrl: String?) {
            // The prefix is prepended to the stored path, so calling init twice prefixes it twice.
            // A null imageUrl becomes the text "null" in front of the path under Kotlin string
            // concatenation.
            path = imageUrl + path
        }

        override fun getImage(): String? {
            return path
        }
    }
}
