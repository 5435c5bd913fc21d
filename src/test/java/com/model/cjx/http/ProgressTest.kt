/*
 * Checks both progress wrappers against a 20000-byte body of zeros. The response side reports each
 * read and then a final done. The request side goes through ProgressRequestHandler to a
 * main-looper handler, which receives whole percents and then an upload-success message.
 */
package com.model.cjx.http

import android.os.Handler
import android.os.Looper
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressTest {

    @Test
    fun responseBodyReportsBytesReadThenDone() {
        val seen = mutableListOf<String>()
        val body = ProgressResponseBody(ResponseBody.create(null, ByteArray(20000)), object : ProgressResponseBody.ProgressResponseListener {
            override fun onResponseProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                seen += "$bytesRead/$contentLength/$done"
            }
        })
        assertEquals(20000, body.bytes().size)
        // Reads arrive in okio segments of 8192 bytes: 8192, 16384, then the last 3616 to reach
        // 20000. A further read at end of stream carries done.
        assertEquals(listOf("8192/20000/false", "16384/20000/false", "20000/20000/false", "20000/20000/true"), seen)
    }

    @Test
    fun requestBodyReportsWholePercentsThenUploadSuccess() {
        val messages = mutableListOf<Int>()
        val handler = Handler(Looper.getMainLooper()) { messages += it.what; true }
        val sent = Buffer()
        ProgressRequestBody(RequestBody.create(null, ByteArray(20000)), ProgressRequestHandler(handler)).writeTo(sent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20000L, sent.size())
        // The buffered sink passes on 16384 bytes of full segments and then 3616 on flush. 16384
        // of 20000 is 81.92%, which gives 81, then 100.
        assertEquals(listOf(81, 100, ProgressRequestHandler.UPLOAD_SUCCESS), messages)
    }
}
