package net.quaridex.jfinalshop.user

import android.view.View
import android.widget.TextView
import com.model.cjx.http.HttpUtils
import com.model.cjx.util.Tools
import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.Screen
import net.quaridex.jfinalshop.common.GetCodeHelper
import net.quaridex.jfinalshop.view.fragment.MainFragment
import net.quaridex.jfinalshop.view.fragment.user.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AccountTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loginByCodeFromMine() {
        tap("我的", 300)
        tap("登录/注册", 300)
        type(R.id.login_phone, phone)
        click(R.id.login_get_code)
        assertEquals("验证码已发送", toast())
        assertFalse(top().view!!.findViewById<TextView>(R.id.login_get_code).isClickable)
        type(R.id.login_code, server.smsCode(phone))
        click(R.id.login_button)

        assertTrue(top() is MainFragment)
        assertEquals(phone, texts()[0])
        assertEquals(phone, server.tokens[App.token])
        // The next start reads the stored login back.
        val token = App.token
        App.token = null
        App.user = null
        App.instance.onCreate()
        HttpUtils.getInstance().setServerApiUri(server.apiUrl())
        assertEquals(token, App.token)
        assertEquals(phone, App.user!!.username)
    }

    @Test
    fun loginChecksInputAndSwitchesType() {
        assertTrue(listOf("13800138000", "19912345678").all { Tools.isPhone(it) })
        assertFalse(listOf("12800138000", "1380013800", "138001380001", "1380013800a", "").any { Tools.isPhone(it) })

        tap("登录", 300) // the home header's entry
        type(R.id.login_phone, "1380013800")
        click(R.id.login_get_code, 100)
        assertEquals("请输入正确手机号码", toast())
        type(R.id.login_phone, phone)
        click(R.id.login_button, 100)
        assertEquals("请输入验证码", toast())
        type(R.id.login_code, "000000")
        click(R.id.login_button)
        assertEquals("验证码错误", toast())

        tap("密码登录", 100)
        assertEquals(listOf("登录", phone, "验证码登录", "登录", "没有账号？立即注册"), texts()) // code field gone
        assertTrue(top().view!!.findViewById<View>(R.id.login_password).isShown)
        tap("验证码登录", 100)
        assertEquals(listOf("登录", phone, "000000", "获取验证码", "密码登录", "登录", "没有账号？立即注册"), texts())
        assertFalse(top().view!!.findViewById<View>(R.id.login_password).isShown)
        tap("密码登录", 100)
        click(R.id.login_button, 100)
        assertEquals("请输入密码", toast())
        type(R.id.login_password, "wrong")
        click(R.id.login_button)
        assertEquals("用户名或密码错误", toast())
        type(R.id.login_password, "123456")
        click(R.id.login_button)
        assertTrue(top() is MainFragment)
        assertEquals(phone, server.tokens[App.token])
    }

    @Test
    fun codeCountdownGoesOnAfterReturning() {
        tap("登录", 300)
        val button = top().view!!.findViewById<TextView>(R.id.login_get_code)
        prefs().edit().putLong("getCodeTime", System.currentTimeMillis() - 9000).apply()
        GetCodeHelper.bindView(button, activity)
        Screen.idle(300)
        assertFalse(button.isClickable)
        assertEquals("1 秒后\n重新获取", button.text.toString())
        Screen.idle(1200)
        assertTrue(button.isClickable)
        assertEquals("获取验证码", button.text.toString())
    }

    @Test
    fun registerThenLogIn() {
        val newPhone = "13700137000"
        tap("我的", 300)
        tap("登录/注册", 300)
        tap("没有账号？立即注册", 300)
        type(R.id.login_phone, newPhone)
        click(R.id.login_get_code)
        type(R.id.login_code, server.smsCode(newPhone))
        type(R.id.login_password, "secret")
        click(R.id.login_button, 3000)

        assertEquals("secret", server.members[newPhone]!!.password)
        assertEquals(newPhone, server.tokens[App.token])
        assertTrue(top() is MainFragment)
        assertEquals(newPhone, texts()[0])
    }
}
