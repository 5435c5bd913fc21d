/*
 * Turns the shared login layout into a registration form by hiding the type and register views,
 * showing the password area and relabelling the main button. Clicks go through onClick. The
 * get-code button checks the phone number and requests a code. The main button checks phone,
 * password and code, then calls UserApi.register. Both requests open a load dialog that showError
 * and setContentData close. A successful registration returns the typed phone and password as the
 * result bundle. GetCodeHelper is bound to the code button on each resume, and its timer is
 * cancelled on pause and when the view is destroyed.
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
import com.model.cjx.util.Tools

import java.lang.reflect.Type

import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.common.GetCodeHelper
import net.quaridex.jfinalshop.viewmodel.UserApi

/**
 * 注册
 */
class RegisterFragment : BaseFragment(), View.OnClickListener {

    /**
     * These are assigned in createView, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var phoneView: EditText
    private lateinit var codeView: EditText
    private lateinit var passwordView: EditText
    private lateinit var getCodeView: TextView

    override fun createView(inflater: LayoutInflater): View {
        val layout = View.inflate(context, R.layout.fragment_login, null)

        this.phoneView = layout.findViewById(R.id.login_phone)
        this.codeView = layout.findViewById(R.id.login_code)
        this.passwordView = layout.findViewById(R.id.login_password)
        getCodeView = layout.findViewById(R.id.login_get_code)

        layout.findViewById<View>(R.id.login_type).visibility = View.GONE//类型
        layout.findViewById<View>(R.id.login_register).visibility = View.GONE//注册
        // Registration needs a password, so the password area is shown whatever state the layout
        // defines for it.
        layout.findViewById<View>(R.id.login_password_content).visibility = View.VISIBLE

        getCodeView.setOnClickListener(this)
        val loginView = layout.findViewById<TextView>(R.id.login_button)
        // The button keeps its login_button id, which onClick routes to register rather than to a
        // login.
        loginView.setText(R.string.login_register)
        loginView.setOnClickListener(this)
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.login_register))
    }

    override fun onResume() {
        // Binding here and cancelling in onPause pairs each foreground period with one binding.
        GetCodeHelper.bindView(getCodeView, context)
        super.onResume()
    }

    override fun onPause() {
        GetCodeHelper.cancelTimer()
        super.onPause()
    }

    override fun onDestroyView() {
        GetCodeHelper.cancelTimer()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            R.id.login_get_code//获取短信验证码
            -> getCode()
            R.id.login_button//注册
            -> register()
        }
    }

    private fun getCode() {
        val phone = phoneView.text.toString()
        // The number is checked before the dialog opens, so an invalid number only shows a toast
        // and sends nothing.
        if (!Tools.isPhone(phone)) {
            showToast("请输入正确手机号码")
            return
        }
        showLoadDialog()
        UserApi.getCode(this, object : HttpCallbackInterface<String> {
            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {

            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                // The server's reply text is shown only when it is non-null.
                obj?.let { showToast(it) }
            }

            override fun getType(): Type? {
                return object : TypeToken<String>() {}.type
            }
        }, phone, "memberRegister")
        // The countdown starts as soon as the request is sent, without waiting for success or
        // failure.
        GetCodeHelper.startTimerCode(getCodeView, context)
    }

    private fun register() {
        val phone = phoneView.text.toString()
        // Checks run in the order phone, password, code, and the first failure stops the method.
        // With a valid phone and both other fields empty, only the password message appears.
        if (!Tools.isPhone(phone)) {
            showToast("请输入正确手机号码")
            return
        }
        val password = passwordView.text.toString()
        // isEmpty rejects only zero-length text, so a password of spaces passes.
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码")
            return
        }
        val code = codeView.text.toString()
        if (TextUtils.isEmpty(code)) {
            showToast("请输入验证码")
            return
        }
        showLoadDialog()
        UserApi.register(this, object : HttpCallbackInterface<String> {
            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {

            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                // The response body is ignored. The phone and password captured when the button
                // was tapped are what go back.
                val bundle = Bundle()
                bundle.putString("phone", phone)
                bundle.putString("password", password)
                setResult(bundle)
            }

            override fun getType(): Type? {
                return object : TypeToken<String>() {}.type
            }

        }, phone, code, password)
    }
}
