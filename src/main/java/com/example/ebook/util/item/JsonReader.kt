/*
 * Reads a whole file or stream as UTF-8 text. Both methods close what they read, including a
 * stream that the caller passes in.
 */
package com.example.ebook.util.item

import android.content.Context
import java.io.File
import java.io.InputStream

class JsonReader(private val context: Context) {
    fun getStringFromFile(filePath: String): String {
        return File(filePath).inputStream().use { convertStreamToString(it) }
    }

    fun convertStreamToString(stream: InputStream): String {
        return stream.bufferedReader().use { it.readText() }
    }
}
