/*
 * End-to-end Robolectric tests of the browsing screens, run against the server AppTest starts
 * before each test. They cover the home tab's ads, category row and liked list, and the home
 * entries. They also cover the category tab's filter, sort and layout toggle, search and its
 * history, the goods detail page, paging of the hot list, and how failures are shown. Expected
 * values are read from the server's own data where possible, and every tap waits for replies
 * through Screen.idle.
 */
package net.quaridex.jfinalshop

import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageView
import com.model.cjx.base.fragment.BaseRecyclerFragment
import com.model.cjx.component.AdverPlayView
import net.quaridex.jfinalshop.bean.GoodsBean
import net.quaridex.jfinalshop.view.fragment.goods.GoodsDetailFragment
import net.quaridex.jfinalshop.view.fragment.goods.HomeFragment
import net.quaridex.jfinalshop.view.fragment.goods.HomeHotFragment
import net.quaridex.jfinalshop.view.fragment.goods.SearchFragment
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BrowseTest : AppTest() {

    /**
     * The names in a goods page's adapter list; throws if the page has no adapter or list yet.
     */
    private fun names(fragment: BaseRecyclerFragment<GoodsBean, *>) = fragment.adapter!!.list!!.map { it.name }

    /**
     * Server-side names that pass the filter, in the server's order, for comparison with what a
     * page shows.
     */
    private fun goodsNames(filter: (shop.ShopServer.Goods) -> Boolean) = server.goods.filter(filter).map { it.name }

    @Test
    fun homeShowsAdsCategoryRowsAndLikedGoods() {
        val adver = shown<AdverPlayView<*>>(R.id.home_adver_view)
        assertEquals(server.ads.size, (adver.getChildAt(0) as ViewPager).adapter!!.count)
        val row = shown<RecyclerView>(R.id.home_recycler)
        assertEquals(4, row.adapter!!.itemCount)
        assertEquals("键侠 无线鼠标", Screen.texts(row)[0])
        val home = top().childFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        // The home list is expected to show the first 10 liked goods, in server order.
        assertEquals(goodsNames { it.liked }.take(10), names(home))
    }

    @Test
    fun homeEntriesOpenTheirListsAndTheCart() {
        tap("推荐")
        assertEquals(goodsNames { it.recommended }, names(top() as BaseRecyclerFragment<GoodsBean, *>))
        activity.onBackPressed()
        // Lets the back navigation finish before the next tap searches for text.
        Screen.idle(500)
        tap("热销")
        // maxByOrNull returns the first goods with the highest sales, which the hot list must show
        // first.
        assertEquals(server.goods.maxByOrNull { it.sales }!!.name, names(top() as BaseRecyclerFragment<GoodsBean, *>)[0])
        shown<android.support.v7.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_shopcart, 0)
        Screen.idle(800)
        assertTrue(top() is ShopCartFrgment)
        // One back leaves the cart and one leaves the hot list, returning to the main screen.
        activity.onBackPressed(); activity.onBackPressed()
        Screen.idle(500)
        tap("搜索商品")
        assertTrue(top() is SearchFragment)
    }

    @Test
    fun categoryFiltersByTypeSortsAndSwitchesStyle() {
        tap("分类")
        assertTrue(texts().contains("星河 智能手机 X1"))
        tap("全部分类")
        tap("耳机")
        assertTrue(texts().containsAll(listOf("声浪 蓝牙耳机 Pro", "声浪 头戴式降噪耳机")))
        assertTrue(!texts().contains("星河 智能手机 X1"))
        tap("综合排序")
        tap("价格升序")
        val list = Screen.texts(shown(R.id.category_goods_list))
        assertTrue(list.indexOf("声浪 蓝牙耳机 Pro") < list.indexOf("声浪 头戴式降噪耳机"))
        val goodsList = (Screen.byId(activity.window.decorView, R.id.category_goods_list) as android.view.ViewGroup)
        // Follows the last child down from the list container and takes the first RecyclerView it
        // meets. getChildAt(-1) on an empty group returns null, which ends the chain. The function
        // is re-run after the toggle so it sees the new layout manager.
        fun manager() = generateSequence<android.view.View>(goodsList) { (it as? android.view.ViewGroup)?.getChildAt((it as android.view.ViewGroup).childCount - 1) }
                .filterIsInstance<RecyclerView>().first().layoutManager
        assertTrue(manager() is GridLayoutManager)
        // The style button switches the grid to a linear list.
        shown<ImageView>(R.id.category_goods_style).performClick()
        assertTrue(manager() !is GridLayoutManager)
        // A category without children sorts its own goods.
        tap("图书")
        tap("综合排序")
        tap("价格升序")
        // Filtering on a space keeps only the goods names, which here all contain one, and drops
        // the other labels in the list.
        assertEquals(listOf("古韵书局 唐诗三百首", "蓝桥出版 Java 编程入门"), Screen.texts(shown(R.id.category_goods_list)).filter { it.contains(" ") })
    }

    @Test
    fun categoryTabSaysWhenThereAreNone() {
        // Emptying the server's categories before the tab loads gives the tab an empty reply.
        server.categories.clear()
        tap("分类")
        assertTrue(texts().contains("没有找到分类"))
    }

    @Test
    fun searchByTypedKeywordAndTagKeepsHistory() {
        tap("搜索商品")
        assertTrue(texts().containsAll(server.hotKeywords))
        // With the box empty, search only shows a toast.
        tap("搜索")
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        shown<EditText>(R.id.search_keyword).setText("耳机")
        tap("搜索")
        assertTrue(texts().containsAll(listOf("声浪 蓝牙耳机 Pro", "声浪 头戴式降噪耳机")))
        tap("清除")
        // Tapping a keyword tag searches for it without typing.
        tap("茶")
        assertTrue(texts().contains("茶园记 西湖龙井 明前茶"))
        activity.onBackPressed()
        Screen.idle(500)
        // The history outlives the activity. After the restart, the newer search is listed first
        // and the typed keyword's text appears twice on the page.
        restart()
        tap("搜索商品")
        val texts = texts()
        assertTrue(texts.indexOf("茶") < texts.indexOf("耳机") && texts.count { it == "耳机" } == 2)
        // Deleting the record leaves that text once.
        shown<ImageView>(R.id.search_record_del).performClick()
        assertEquals(1, texts().count { it == "耳机" })
    }

    @Test
    fun detailShowsGoodsImageAndRecommends() {
        tap("星河 智能手机 Lite")
        val detail = top() as GoodsDetailFragment
        assertTrue(texts().containsAll(listOf("智能手机 Lite/台", "1499.00", "库存: 80")))
        assertNotNull(shown<ImageView>(R.id.goods_image).drawable)
        // The code numbers the recommended items from 2131230779; each row lies below the one
        // before, and the last, partial one inside the page.
        val items = (0 until 7).map { shown<android.view.View>(2131230779 + it) }
        // Rows are three wide. For i = 3 to 5, item i must lie below the first 3 items (i / 3 * 3
        // = 3). For i = 6, it must lie below all 6.
        assertTrue((3 until 7).all { i -> items.take(i / 3 * 3).all { items[i].top >= it.bottom } })
        assertTrue(items[6].bottom < (items[6].parent as android.view.View).height)
        tap("星河 智能手机 X1")
        // Opening a recommended goods item pushes a new detail page on top.
        assertTrue(top() !== detail && texts().contains("智能手机 X1/台"))
    }

    @Test
    fun pagingStopsAtLastPage() {
        activity.startFragment(R.id.fragment_content, HomeHotFragment(), top(), "hot")
        Screen.idle()
        val hot = top() as HomeHotFragment
        // The first page loads 14 items. After two scrolls to the end, the list holds every server
        // goods item and page is 2.
        assertEquals(14, hot.adapter!!.itemCount)
        repeat(2) {
            hot.recyclerView!!.scrollToPosition(hot.adapter!!.itemCount - 1)
            Screen.idle()
        }
        assertEquals(server.goods.size, hot.adapter!!.itemCount)
        assertEquals(2, hot.page)
    }

    @Test
    fun failuresShowTheServersMessageOrTheDataError() {
        activity.startFragment(R.id.fragment_content, GoodsDetailFragment().apply {
            arguments = android.os.Bundle().apply { putString("goodsId", "999") }
        }, top(), "detail")
        Screen.idle()
        // An unknown goods id shows the server's own message.
        assertTrue(texts().contains("商品不存在"))
        // The trailing ? turns each later API path into a query on an image file. Replies then no
        // longer carry the expected data, and the category tab reports a data error.
        com.model.cjx.http.HttpUtils.getInstance().setServerApiUri(server.baseUrl() + "upload/goods/1.png?")
        activity.onBackPressed()
        Screen.idle(500)
        tap("分类")
        assertTrue(texts().contains("数据异常~"))
    }
}
