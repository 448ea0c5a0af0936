/*
 * Installs the math book once through the app's screens, then calls each route of the local server
 * and compares the answers with the test's own files under stubs/data. Routes that take ids or
 * paths are also given percent-encoded parent segments, and must then answer 404 or an empty
 * result. The last test loads the reader page in WebviewActivity and reads the book id back
 * through its JavaScript bridge.
 */
package com.example.ebook

import android.content.Intent
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// By HTTP to the server MainBookFragment starts (once per test JVM), for a book installed through the app's own screens
@RunWith(RobolectricTestRunner::class)
class ReaderRoutesTest {
    private val id = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"
    private val inter = "5f4e3d2c-1b0a-4c9d-8e7f-6a5b4c3d2e1f"

    companion object {
        /**
         * Kept in the companion because JUnit makes a new instance for each test, so the install
         * runs only before the first test in the JVM.
         */
        var installed = false
    }

    @Before
    fun installOnce() {
        if (installed) return
        val activity = AppHarness.launch().get()
        AppHarness.loaded(activity)
        AppHarness.install(activity, AppHarness.MATH)
        installed = true
    }

    private fun fetch(path: String): Pair<Int, ByteArray> {
        val connection = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
        // Reading the body of an error status throws, so a 404 comes back with an empty body.
        return connection.responseCode to (runCatching { connection.inputStream.readBytes() }.getOrNull() ?: ByteArray(0))
    }

    private fun text(path: String) = String(fetch(path).second)

    private fun stub(path: String) = File("stubs/data/$path").readBytes()

    private fun notFound(vararg paths: String) = paths.forEach { assertEquals(it, 404, fetch(it).first) }

    @Test
    fun bookListPagesAndTheirErrors() {
        val book = JSONArray(text("/books")).getJSONObject(0)
        assertEquals(inter, book.getString("interactiveObjectId"))
        assertEquals(2, book.getJSONArray("pageInfos").length())
        // Each /book element is itself a JSON string holding one page's info; index 1 is page 2.
        assertEquals("pages/2.html", JSONObject(JSONArray(text("/book/$id")).getString(1)).getString("html"))
        // Repeated pages parameters give one object keyed by page number; a page the book lacks,
        // such as 9, is simply absent.
        val pages = JSONObject(text("/page/$id?pages=1&pages=2"))
        assertEquals(String(stub("books/$id/book/pages/2.html")), pages.getString("2"))
        assertTrue(pages.getString("1").contains("\\(3 + 2 = 5\\)"))
        assertEquals("{}", text("/page/$id?pages=9"))
        // For an unknown book, the body ends with the book.json path that was looked for.
        assertTrue(text("/book/none").endsWith("/books/none/book.json"))
        assertEquals("{}", text("/page/none?pages=1"))
    }

    @Test
    fun bookFilesComeFromTheBookFolderOnly() {
        assertArrayEquals(stub("books/$id/book/pages/1.html"), fetch("/resource/$id/pages/1.html").second)
        // page=2 maps to thumbnails/2.jpg in the book part.
        assertArrayEquals(stub("books/$id/book/thumbnails/2.jpg"), fetch("/thumbnail/$id?page=2").second)
        assertArrayEquals(stub("books/$id/book/cover.jpg"), fetch("/books/$id/cover").second)
        assertEquals("第二單元 分一分", JSONObject(text("/books/$id/catalog")).getJSONArray("data").getJSONObject(1).getString("title"))
        // %2E%2E is an encoded .. segment, placed either in the path or in the page parameter.
        notFound("/resource/$id/%2E%2E/%2E%2E/data/$id/bookmark.json", "/thumbnail/$id?page=%2E%2E/%2E%2E/%2E%2E/data/$id/x",
            "/books/%2E%2E/cover", "/books/%2E%2E/catalog")
    }

    @Test
    fun dataMediaBookmarksAndInteractiveObjects() {
        assertArrayEquals(stub("books/$id/media/video/lesson1.vtt"), fetch("/media/$id/video/lesson1.vtt").second)
        assertArrayEquals(stub("books/$id/data/bookmark.json"), fetch("/data/$id/bookmark.json").second)
        val bookmarks = JSONObject(text("/bookmarks/$id"))
        assertEquals(2, bookmarks.getJSONArray("data").getJSONObject(0).getInt("page"))
        assertEquals(0, bookmarks.getJSONArray("tools").length())
        // The answers come back in the order the variation parameters were given.
        val answers = JSONArray(text("/interactive-object/$inter?variation=count-apples&variation=half-pizza"))
        assertEquals(listOf("5", "1"), (0 until answers.length()).map { answers.getJSONObject(it).getString("answer") })
        // A variation that climbs out of the object's folder yields an empty array.
        assertEquals("[]", text("/interactive-object/$inter?variation=%2E%2E/%2E%2E/books/$id/book"))
        assertEquals("[]", text("/offlinetools"))
        notFound("/data/$id/%2E%2E/%2E%2E/books/$id/book.json", "/media/$id/video/%2E%2E/%2E%2E/%2E%2E/books/$id/book.json")
    }

    @Test
    fun readerPageItsAssetsAndItsBridge() {
        val page = text("/assets/index.html")
        // The page asks the JsTest bridge for the book id and loads MathJax from this same server.
        assertTrue(page.contains("JsTest.getBookId()") && page.contains("/mathjax/tex-chtml.js"))
        assertEquals(page, text("/index.html"))
        assertTrue(text("/mathjax/tex-chtml.js").contains("MathJax"))
        assertTrue(fetch("/mathjax/output/chtml/fonts/woff-v2/MathJax_Main-Regular.woff").second.isNotEmpty())
        assertEquals("上一頁", JSONObject(text("/locales/zh-TW/translation.json")).getString("prev"))
        val intent = Intent().putExtra("id", id).putExtra("interid", inter)
        val webView = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.webview)
        assertEquals("http:localhost:8080/assets/index.html", shadowOf(webView).lastLoadedUrl)
        // The activity registers a JavaInterface that holds its id extra.
        assertEquals(id, (shadowOf(webView).getJavascriptInterface("JsTest") as JavaInterface).getBookId())
    }
}
