/*
 * Shows the user's shipping addresses as a paged list with a fixed add button at the bottom, and
 * lets each row be made default, deleted or edited through network calls. The fragment is the one
 * click listener for every row control: the adapter stores the address id or bean and the row
 * position in view tags, and onClick reads them back to choose the action. Adding and editing both
 * open an edit fragment for a result, and onResultReceive either patches the edited row in place
 * or reloads the whole list. In selection mode, tapping a row returns that address to the caller
 * and closes the screen.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken

import com.model.cjx.base.adapter.BaseRecyclerAdapter
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.base.fragment.BaseRecyclerFragment
import com.model.cjx.component.RecyclerViewLinearDivider
import com.model.cjx.http.HttpCallbackInterface

import java.lang.reflect.Type
import java.util.ArrayList

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.bean.PageBean
import net.quaridex.jfinalshop.viewmodel.UserApi

class AddressListFragment : BaseRecyclerFragment<AddressListFragment.AddressBean, PageBean<AddressListFragment.AddressBean>>(), View.OnClickListener {
    companion object {
        /**
         * With the default false the fragment keeps null arguments, so rows only offer the
         * default, delete and edit controls and tapping a row does nothing.
         */
        fun getFragment(isSelect: Boolean = false): AddressListFragment {
            return AddressListFragment().apply {
                // Non-null arguments put the list in selection mode
                if (isSelect) {
                    arguments = Bundle()
                }
            }
        }
    }

    /**
     * Adds a button-height bar pinned to the bottom of the base parent layout. It opens the edit
     * fragment with null arguments, unlike editAddress, which passes a filled Bundle.
     */
    override fun createParentView(inflater: LayoutInflater): ViewGroup {
        val frameLayout = super.createParentView(inflater)
        val bottom = TextView(context)
        bottom.setBackgroundResource(R.drawable.bottom_btn_bg)
        bottom.textSize = 16f
        bottom.setTextColor(Color.WHITE)
        bottom.gravity = Gravity.CENTER
        bottom.text = "添加地址"
        bottom.setOnClickListener {
            startFragmentForResult(R.id.fragment_content,
                    AddressEditFragment.getAddressEditFragment(null), "addressEdit")
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelOffset(R.dimen.button_height))
        lp.gravity = Gravity.BOTTOM
        frameLayout.addView(bottom, lp)
        return frameLayout
    }

    /**
     * The bottom margin equals the button height, so full-size content ends above the add button
     * instead of running underneath it.
     */
    override fun getFullLayoutParams(): FrameLayout.LayoutParams {
        val layoutParams = super.getFullLayoutParams()
        layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.button_height)
        return layoutParams
    }

    /**
     * For a centre-gravity child, FrameLayout moves the child up by its bottom margin. With a 96px
     * button the margin is 48px, which centres the view in the space above the button.
     */
    override fun getCenterLayoutParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val layoutParams = super.getCenterLayoutParams(width, height)
        layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.button_height) / 2
        return layoutParams
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.personal_address))
    }

    /**
     * A bundle carries the fields and the row position that editAddress sent, read back under the
     * same keys ("name" fills consignee), so only that row is rebound. A null bundle falls back to
     * a full reload from the server.
     */
    override fun onResultReceive(bundle: Bundle?) {
        if (bundle != null) {
            val position = bundle.getInt("position")
            val list = adapter!!.list!!
            val bean = list[position]
            bean.consignee = bundle.getString("name")
            bean.phone = bundle.getString("phone")
            bean.area_name = bundle.getString("area_name")
            bean.area_id = bundle.getString("area_id")
            bean.address = bundle.getString("address")
            adapter!!.notifyItemChanged(position)
        } else {
            reloadData()
        }
    }

    /**
     * Selection mode depends only on whether arguments exist, not on what they contain.
     */
    override fun getMyBaseAdapter(list: ArrayList<AddressBean>?): BaseRecyclerAdapter<AddressBean> {
        return AddressAdapter(list, context, this, arguments != null)
    }

    override fun loadData() {
        UserApi.getAddressList(this, this, page)
    }

    override fun displayData(obj: PageBean<AddressBean>?, vararg tag: Any?) {
        // A null response is treated as the last page, which stops further paging; deleteAddress
        // relies on this to show the empty message.
        displayList(obj?.list, "好像没有找到您的收货地址哦", lastPage = obj?.lastPage ?: true)
    }

    override fun getType(): Type? {
        // The anonymous TypeToken subclass keeps the generic argument, so the response parses into
        // PageBean<AddressBean> rather than a raw PageBean.
        return object : TypeToken<PageBean<AddressBean>>() {}.type
    }

    /**
     * The default, delete and edit controls are told apart by id. Any other view can only be a row
     * itself, and a row has a listener only in selection mode. The safe cast skips views whose tag
     * is not an AddressBean.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.address_auto -> setAuto(v!!)
            R.id.address_del -> {
                val id = v!!.tag as String
                val position = v.getTag(R.id.view_tag) as Int
                showDelete(id, position)
            }
            R.id.address_edit -> {
                val bean = v!!.tag as AddressBean
                val position = v.getTag(R.id.view_tag) as Int
                editAddress(bean, position)
            }
            else -> {
                val bean = v?.tag as? AddressBean
                if (bean != null) {
                    selectAddress(bean)
                }
            }
        }
    }

    override fun getItemDecoration(orientation: Int): RecyclerView.ItemDecoration? {
        return RecyclerViewLinearDivider(orientation, resources.getDimensionPixelOffset(R.dimen.auto_margin),
                ContextCompat.getColor(context, R.color.cjx_background_color))
    }

    /**
     * Does nothing when the control is already selected, so tapping the current default sends no
     * request. Otherwise it sends the id with "true" as the last argument to updateAddress.
     */
    private fun setAuto(view: View) {
        if (!view.isSelected) {
            val id = view.tag as String
            val position = view.getTag(R.id.view_tag) as Int
            showLoadDialog()
            UserApi.updateAddress(this, object : HttpCallbackInterface<Any> {
                override fun showError(error: String, icon: Int) {
                    dismissLoadDialog()
                    showToast(error)
                }

                override fun tokenError(error: String) {
                    dismissLoadDialog()
                    showToast(error)
                }

                override fun setContentData(obj: Any?, vararg tag: Any?) {
                    dismissLoadDialog()
                    // Clears the first row flagged default and marks the tapped row. For example,
                    // with the default at row 2 and a tap on row 4, row 2 becomes false, row 4
                    // becomes true, and both are rebound. When no row was flagged, pos keeps its
                    // starting value of -1.
                    val count = adapter!!.itemCount
                    val list = adapter!!.list!!
                    var pos = -1
                    for (i in 0..(count - 1)) {
                        if (list[i].is_default) {
                            list[i].is_default = false
                            pos = i
                            break
                        }
                    }
                    list[position].is_default = true
                    adapter!!.notifyItemChanged(pos)
                    adapter!!.notifyItemChanged(position)
                }

                override fun getType(): Type? = null

            }, id, null, null, null, null, "true")
        }
    }

    /**
     * The address is deleted only from the positive button; the negative button just closes the
     * dialog.
     */
    private fun showDelete(id: String, position: Int) {
        val alertDialog = AlertDialog.Builder(context).setTitle("提示")
                .setMessage("是否删除该地址?")
                .setPositiveButton("确定") { _, _ -> deleteAddress(id, position) }
                .setNegativeButton("取消", null)
                .create()
        alertDialog.show()
    }

    private fun deleteAddress(id: String, position: Int) {
        showLoadDialog()
        UserApi.deleteAddress(this, object : HttpCallbackInterface<Any> {
            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }

            // Removes the row at the position that was stored when it was bound. When that leaves
            // the list empty, displayData(null) shows the empty message and marks the last page.
            override fun setContentData(obj: Any?, vararg tag: Any?) {
                dismissLoadDialog()
                showToast("删除成功")
                adapter!!.itemRemoved(position)
                if (adapter!!.itemCount == 0) {
                    displayData(null)
                }
            }

            override fun getType(): Type? = null
        }, id)
    }

    /**
     * Uses the same keys that onResultReceive reads, so the returned result can update the same
     * row by position. is_default is sent as the string form of the Boolean.
     */
    private fun editAddress(address: AddressBean, position: Int) {
        val arguments = Bundle()
        arguments.putInt("position", position)
        arguments.putString("id", address.id)
        arguments.putString("name", address.consignee)
        arguments.putString("phone", address.phone)
        arguments.putString("area_name", address.area_name)
        arguments.putString("area_id", address.area_id)
        arguments.putString("address", address.address)
        arguments.putString("is_default", address.is_default.toString())
        startFragmentForResult(R.id.fragment_content,
                AddressEditFragment.getAddressEditFragment(arguments), "addressEdit")
    }

    /**
     * Tags the result with action "address" and joins area name and street into one address line,
     * the same text the row shows. finish then closes the list and returns to the caller.
     */
    private fun selectAddress(address: AddressBean) {
        val arguments = Bundle()
        arguments.putString("action", "address")
        arguments.putString("id", address.id)
        arguments.putString("consignee", address.consignee)
        arguments.putString("phone", address.phone)
        arguments.putString("address", address.area_name + address.address)
        setResult(arguments)
        finish()
    }

    /**
     * Gson fills these properties by field name during parsing, so the snake_case names are also
     * the keys it reads. id is fixed, while the other fields change on edit or on a default
     * change.
     */
    class AddressBean(val id: String, var consignee: String, var phone: String,
                      var area_id: String, var area_name: String, var address: String,
                      var is_default: Boolean)

    class AddressAdapter(list: ArrayList<AddressBean>?, context: Context, private val listener: View.OnClickListener,
                         private val selectAddress: Boolean) : BaseRecyclerAdapter<AddressBean>(list, context) {
        /**
         * A click listener is set on the whole row only in selection mode. Without it, onClick
         * never reaches its else branch.
         */
        override fun createView(parent: ViewGroup?, inflater: LayoutInflater, viewType: Int): View {
            val view = inflater.inflate(R.layout.item_address, parent, false)
            if (selectAddress) {
                view.setOnClickListener(listener)
            }
            return view
        }

        /**
         * The delete and default controls carry the address id as their tag, the edit control
         * carries the whole bean, and all three carry the bound position under R.id.view_tag. The
         * row's own tag is the bean, which selectAddress uses.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val bean = list!![position]
            val viewHolder = holder as ViewHolder
            viewHolder.nameView.text = bean.consignee
            viewHolder.phoneView.text = bean.phone
            viewHolder.addressView.text = bean.area_name + bean.address
            viewHolder.autoView.isSelected = bean.is_default
            viewHolder.autoHintView.text = if (bean.is_default) context.getString(R.string.address_auto) else context.getString(R.string.address_set_auto)
            viewHolder.delView.tag = bean.id
            viewHolder.autoView.tag = bean.id
            viewHolder.editView.tag = bean
            viewHolder.delView.setTag(R.id.view_tag, position)
            viewHolder.autoView.setTag(R.id.view_tag, position)
            viewHolder.editView.setTag(R.id.view_tag, position)
            viewHolder.itemView.tag = bean
        }

        override fun bindViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(view, listener)
        }

        /**
         * Listeners are attached once per holder because the listener never changes. The
         * row-specific data comes from the tags that onBindViewHolder refreshes on every bind.
         */
        class ViewHolder(view: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(view) {
            val nameView = view.findViewById<TextView>(R.id.address_name)
            val phoneView = view.findViewById<TextView>(R.id.address_phone)
            val addressView = view.findViewById<TextView>(R.id.address_address)
            val autoHintView = view.findViewById<TextView>(R.id.address_auto_hint)
            val autoView = view.findViewById<View>(R.id.address_auto)
            val delView = view.findViewById<View>(R.id.address_del)
            val editView = view.findViewById<View>(R.id.address_edit)

            init {
                autoView.setOnClickListener(listener)
                delView.setOnClickListener(listener)
                editView.setOnClickListener(listener)
            }
        }
    }
}
