/*
 * Application class that sets up the shop app at startup. It records itself as the shared
 * instance, points HttpUtils at the API base and form content type, then restores the session from
 * shared preferences. Login state lives in companion fields (token, user, storeId, cartKey) that
 * readData fills and setUser changes, and isLogin needs both token and user. Other overrides give
 * the base library its theme colours, toolbar resources and login screen.
 */
package net.quaridex.jfinalshop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.model.cjx.MyApplication
import com.model.cjx.base.activity.BaseActivity
import com.model.cjx.common.JsonParser
import com.model.cjx.http.HttpUtils
import net.quaridex.jfinalshop.view.fragment.user.LoginFragment
import okhttp3.MediaType

class App : MyApplication() {

    public override fun onCreate() {
        super.onCreate()
        instance = this
        setDebug(false)

        val httpUtil = HttpUtils.getInstance()
        // When the shop.api system property is set, it replaces the built-in API base.
        httpUtil.setServerApiUri(System.getProperty("shop.api", "https://api.shop.example/api/"))
        httpUtil.setFormContentType(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"))

        readData()
    }
    override fun setUser(s: Any?) {
        // Null logs out by dropping token and user from preferences and memory, and tells the
        // screens that listen for ACTION_LOGOUT. storeId and cartKey are kept.
        if (s == null) {
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().remove("token").remove("user")
                .apply()
            App.user = null
            token = null
            sendBroadcast(Intent(ACTION_LOGOUT))
        } else {
            // A non-null value must be a JSON string. It is parsed into InfoBean and kept only in
            // memory, not written back to preferences.
            App.user = JsonParser.fromJson(s as String, object : TypeToken<InfoBean>() {
            }.type)
        }
    }

    override fun startLogin(activity: Activity) {
        (activity as BaseActivity).startFragment(R.id.fragment_content,
            LoginFragment(),
            activity.supportFragmentManager.findFragmentById(R.id.fragment_content),
            "login")
    }

    override fun isLogin(): Boolean {
        return token != null && user != null
    }

    override fun getColorPrimary(): Int {
        return ContextCompat.getColor(this, R.color.colorPrimary)
    }

    override fun getColorPrimaryDark(): Int {
        return ContextCompat.getColor(this, R.color.colorPrimaryDark)
    }

    override fun getToolbarBg(): Int {
        return R.drawable.toolbar_bg
    }

    override fun getBackRes(): Int {
        return R.drawable.ic_back
    }

    override fun getToolbarLayout(): Int {
        return R.layout.toolbar_view_dark
    }

    private fun readData() {
        val sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        token = sharedPreferences.getString("token", null)
        storeId = sharedPreferences.getString("storeId", null)
        val info = sharedPreferences.getString("user", null)
        // An empty or missing user string is skipped so setUser never gets null, which would log
        // out and broadcast ACTION_LOGOUT at startup.
        if (!TextUtils.isEmpty(info)) {
            setUser(info)
        }
        cartKey = sharedPreferences.getString("cart_key", null)
    }

    class InfoBean(val avatar: String, val username: String)

    companion object {
        const val ACTION_LOGIN = "test_action_login"
        const val ACTION_LOGOUT = "test_action_logout"
        const val ACTION_CART_ADD = "test_action_cart_add"
        const val ACTION_CART_UPDATE = "test_action_cart_update"
        const val ACTION_ORDER_OPERATE = "test_action_order_operate"

        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var instance: App
        var token: String? = null
        var storeId: String? = null //店铺ID
        var user: InfoBean? = null
        var cartKey: String? = null //购物车码
    }
}
