/*
 * Checks, on the adapter and BookStateUtil directly, how the shelf under Hawk's ownBooks sets
 * catalogue statuses, and how download progress and the queue advance.
 */
package com.example.ebook

import android.app.Activity
import android.widget.FrameLayout
import com.example.ebook.AppHarness.owned
import com.example.ebook.util.BookStateUtil
import com.example.ebook.util.adapter.OnlineBookAdapter
import com.example.ebook.util.item.BookInfo
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookRulesTest {
    @Test
    fun catalogueStatusFollowsTheShelf() {
        Hawk.put("ownBooks", arrayListOf(BookInfo(bookId = "a", status = "下載中"), BookInfo(bookId = "b", status = "安裝"),
            BookInfo(bookId = "c", status = "安裝中"), BookInfo(bookId = "d", status = "打開")))
        val states = BookStateUtil()
        // Every input starts as 打開, so only the shelf decides. 下載中 stays; 安裝, 安裝中 and 打開 read 已下載;
        // and e, which is not on the shelf, reads 下載.
        val shown = listOf("a", "b", "c", "d", "e").map { BookInfo(bookId = it, status = "打開").also(states::syncBookState).status }
        assertEquals(listOf("下載中", "已下載", "已下載", "已下載", "下載"), shown)
    }

    @Test
    fun progressAddsTheFinishedPartsAndTheQueueMovesOnWhenABookCompletes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sized = BookInfo(bookId = "s", bookSize = 100, dataSize = 50, interSize = 30, mediaSize = 20, totalSize = 200)
        val adapter = OnlineBookAdapter(activity, arrayListOf(sized), activity)
        adapter.onBindViewHolder(adapter.onCreateViewHolder(FrameLayout(activity), 0), 0)
        adapter.setDownloadState(sized)
        // The percent adds the sizes of the earlier parts, in the order books, data,
        // interactiveObjects, media, to the current bytes, over totalSize 200: 50/200 = 25,
        // 120/200 = 60, 160/200 = 80, 190/200 = 95.
        mapOf("books/s/books.zip" to 50f, "data/s/data.zip" to 20f, "interactiveObjects/i/interactiveObjects.zip" to 10f, "media/s/media.zip" to 10f)
            .map { (file, bytes) -> adapter.getDownloadProcess(bytes, file); owned()[0].downloadPercent }
            .let { assertEquals(listOf("25", "60", "80", "95"), it) }
        adapter.bookStateUtil.downloadBooks.clear()
        Hawk.put("ownBooks", ArrayList<BookInfo>())
        val empty = BookInfo(bookId = "e")
        val next = BookInfo(bookId = "n")
        adapter.setDownloadState(empty)
        adapter.setDownloadState(next)
        // The book built with only an id is expected to complete at once as 安裝. The queue is
        // expected to move on so that only next remains, marked 下載中.
        adapter.downloadBook()
        assertEquals(listOf("安裝" to false, "下載中" to true), owned().map { it.status to it.isDownload })
        assertEquals(listOf(next), adapter.bookStateUtil.downloadBooks)
        assertEquals("已下載", empty.status)
    }
}
