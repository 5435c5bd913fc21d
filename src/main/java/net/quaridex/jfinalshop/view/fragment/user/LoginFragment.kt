/*
 * Runs the login form, where the user enters a phone number and then either a password or an SMS
 * verification code, depending on a toggle, and submits it through UserApi. The selected state of
 * typeView is the only record of the mode: changeType flips it and swaps which input block is
 * visible, and login() checks the field that matches it. The get-code button drives
 * GetCodeHelper's countdown, and the lifecycle callbacks cancel or rebind it as the fragment is
 * hidden, shown, paused or resumed. A successful response carries the token in its first tag, and
 * the token is stored with the user string before the fragment closes.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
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

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.common.GetCodeHelper
import net.quaridex.jfinalshop.viewmodel.UserApi

/**
 * Login screen that takes a phone number plus either a password or an SMS code. On success it
 * stores the token and user, broadcasts App.ACTION_LOGIN and finishes with the tag "login".
 */
class LoginFragment : BaseFragment(), View.OnClickListener {

    /**
     * Input and toggle views are bound in createView, and because they are lateinit, reading them
     * before that throws.
     */
    private lateinit var phoneView: EditText
    private lateinit var codeView: EditText
    private lateinit var passwordView: EditText
    private lateinit var getCodeView: TextView
    private lateinit var typeView: TextView
    /**
     * These are the containers for the password and code inputs, and changeType always leaves one
     * of them visible and the other gone.
     */
    private lateinit var passwordContentView: View
    private lateinit var codeContentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun createView(inflater: LayoutInflater): View {
        val rootView = View.inflate(context, R.layout.fragment_login, null)
        phoneView = rootView.findViewById(R.id.login_phone)
        codeView = rootView.findViewById(R.id.login_code)
        passwordView = rootView.findViewById(R.id.login_password)
        getCodeView = rootView.findViewById(R.id.login_get_code)
        typeView = rootView.findViewById(R.id.login_type)
        passwordContentView = rootView.findViewById(R.id.login_password_content)
        codeContentView = rootView.findViewById(R.id.login_code_content)

        // GetCodeHelper gets two colours, the main text colour and gray, before any view is bound
        // to it.
        GetCodeHelper.init(ContextCompat.getColor(context, R.color.cjx_text_main_color), Color.GRAY)

        getCodeView.setOnClickListener(this)
        typeView.setOnClickListener(this)

        rootView.findViewById<View>(R.id.login_button).setOnClickListener(this)
        rootView.findViewById<View>(R.id.login_register).setOnClickListener(this)

        return rootView
    }

    /**
     * While hidden, the countdown is cancelled, and when shown again, the helper is reattached to
     * the code button.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden)
            GetCodeHelper.cancelTimer()
        else
            GetCodeHelper.bindView(getCodeView, context)
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        // The hidden case is handled by onHiddenChanged, so the timer is only rebound here when
        // the fragment is actually visible.
        if (!isHidden)
            GetCodeHelper.bindView(getCodeView, context)
        super.onResume()
    }

    override fun onPause() {
        // A hidden fragment's timer was already cancelled in onHiddenChanged, so only the visible
        // case is handled here.
        if (!isHidden)
            GetCodeHelper.cancelTimer()
        super.onPause()
    }

    override fun onDestroyView() {
        // The timer is cancelled regardless of visibility so that no countdown keeps pointing at
        // getCodeView once the view hierarchy is gone, and the soft keyboard is also closed.
        GetCodeHelper.cancelTimer()
        baseActivity?.hideInput()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setToolbar(getString(R.string.login))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.login_get_code -> getCode()
            R.id.login_button -> login()
            R.id.login_type -> changeType()
            // Registration is opened for a result, and onResultReceive uses what it returns to log
            // in straight away.
            R.id.login_register -> startFragmentForResult(R.id.fragment_content, RegisterFragment(), "register")
        }
    }

    /**
     * The result bundle must hold both phone and password; if either is missing, this returns
     * without logging in. The automatic login passes a null code.
     */
    override fun onResultReceive(bundle: Bundle?) {
        if (bundle != null) {
            val phone: String = bundle.getString("phone") ?: return
            val password: String = bundle.getString("password") ?: return
            login(phone, null, password)
        }
    }

    /**
     * Example: starting unselected with the code block visible, a tap hides the code block, shows
     * the password block, sets the label to login_type_code and marks the view selected. A second
     * tap reverses all of that.
     */
    private fun changeType() {
        if (typeView.isSelected) {
            typeView.setText(R.string.login_type_password)
            codeContentView.visibility = View.VISIBLE
            passwordContentView.visibility = View.GONE
        } else {
            typeView.setText(R.string.login_type_code)
            codeContentView.visibility = View.GONE
            passwordContentView.visibility = View.VISIBLE
        }
        typeView.isSelected = !typeView.isSelected
    }

    private fun getCode() {
        val phone = phoneView.text.toString()
        // The number is checked locally first, so a malformed number starts neither a request nor
        // a countdown.
        if (!Tools.isPhone(phone)) {
            showToast("请输入正确手机号码")
            return
        }

        showLoadDialog()
        // The request carries the scene string memberLogin, and on success the returned message,
        // if not null, is shown as a toast.
        UserApi.getCode(this, object : HttpCallbackInterface<String> {
            override fun getType(): Type? {
                return object : TypeToken<String>() {

                }.type
            }

            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {
                //no op
            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                if (obj != null)
                    showToast(obj)
            }

        }, phone, "memberLogin")
        // The countdown starts as soon as the request is issued, without waiting for the response,
        // so it also runs when sending fails.
        GetCodeHelper.startTimerCode(getCodeView, context)
    }

    private fun login() {
        val phone = phoneView.text.toString()
        if (!Tools.isPhone(phone)) {
            showToast("请输入正确手机号码")
            return
        }

        val password = passwordView.text.toString()
        val code = codeView.text.toString()

        // A selected view means the password block is showing (see changeType), so only the field
        // for the active mode must be non-empty. Both values are still passed on to the request.
        if (typeView.isSelected) {
            if (TextUtils.isEmpty(password)) {
                showToast("请输入密码")
                return
            }
        } else {
            if (TextUtils.isEmpty(code)) {
                showToast("请输入验证码")
                return
            }
        }


        login(phone, code, password)
    }

    /**
     * Both the form submit and the post-registration login use this method, and in the latter case
     * code is null.
     */
    private fun login(phone: String, code: String?, password: String) {
        showLoadDialog()
        UserApi.login(this, object : HttpCallbackInterface<String> {
            override fun getType(): Type? {
                return object : TypeToken<String>() {

                }.type
            }

            override fun showError(error: String, icon: Int) {
                dismissLoadDialog()
                showToast(error)
            }

            override fun tokenError(error: String) {
                //no op
            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                dismissLoadDialog()
                // The token arrives in the first extra tag rather than in obj, so an empty tag
                // array or a non-String value would throw here.
                App.token = tag[0] as String
                // The token and user string are saved in private preferences named after the app,
                // so they persist beyond this process, and then mirrored into App for the running
                // session.
                activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                        .edit()
                        .putString("token", App.token)
                        .putString("user", obj)
                        .apply()
                App.instance.setUser(obj)

                // Receivers such as PersonalFragment recheck their logged-in state on this
                // broadcast, and it is sent before this fragment closes.
                activity.sendBroadcast(Intent(App.ACTION_LOGIN))

                finish("login")
            }

        }, phone, code, password)
    }
}
