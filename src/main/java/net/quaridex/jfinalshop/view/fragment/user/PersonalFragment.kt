/*
 * Shows the personal menu and gates every entry except the login button behind a logged-in check.
 * Login state comes only from App.token in checkLoginState. That check runs once when the view is
 * built and again whenever an App.ACTION_LOGIN or App.ACTION_LOGOUT broadcast arrives. The
 * resulting isLogin flag decides, in each start method, whether to open the requested screen or
 * fall back to LoginFragment.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.model.cjx.base.fragment.BaseFragment

import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.view.fragment.order.OrderListFragment

/**
 * Each tappable row is a field registered with this single click listener and dispatched by view
 * id in onClick.
 */
class PersonalFragment : BaseFragment(), View.OnClickListener {

    private lateinit var headView: ImageView
    private lateinit var loginView: TextView
    private lateinit var payView: View
    private lateinit var orderView: View
    private lateinit var sendView: View
    private lateinit var receiveView: View
    private lateinit var allOrderView: View
    private lateinit var addressView: View
    private lateinit var couponView: View
    private lateinit var collectionView: View
    private lateinit var settingView: View

    /**
     * Holds whether App.token was set at the last checkLoginState call, and stays false until
     * createView runs that check.
     */
    private var isLogin = false

    override fun createView(inflater: LayoutInflater): View {
        val view = View.inflate(context, R.layout.fragment_personal, null)
        headView = view.findViewById(R.id.personal_head)
        loginView = view.findViewById(R.id.personal_login)
        payView = view.findViewById(R.id.personal_pay)
        orderView = view.findViewById(R.id.personal_order)
        sendView = view.findViewById(R.id.personal_send)
        receiveView = view.findViewById(R.id.personal_receive)
        allOrderView = view.findViewById(R.id.personal_all_order)
        addressView = view.findViewById(R.id.personal_address)
        couponView = view.findViewById(R.id.personal_coupon)
        collectionView = view.findViewById(R.id.personal_collection)
        settingView = view.findViewById(R.id.personal_setting)

        loginView.setOnClickListener(this)
        payView.setOnClickListener(this)
        orderView.setOnClickListener(this)
        sendView.setOnClickListener(this)
        receiveView.setOnClickListener(this)
        allOrderView.setOnClickListener(this)
        addressView.setOnClickListener(this)
        couponView.setOnClickListener(this)
        collectionView.setOnClickListener(this)
        settingView.setOnClickListener(this)

        checkLoginState()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val filter = IntentFilter()
        filter.addAction(App.ACTION_LOGIN)
        filter.addAction(App.ACTION_LOGOUT)
        // The receiver is registered after the view exists because its handler updates loginView
        // through checkLoginState.
        registerReceiver(filter)
    }

    /**
     * Any received action, login or logout, triggers a full recheck, and the intent's action is
     * not inspected.
     */
    override fun onBroadcastReceive(intent: Intent?) {
        super.onBroadcastReceive(intent)
        checkLoginState()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.personal_login -> startLogin()
            // The five order entries differ only in the index from 0 to 4 that is handed to
            // OrderListFragment.getFragment.
            R.id.personal_pay -> startOrder(0)
            R.id.personal_order -> startOrder(1)
            R.id.personal_send -> startOrder(2)
            R.id.personal_receive -> startOrder(3)
            R.id.personal_all_order -> startOrder(4)

            R.id.personal_address -> startAddress()
            R.id.personal_coupon -> startCoupon()
            R.id.personal_collection -> startCollection()
            R.id.personal_setting -> startSetting()
        }
    }

    private fun startLogin() {
        // LoginFragment is opened with startFragment rather than for a result, so this screen
        // learns of a login only through the ACTION_LOGIN broadcast that LoginFragment sends.
        startFragment(R.id.fragment_content, LoginFragment(), "login")
    }

    private fun startOrder(position: Int) {
        if (isLogin)
            startFragment(R.id.fragment_content, OrderListFragment.getFragment(position), "orderList")
        else
            startLogin()
    }

    private fun startAddress() {
        if (isLogin)
            startFragment(R.id.fragment_content, AddressListFragment(), "addressList")
        else
            startLogin()
    }

    private fun startCoupon() {
        if (isLogin)
            startFragment(R.id.fragment_content, CouponListFragment(), "coupon")
        else
            startLogin()
    }

    private fun startCollection() {
        if (isLogin)
            startFragment(R.id.fragment_content, CollectionFragment(), "collection")
        else
            startLogin()
    }

    private fun startSetting() {
        if (isLogin)
            startFragment(R.id.fragment_content, SettingFragment(), "setting")
        else
            startLogin()
    }

    /**
     * When logged in, the login text shows the username, loses its background and stops responding
     * to taps. When logged out, it shows the login text with login_bg. If the token is set but
     * App.user is null, the text is set to null.
     */
    private fun checkLoginState() {
        if (App.token != null) {
            isLogin = true
            loginView.isClickable = false
            loginView.background = null
            val user = App.user
            loginView.text = user?.username
        } else {
            isLogin = false
            loginView.isClickable = true
            loginView.setBackgroundResource(R.drawable.login_bg)
            loginView.text = getString(R.string.btn_login)
        }
    }
}
