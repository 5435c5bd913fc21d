package net.quaridex.jfinalshop

import com.model.cjx.http.HttpUtils
import net.quaridex.jfinalshop.common.ShopCartHelper
import net.quaridex.jfinalshop.view.MyFragmentActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import shop.ShopServer

/** Starts a fresh API server stand-in, points the app at it, and starts the app to its main screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ShopServer
    lateinit var activity: MyFragmentActivity

    @Before
    fun startApp() {
        server = ShopServer(0).start()
        HttpUtils.getInstance().setServerApiUri(server.apiUrl())
        // App's statics live as long as the test JVM, not as one run of the app.
        App.user = null
        ShopCartHelper.list = null
        ShopCartHelper.initData()
        restart()
    }

    @After
    fun stopServer() {
        controller?.destroy()
        server.stop()
    }

    var controller: ActivityController<MyFragmentActivity>? = null

    /** Ends the running activity, if any, and starts the app's main screen anew. */
    fun restart() {
        controller?.destroy()
        controller = Robolectric.buildActivity(MyFragmentActivity::class.java).setup()
        activity = controller!!.get()
        Screen.idle()
    }

    fun texts() = Screen.texts(activity.window.decorView)

    /** Leaves the seed member logged in, as LoginFragment does: a token the server issued, and the user, stored. */
    fun login() {
        server.tokens["t1"] = "13800138000"
        val user = "{\"avatar\":\"a.png\",\"username\":\"13800138000\"}"
        activity.getSharedPreferences(activity.getString(R.string.app_name), 0).edit().putString("token", "t1").putString("user", user).apply()
        App.token = "t1"
        App.instance.setUser(user)
    }

    @Suppress("UNCHECKED_CAST")
    fun <V : android.view.View> shown(id: Int): V = Screen.byId(activity.window.decorView, id) as V? ?: throw AssertionError("no view $id shown")

    /** The page on top of the activity's content. */
    fun top() = activity.supportFragmentManager.findFragmentById(R.id.fragment_content)!!

    /** Taps the shown view with this text, then lets the replies come in. */
    fun tap(text: String, ms: Long = 1500) {
        val view = Screen.find(activity.window.decorView, text) ?: throw AssertionError("no \"$text\" in ${texts()}")
        var clickable: android.view.View = view
        while (!clickable.isClickable && clickable.parent is android.view.View) clickable = clickable.parent as android.view.View
        clickable.performClick()
        Screen.idle(ms)
    }
}
