/*
 * Turns an OkHttp reply into calls on an HttpCallbackInterface. The body is read as JSON, and its
 * integer "code" field picks the branch. Results and errors are posted to the UI thread of the
 * owning Activity, which comes from the constructor or else from the Fragment, and is looked up
 * again on every callback. When that Activity is absent or finishing, nothing is parsed or shown.
 * On code 1 a ParserJson turns the JSON into content; on 422 the stored user and cookies are
 * cleared and login is started; any other code, or a body that is not JSON, becomes an error
 * message. The companion builds callbacks with the stock parsers.
 */
package net.quaridex.jfinalshop.viewmodel

import android.app.Activity
import android.support.v4.app.Fragment
import android.text.TextUtils

import com.model.cjx.MyApplication
import com.model.cjx.common.JsonParser
import com.model.cjx.http.HttpCallbackInterface
import com.model.cjx.http.HttpUtils
import com.model.cjx.util.MyLog

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Both httpResponse and parserJson may be null: without a parser a success delivers nothing, and
 * without httpResponse no error text is shown.
 */
class HttpCallback<E>(private val httpResponse: HttpCallbackInterface<in E>? = null,
                      private val parserJson: HttpCallback.ParserJson? = null,
                      private val activity: Activity? = null,
                      private val fragment: Fragment? = null) : Callback {

    /**
     * Runs from onResponse before any hop to the UI thread, so an implementation posts its own UI
     * work, as every parser here does with runOnUiThread.
     */
    interface ParserJson {
        @Throws(JSONException::class)
        fun parser(activity: Activity, json: JSONObject)
    }


    object Code {
        const val SUCCESS = 1 // 成功
        const val FAIL = 0 // 失败
        const val TOKEN_INVALID = 422 // token无效
    }


    /**
     * Any IOException, such as no connection or a timeout, maps to the same fixed network-error
     * text; the exception itself is not passed on.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        val activity = activity ?: fragment?.activity
        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread { showError(activity, "网络异常~") }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        val activity = activity ?: fragment?.activity
        if (activity != null && !activity.isFinishing) {
            // string() reads the whole body and closes it, so the body can be read only once and
            // must not be touched after this line.
            val data = response?.body()?.string()
            MyLog.e("TAG", "data = $data")

            var jsonObject: JSONObject? = null
            // An empty body, or one that is not JSON, leaves jsonObject null and falls through to
            // the data-error message.
            if (!TextUtils.isEmpty(data)) {
                try {
                    jsonObject = JSONObject(data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            if (jsonObject != null && jsonObject.has("code")) {
                // getInt also accepts a numeric string, so a "code" of "422" still reaches
                // TOKEN_INVALID.
                when (jsonObject.getInt("code")) {
                    Code.SUCCESS -> {
                        // A success with no parser has no result to deliver, so the reply is
                        // dropped without any UI call.
                        if (parserJson == null) {
                            return
                        }
                        parserJson.parser(activity, jsonObject)
                    }
                    Code.TOKEN_INVALID -> {
                        // Session state is cleared on the network thread before the UI hop, so the
                        // user is logged out even if the Activity finishes before the posted block
                        // runs.
                        MyApplication.getInstance().setUser(null)
                        HttpUtils.getInstance().clearCookie()// 清除cookie
                        var msg = "登录信息过期"
                        if (jsonObject.has("message")) {
                            msg = jsonObject.getString("message")
                        }
                        // tokenError runs before startLogin, and both run on the UI thread, so the
                        // caller can react before the login screen opens.
                        activity.runOnUiThread {
                            if (httpResponse != null) {
                                httpResponse.tokenError(msg)
                            }
                            MyApplication.getInstance().startLogin(activity)
                        }
                    }
                    else ->
                        if (jsonObject.has("message")) {
                            showError(activity, jsonObject.getString("message"))
                        } else {
                            showError(activity, "不明确的错误~")
                        }
                }
            } else {
                showError(activity, "数据异常~")
            }
        } else {
            response?.close()
        }
    }

    /**
     * Does nothing when httpResponse is null; otherwise the message is posted to the UI thread,
     * because showError touches views.
     */
    private fun showError(activity: Activity, error: String) {
        activity.runOnUiThread {
            if (httpResponse != null) {
                httpResponse.showError(error)
            }
        }
    }

    /**
     * Parses json[key] into the type the interface reports and passes it along with an image URL
     * prefix. The prefix stays null when the reply has no imageUrl field, and falls back to a
     * fixed host when the field is empty.
     */
    class ParserWithImage<T>(private val key: String,
                             private val httpResponse: HttpCallbackInterface<in T>) : HttpCallback.ParserJson {

        @Throws(JSONException::class)
        override fun parser(activity: Activity, json: JSONObject) {
            // Parsing runs on the calling network thread; only the delivery of the result is
            // posted to the UI thread.
            val result = JsonParser.fromJson<T>(key, json, httpResponse.type)
            var prefix: String? = null
            if (json.has("imageUrl")) {
                prefix = json.getString("imageUrl")
                if (TextUtils.isEmpty(prefix)) {
                    prefix = "http://b2c.store.example"
                }
            }
            activity.runOnUiThread { httpResponse.setContentData(result, prefix) }
        }
    }

    /**
     * Same as ParserWithImage without the prefix, for data that carries no image paths.
     */
    class ParserWithoutImage<T>(private val key: String,
                                private val httpResponse: HttpCallbackInterface<in T>) : HttpCallback.ParserJson {

        override fun parser(activity: Activity, json: JSONObject) {
            val result = JsonParser.fromJson<T>(key, json, httpResponse.type)
            activity.runOnUiThread { httpResponse.setContentData(result) }
        }
    }

    companion object {
        /*
     * code
	 * 1 正确返回
	 * 0 错误返回
	 * 422 token 验证失败(JSON 令牌（Token）是为了在网络应用环境间传递声明而执行的一种基于JSON的开放标准)
 	*/
//按 key 解析返回数据的回调
        fun <T> getHttpCallback(httpResponse: HttpCallbackInterface<in T>?, key: String,
                                activity: Activity? = null, fragment: Fragment? = null,
                                parserImage: Boolean = true): HttpCallback<T> {
            // With a null httpResponse both branches build a callback with no parser and no
            // receiver, so results and errors are dropped, and only a token error still clears the
            // session and opens login.
            return if (parserImage) {
                if (httpResponse == null) {
                    HttpCallback(activity = activity, fragment = fragment)
                } else HttpCallback(httpResponse, HttpCallback.ParserWithImage(key, httpResponse),
                        activity, fragment)
            } else {
                if (httpResponse == null) {
                    HttpCallback(activity = activity, fragment = fragment)
                } else HttpCallback(httpResponse,
                        HttpCallback.ParserWithoutImage(key, httpResponse), activity, fragment)
            }
        }

        /*
      * 操作类接口的回调，返回结果中的 message
      */
        fun getOperateCallback(httpResponse: HttpCallbackInterface<in String>?,
                               activity: Activity? = null, fragment: Fragment? = null):
                HttpCallback<String> {
            // The success result is the reply's message string rather than a value parsed by key;
            // if the reply has no message field, getString throws JSONException out of parser.
            return HttpCallback(httpResponse, object : ParserJson {

                override fun parser(activity: Activity, json: JSONObject) {
                    if (httpResponse != null) {
                        activity.runOnUiThread { httpResponse.setContentData(json.getString("message")) }
                    }
                }
            }, activity, fragment)
        }
    }
}
