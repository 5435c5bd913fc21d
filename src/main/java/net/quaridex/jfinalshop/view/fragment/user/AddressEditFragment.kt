/*
 * Lets the user enter a consignee, phone, region and detailed address, then sends it to the server
 * as either a new address or an update. A non-null arguments bundle selects edit mode: it prefills
 * the fields and supplies the id and is_default for the update call. Otherwise a save call is
 * made. The region comes back from CitySelectFragment through onResultReceive, which stores its
 * display name as the text and its id as the tag of cityView. On success the arguments bundle is
 * rewritten with the submitted values and handed to setResult before the fragment finishes.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.model.cjx.base.fragment.BaseFragment
import com.model.cjx.http.HttpCallbackInterface
import java.lang.reflect.Type
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.viewmodel.UserApi

/**
 * 添加和编辑地址界面
 */
class AddressEditFragment : BaseFragment(), View.OnClickListener {
    private lateinit var nameView: TextView
    private lateinit var phoneView: TextView
    /**
     * Shows the region name, while its tag holds the region id that submit checks and sends.
     */
    private lateinit var cityView: TextView
    private lateinit var addressView: EditText

    override fun createView(inflater: LayoutInflater): View {
        val view = View.inflate(context, R.layout.fragment_address_edit, null)
        nameView = view.findViewById(R.id.address_consignee)
        phoneView = view.findViewById(R.id.address_phone)
        cityView = view.findViewById(R.id.address_city)
        addressView = view.findViewById(R.id.address_address)
        // These keys match the ones written back in setContentData, so a returned bundle prefills
        // the same way if the form is reopened with it.
        if (arguments != null) {
            nameView.text = arguments.getString("name")
            phoneView.text = arguments.getString("phone")
            cityView.text = arguments.getString("area_name")
            cityView.tag = arguments.getString("area_id")
            addressView.setText(arguments.getString("address"))
        }
        view.findViewById<View>(R.id.address_city_select).setOnClickListener(this)
        val buttonView = view.findViewById<TextView>(R.id.address_button)
        buttonView.setOnClickListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.address_add))
    }

    override fun onResultReceive(bundle: Bundle?) {
        // A result without "name" leaves the current region and its id untouched.
        if (bundle != null) {
            val name = bundle.getString("name")
            if (name != null) {
                cityView.text = name
                cityView.tag = bundle.getString("value")
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.address_button -> submit()
            R.id.address_city_select -> {
                // The chosen region arrives later in onResultReceive.
                startFragmentForResult(R.id.fragment_content, CitySelectFragment(), "citySelect")
            }
        }
    }

    /** 数据提交
     */
    private fun submit() {
        val name = nameView.text.toString()
        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.address_hint_consignee))
            return
        }
        val phone = phoneView.text.toString()
        if (TextUtils.isEmpty(phone)) {
            showToast(getString(R.string.address_hint_phone))
            return
        }
        // The tag stays null until a region is picked or area_id was prefilled. The cast below
        // expects a String to have been stored.
        if (cityView.tag == null) {
            showToast("请选择地区")
            return
        }
        val cityId = cityView.tag as String
        val address = addressView.text.toString()
        if (TextUtils.isEmpty(address)) {
            showToast("请填写详细地址")
            return
        }
        showLoadDialog()
        // Each of the three result callbacks dismisses the loading dialog shown just above.
        val httpCallback = object : HttpCallbackInterface<String> {
            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun setContentData(obj: String?, vararg tag: Any?) {
                dismissLoadDialog()
                // With a null body the dialog closes but the form stays open.
                if (obj != null) {
                    showToast(obj)
                    // The caller's own bundle is updated under the same keys it was opened with.
                    // In add mode arguments is null, so setResult receives null.
                    if (arguments != null) {
                        arguments.putString("name", name)
                        arguments.putString("phone", phone)
                        arguments.putString("area_name", cityView.text.toString())
                        arguments.putString("area_id", cityId)
                        arguments.putString("address", address)
                    }
                    setResult(arguments)
                    finish()
                }
            }

            override fun getType(): Type? {
                // Tells the HTTP layer to parse the response body as a plain String.
                return object : TypeToken<String>() {}.type
            }

        }
        //数据提交
        if (arguments != null) {
            // The id and is_default values come straight from the opening bundle and are not
            // editable here.
            UserApi.updateAddress(this, httpCallback, arguments.getString("id"), name, phone, cityId, address, arguments.getString("is_default"))
        } else {
            UserApi.saveAddress(this, httpCallback, name, phone, cityId, address)
        }
    }

    companion object {
        /**
         * Passing null opens the form in add mode.
         */
        fun getAddressEditFragment(bundle: Bundle?): AddressEditFragment {
            val fragment = AddressEditFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
