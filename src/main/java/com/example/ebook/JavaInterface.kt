package com.example.ebook

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

// The reader page's bridge ("JsTest"): hands the page the id of the book it was opened with
class JavaInterface(private val context: Context, private val id: String, private val webView: WebView) {
    @JavascriptInterface
    fun getBookId(): String {
        return id
    }
}
