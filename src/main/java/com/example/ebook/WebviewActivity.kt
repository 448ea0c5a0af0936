/*
 * Screen showing a WebView with JavaScript, DOM storage and an 8 MB app cache kept in the app's
 * cache directory. A back button finishes the screen, and a JavaInterface is exposed to the page
 * when the launching intent carries an "id" extra.
 */
package com.example.ebook

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button

import com.example.ebook.util.item.JsonReader

class WebviewActivity: Activity (){
    lateinit var jsonReader: JsonReader
    lateinit var id:String
    lateinit var backbutton:Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_layout)
        val webView = findViewById<WebView>(R.id.webview)
        val webSettings = webView.getSettings()
        backbutton = findViewById(R.id.backbutton)

        backbutton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)//開啟 DOM storage API 功能
        webSettings.setAppCacheMaxSize(1024*1024*8)
        val appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);//开启 Application Caches 功能
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages loaded from file URLs may not read content from other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        jsonReader = JsonReader(this)
        val id = getIntent().getStringExtra("id")
        val interid  = getIntent().getStringExtra("interid")
        // Without an "id" extra no bridge is added, so the page sees no JsTest object.
        if (id != null) {
            webView.addJavascriptInterface(JavaInterface(this,id,webView), "JsTest")
        }
        // Turns on remote debugging for every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true)
        webView.loadUrl("http:localhost:8080/assets/index.html")
    }
}
