/*
 * Wraps an OkHttp response body so that reading it reports download progress to a listener. Length
 * and type pass straight through. source() wraps the inner source once in a counting
 * ForwardingSource and caches the buffered result, so every read goes through the same byte total.
 */
package com.model.cjx.http

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class ProgressResponseBody(private val responseBody: ResponseBody, private val progressListener: ProgressResponseListener) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Built lazily and cached, so repeated calls share one counter instead of restarting from
        // zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            internal var totalBytesRead: Long = 0

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // Called on every read, including the final -1 read, which passes done as true.
                progressListener.onResponseProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1L)
                return bytesRead
            }
        }
    }

    interface ProgressResponseListener {
        fun onResponseProgress(bytesRead: Long, contentLength: Long, done: Boolean)
    }

}
