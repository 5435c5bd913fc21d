/*
 * Turns upload byte counts into Handler messages: each change in whole percent sends that percent
 * as the message code, and reaching 100 with done set also sends UPLOAD_SUCCESS.
 */
package com.model.cjx.http

import android.os.Handler

class ProgressRequestHandler(private val handler: Handler) : ProgressRequestBody.ProgressRequestListener {

    private var progress: Int = 0

    override fun onRequestProgress(count: Long, total: Long, done: Boolean) {
        if (total != -1L) {
            // Integer percent; for example, 512 of 2048 bytes gives 25.
            val progress = (count * 100 / total).toInt()
            if (this.progress != progress) {
                this.progress = progress
                handler.sendEmptyMessage(progress)
            }
            if (this.progress == 100 && done) {
                handler.sendEmptyMessage(UPLOAD_SUCCESS)
            }
        }
    }

    companion object {

        var UPLOAD_SUCCESS = 200
            private set
    }
}
