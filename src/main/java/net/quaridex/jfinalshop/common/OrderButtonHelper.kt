/*
 * Handles taps on order action buttons, reading the order serial from the view's plain tag and the
 * action code from its R.id.view_tag tag. Paying only shows a toast, while cancel, refund and
 * confirm each open a confirmation dialog first. Confirming the dialog calls submit, which shows a
 * loading dialog, sends the operation through OrderApi.orderOperate and broadcasts
 * App.ACTION_ORDER_OPERATE when the call succeeds.
 */
package net.quaridex.jfinalshop.common

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.model.cjx.base.activity.BaseActivity
import com.model.cjx.http.HttpCallbackInterface
import java.lang.reflect.Type
import net.quaridex.jfinalshop.App
import net.quaridex.jfinalshop.R
import net.quaridex.jfinalshop.viewmodel.OrderApi

class OrderButtonHelper(private val activity: BaseActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // A view without a String tag is ignored, so no dialog or request starts.
        val sn = v.tag as? String ?: return
        // R.id.view_tag holds the button action: 0 pay, 1 cancel, 2 refund, 3 confirm
        when (v.getTag(R.id.view_tag) as Int) {
            // Codes other than 0 to 3 fall through with no action.
            0 -> pay(sn)
            1 -> cancel(sn)
            2 -> refund(sn)
            3 -> confirm(sn)
        }
    }

    private fun pay(sn: String) {
        activity.showToast("暂不支持付款")
    }

    /**
     * The button code is not passed on: cancel (button 1) sends operation 0, refund (2) sends 1
     * and confirm (3) sends 2 to orderOperate.
     */
    private fun cancel(sn: String) {
        showTipDialog("是否取消当前订单?", 0, sn)
    }

    private fun refund(sn: String) {
        showTipDialog("是否取消订单并申请退款?", 1, sn)
    }

    private fun confirm(sn: String) {
        showTipDialog("是否确认当前订单已收到货?", 2, sn)
    }

    /**
     * The negative button has no listener, so it only closes the dialog; type is carried unchanged
     * into submit.
     */
    private fun showTipDialog(message: String, type: Int, sn: String) {
        AlertDialog.Builder(activity)
                .setNegativeButton("取消", null)
                .setTitle("提示")
                .setPositiveButton("确定") { _, _ -> submit(type, sn) }
                .setMessage(message)
                .show()
    }

    private fun submit(type: Int, sn: String) {
        activity.showLoadDialog()
        // Every callback branch dismisses the loading dialog first, so it closes on error, token
        // error and success alike.
        OrderApi.orderOperate(activity, object : HttpCallbackInterface<String> {
            override fun showError(error: String, icon: Int) {
                activity.dismissLoadDialog()
                activity.showToast(error)
            }

            override fun tokenError(error: String) {
                activity.dismissLoadDialog()
                activity.showToast(error)
            }

            override fun setContentData(obj: String?, vararg tag: Any) {
                activity.dismissLoadDialog()
                // Success notifies any receiver registered for this action, and the server's
                // message is shown only when it is not null.
                val intent = Intent(App.ACTION_ORDER_OPERATE)
                activity.sendBroadcast(intent)
                obj?.let { activity.showToast(it) }
            }

            override fun getType(): Type? = null
        }, type, sn)
    }
}
