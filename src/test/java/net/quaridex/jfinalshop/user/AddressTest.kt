package net.quaridex.jfinalshop.user

import android.support.v7.app.AlertDialog
import android.view.View
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen
import net.quaridex.jfinalshop.view.fragment.user.AddressEditFragment
import net.quaridex.jfinalshop.view.fragment.user.AddressListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AddressTest : AccountTest() {
    private fun openList() { login(); tap("我的", 300); tap("收货地址") }
    private fun row(name: String) = list()!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { name in Screen.texts(it) } }
    private fun rowTexts() = list()!!.let { l -> (0 until l.childCount).map { Screen.texts(l.getChildAt(it)) } }
    private fun saved() = member.addresses.map { listOf(it.consignee, it.phone, server.areaName(it.areaId), it.address, it.isDefault) }

    @Test
    fun listEditAddAndDelete() {
        openList()
        assertEquals(listOf(listOf("张三", phone, "广东省广州市天河区天河路 100 号", "默认地址", "编辑", "删除"),
            listOf("李四", "13900139000", "浙江省杭州市西湖区文三路 20 号", "设为默认", "编辑", "删除")), rowTexts())

        row("张三").findViewById<View>(R.id.address_edit).performClick(); Screen.idle(300)
        type(R.id.address_consignee, "王五")
        click(R.id.address_button)
        assertTrue(top() is AddressListFragment)
        assertEquals("王五", rowTexts()[0][0])

        tap("添加地址", 300)
        type(R.id.address_consignee, "赵六")
        type(R.id.address_phone, "13600136000")
        type(R.id.address_address, "文一路 1 号")
        tap("所在地区")
        tap("浙江省")
        tap("杭州市")
        tap("西湖区")
        assertEquals("浙江省杭州市西湖区", texts()[4])
        click(R.id.address_button)
        assertEquals(listOf("赵六", "13600136000", "浙江省杭州市西湖区文一路 1 号", "设为默认", "编辑", "删除"), rowTexts()[2])

        row("李四").findViewById<View>(R.id.address_del).performClick(); Screen.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screen.idle()
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("王五", "赵六"), rowTexts().map { it[0] })
        assertEquals(listOf(listOf("王五", phone, "广东省广州市天河区", "天河路 100 号", true),
            listOf("赵六", "13600136000", "浙江省杭州市西湖区", "文一路 1 号", false)), saved())
    }

    @Test
    fun rowsBelowADeletedOneKeepTheirPlace() {
        member.addresses.add(shop.ShopServer.Address().apply { id = "900"; consignee = "王五"; phone = "13700137000"; areaId = "10"; address = "文一路 1 号" })
        openList()
        row("张三").findViewById<View>(R.id.address_del).performClick(); Screen.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screen.idle()
        row("王五").findViewById<View>(R.id.address_edit).performClick(); Screen.idle(300)
        type(R.id.address_consignee, "赵六")
        click(R.id.address_button)
        assertEquals(listOf("李四", "赵六"), rowTexts().map { it[0] })
        assertEquals(listOf("李四", "赵六"), member.addresses.map { it.consignee })
    }

    @Test
    fun setDefaultTakesItFromTheOldOne() {
        openList()
        row("李四").findViewById<View>(R.id.address_auto).performClick(); Screen.idle()
        assertEquals(listOf("设为默认", "默认地址"), rowTexts().map { it[3] })
        assertEquals(listOf(false, true), member.addresses.map { it.isDefault })
    }

    @Test
    fun editRefusesEmptyFields() {
        openList()
        tap("编辑", 300)
        fun refuses(id: Int, toast: String) {
            val old = top().view!!.findViewById<android.widget.TextView>(id).text.toString()
            type(id, "")
            click(R.id.address_button, 100)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            type(id, old)
        }
        refuses(R.id.address_consignee, "请填写收货人")
        refuses(R.id.address_phone, "请填写手机号码")
        refuses(R.id.address_address, "请填写详细地址")
        back()
        tap("添加地址", 300)
        type(R.id.address_consignee, "赵六")
        type(R.id.address_phone, "13600136000")
        click(R.id.address_button, 100)
        assertEquals("请选择地区", ShadowToast.getTextOfLatestToast())
        assertTrue(top() is AddressEditFragment)
        assertEquals("张三", member.addresses[0].consignee)
    }

    @Test
    fun cityPickerGoesBackALevel() {
        openList()
        tap("添加地址", 300)
        tap("所在地区")
        tap("广东省")
        tap("深圳市")
        assertEquals(listOf("请选择", "广东省", "深圳市", "选择地区", "南山区", "福田区"), texts())
        tap("广东省", 300) // its tab
        assertEquals(listOf("请选择", "广东省", "深圳市", "选择地区", "广州市", "深圳市"), texts())
        tap("广州市")
        assertEquals(listOf("请选择", "广东省", "广州市", "选择地区", "天河区", "越秀区"), texts())
        tap("越秀区")
        assertTrue(top() is AddressEditFragment)
        assertEquals("广东省广州市越秀区", texts()[2])
    }
}
