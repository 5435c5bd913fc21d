/*
 * Keeps one shared shopping-cart selection state for every screen that registers an Observer. list
 * holds all cart items, buyList the selected ones, and payPrice and selectCount hold the running
 * total price and selected quantity. Each selection, count change or delete first updates these
 * fields and then pushes the new totals and the list to every observer's views and adapter. list
 * must be set before either delete method runs, because both read it with !!.
 */
package net.quaridex.jfinalshop.common

import android.view.View
import android.widget.TextView
import java.math.BigDecimal
import java.util.LinkedList
import net.quaridex.jfinalshop.view.MyFragmentActivity
import net.quaridex.jfinalshop.view.fragment.goods.ShopCartFrgment

object ShopCartHelper {
    private val observers = LinkedList<Observer>()
    var list: ArrayList<ShopCartFrgment.ShopCartBean>? = null
    var buyList = LinkedList<ShopCartFrgment.ShopCartBean>()

    /**
     * payPrice is stored as a string and parsed into BigDecimal on each change, so totals stay
     * exact decimals: price 12.5 times quantity 2 added to "0.00" gives "25.00".
     */
    private const val settleFormat = "结算(%d)"
    private const val priceFormat = "￥%s"
    private const val autoPrice = "0.00"
    private var payPrice = autoPrice
    private var selectCount = 0

    fun initData() {
        buyList.clear()
        payPrice = autoPrice
        selectCount = 0
    }

    /**
     * This works as a toggle: after the reset, items are re-added only when the select-all view
     * was not already selected, so tapping it while selected leaves nothing selected.
     */
    fun selectAll(observer: Observer) {
        ShopCartHelper.initData()
        if (!observer.selectAllView.isSelected) list?.map { selectGoods(it) }
        //updateUI
        updateBottomData()
        observer.adapter!!.notifyDataSetChanged()
        observers.map { it.adapter?.notifyDataSetChanged(list) }
    }

    /**
     * Membership in buyList, found with indexOf and equals, decides whether this tap selects or
     * unselects the item.
     */
    fun selectGoods(goods: ShopCartFrgment.ShopCartBean, selectView: View) {
        val index = buyList.indexOf(goods)
        if (index >= 0) {
            selectView.isSelected = false
            unSelectGoods(index, goods)
        } else {
            selectView.isSelected = true
            selectGoods(goods)
        }
        //updateUI
        updateBottomData()
        observers.map { it.adapter?.notifyDataSetChanged(list) }
    }

    /**
     * Callers add only items not already in buyList; adding the same item twice counts its price
     * and quantity twice.
     */
    fun selectGoods(goods: ShopCartFrgment.ShopCartBean) {
        buyList.add(goods)
        payPrice = (BigDecimal(payPrice) + BigDecimal(goods.price) * BigDecimal(goods.quantity)).toString()
        selectCount += goods.quantity
    }

    private fun unSelectGoods(index: Int, goods: ShopCartFrgment.ShopCartBean) {
        buyList.removeAt(index)
        payPrice = (BigDecimal(payPrice) - BigDecimal(goods.price) * BigDecimal(goods.quantity)).toString()
        selectCount -= goods.quantity
    }

    /**
     * change may be negative: -1 on a selected item priced 12.5 moves "25.00" to "12.50" and
     * lowers selectCount by 1. Items that are not selected change no totals, but the adapters are
     * still refreshed.
     */
    fun updateCount(goods: ShopCartFrgment.ShopCartBean, change: Int) {
        if (buyList.contains(goods)) {
            //只计算加法
            payPrice = (BigDecimal(payPrice) + BigDecimal(goods.price) * BigDecimal(change)).toString()
            selectCount += change
            observers.map {
                it.payPriceView.text = String.format(priceFormat, payPrice)
                //设置底部的结算数量
                it.settleView.text = String.format(settleFormat, selectCount)
            }
            //数量修改后，要计算金额，提交的数量
        }

        observers.map { it.adapter?.notifyDataSetChanged(list) }
    }

    /**
     * The activity's count drops by the item's whole quantity before the item is removed at
     * position.
     */
    fun deleteSingleGoods(position: Int, goods: ShopCartFrgment.ShopCartBean, activity: MyFragmentActivity) {
        activity.updateCount(-goods.quantity)

        val dataList = list!!
        dataList.removeAt(position)

        if (dataList.isEmpty()) {
            observers.map { it.updateViewCallback.showEmptyStatus() }
        } else {
            //数量减去并更新UI
            val buyIndex = buyList.indexOf(goods)
            if (buyIndex >= 0) {
                unSelectGoods(buyIndex, goods)//item选择从0开始
            }
            updateBottomData()

            observers.map { it.adapter!!.itemRemovedWidthList(position, dataList) }
        }
    }

    fun deleteArrayGoods(activity: MyFragmentActivity) {

        // selectCount is the total quantity of all selected items, so this drops the activity's
        // count by everything being deleted.
        activity.updateCount(-selectCount)

        val size = buyList.size
        val dataList = list!!

        for (i in 0 until size) {
            // The index is looked up again for each item because each removal shifts the positions
            // of later items.
            val removeIndex = dataList.indexOf(buyList[i])
            dataList.removeAt(removeIndex)
            observers.map { it.adapter!!.itemRemovedWidthList(removeIndex, dataList) }
        }
        if (dataList.size == 0) {
            observers.map { it.updateViewCallback.showEmptyStatus() }
        } else {
            // Every selected item has been removed, so the selection is reset to empty before the
            // bottom bar is redrawn.
            initData()
            updateBottomData()
        }
    }


    /**
     * Select-all shows as selected when the selected count equals the list size, so with no list
     * and nothing selected, 0 equals 0.
     */
    fun updateBottomData() {
        val itemCount = list?.size ?: 0
        observers.map {
            //设置selectAll按钮状态
            it.selectAllView.isSelected = buyList.size == itemCount
            //设置底部的总金额
            it.payPriceView.text = String.format(priceFormat, payPrice)
            //设置底部的结算数量
            it.settleView.text = String.format(settleFormat, selectCount)
        }
    }

    /**
     * Holds one screen's bottom-bar views. The adapter is set after construction; selectAll and
     * both delete methods read it with !!, so it must be set first.
     */
    class Observer(
            var selectAllView: View,
            var payPriceView: TextView,
            var settleView: TextView,
            var updateViewCallback: UpdateViewCallback) {
        var adapter: ShopCartFrgment.ShopCartAdapter? = null
    }

    interface UpdateViewCallback {
        //数据为空的时候的视图更新回调
        fun showEmptyStatus()
    }

    fun addObserver(observable: Observer) {
        observers.add(observable)
    }

    /**
     * Observer does not override equals, so only the same instance that was added gets removed.
     */
    fun removeObserver(observable: Observer) {
        observers.remove(observable)
    }
}
