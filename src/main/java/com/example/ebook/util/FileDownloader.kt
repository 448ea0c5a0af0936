/*
 * Copies one HTTP resource per downloadByPath call into the app's external files folder on a
 * background coroutine, and reports through the single DownloadInterface listener. The relative
 * path is both where the file lands and the key that every report carries: running totals while
 * copying, then getDownloadFile on success or getDownloadFail on any IOException.
 */
package com.example.ebook.util

import android.content.Context
import android.os.Environment
import com.example.ebook.interface_.DownloadInterface
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileDownloader(private val context: Context) {
    /**
     * A later setCallBack replaces the listener; with none set, downloads still run but report
     * nothing.
     */
    private var callBack: DownloadInterface? = null

    fun setCallBack(callBack: DownloadInterface) {
        this.callBack = callBack
    }

    // Downloads url into the app's external files folder under relativePath, reporting the bytes so far
    fun downloadByPath(url: String, relativePath: String) {
        // Returns at once, and every callback below runs on an IO thread rather than the main
        // thread.
        GlobalScope.launch(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // Any status but 200 becomes an IOException and so ends in getDownloadFail.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
                val file = File(context.getExternalFilesDir(Environment.getExternalStorageState()), relativePath)
                file.parentFile?.mkdirs()
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var total = 0L
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            total += read
                            // Reports the running total, not the chunk: reads of 8192 and then 500
                            // bytes report 8192 and then 8692.
                            callBack?.getDownloadProcess(total.toFloat(), relativePath)
                            read = input.read(buffer)
                        }
                    }
                }
                // Sent only after both streams are closed, so the file is complete by then.
                callBack?.getDownloadFile(relativePath)
            } catch (e: IOException) {
                callBack?.getDownloadFail(relativePath)
            } finally {
                conn?.disconnect()
            }
        }
    }

    // A part of size 0 has nothing to fetch: report it done so the chain goes on
    fun getNextDownload(relativePath: String) {
        callBack?.getDownloadFile(relativePath)
    }
}
