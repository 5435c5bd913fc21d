/*
 * Wraps another request body. While OkHttp writes it, a counting sink reports the running byte
 * total to a listener after each chunk. The length and type are taken from the wrapped body.
 */
package com.model.cjx.http

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Wraps a request body and reports the bytes written of it as it is sent, with done at the end.
 */
class ProgressRequestBody(private val requestBody: RequestBody, private val progressListener: ProgressRequestListener) : RequestBody() {

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // When the length is unknown, total is -1, and done then never becomes true.
        val total = contentLength()
        val countingSink = Okio.buffer(object : ForwardingSink(sink) {
            private var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                // Counts a chunk only after the underlying sink has accepted it.
                super.write(source, byteCount)
                bytesWritten += byteCount
                progressListener.onRequestProgress(bytesWritten, total, bytesWritten == total)
            }
        })
        requestBody.writeTo(countingSink)
        // The buffer over the counting sink holds the final partial segment. Without this flush,
        // the last report, the one with done set, would not be made.
        countingSink.flush()
    }

    interface ProgressRequestListener {
        fun onRequestProgress(count: Long, total: Long, done: Boolean)
    }
}
