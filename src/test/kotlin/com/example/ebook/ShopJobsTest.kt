/*
 * Runs whole user flows on MainActivity: browsing and paging the catalogue, the four-level tag
 * filter, downloads with their size dialog and queue, and the shelf's install, open and delete.
 * Each test launches through AppHarness.launch and keeps the controller so that end can tear the
 * activity down. Besides the activity, tests read and change the shelf stored in Hawk, files in
 * the external folder, the ebook.server property together with ApiClient.instance, and
 * StandInServer's held gate.
 */
package com.example.ebook

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.example.ebook.AppHarness.CHINESE
import com.example.ebook.AppHarness.MATH
import com.example.ebook.AppHarness.book
import com.example.ebook.AppHarness.buy
import com.example.ebook.AppHarness.dialog
import com.example.ebook.AppHarness.downloaded
import com.example.ebook.AppHarness.install
import com.example.ebook.AppHarness.item
import com.example.ebook.AppHarness.items
import com.example.ebook.AppHarness.list
import com.example.ebook.AppHarness.loaded
import com.example.ebook.AppHarness.myBooks
import com.example.ebook.AppHarness.online
import com.example.ebook.AppHarness.owned
import com.example.ebook.AppHarness.press
import com.example.ebook.AppHarness.status
import com.example.ebook.AppHarness.waitFor
import com.example.ebook.util.ApiClient
import com.example.ebook.util.event.BookSearchApiEvent
import com.example.ebook.util.item.BookInfo
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.orhanobut.hawk.Hawk
import com.skydoves.powerspinner.PowerSpinnerView
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    /**
     * Ids of the two books and of the math book's interactive object, used to find their folders
     * and files in the external files folder.
     */
    private val mathId = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"
    private val mathInter = "5f4e3d2c-1b0a-4c9d-8e7f-6a5b4c3d2e1f"
    private val chineseId = "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f"
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Fails with a null pointer if a test reads it before start.
     */
    private val activity get() = controller!!.get()

    private fun start() = AppHarness.launch().also { controller = it }.get()

    @After
    fun end() {
        // With no controller the chain does nothing. A test may also call this early to restart
        // with newly stored data, and the @After call then ends the second activity.
        controller?.pause()?.stop()?.destroy()
    }

    private fun spinner(id: Int) = activity.findViewById<PowerSpinnerView>(id)

    /**
     * Reads the spinner adapter's private spinnerItems field by reflection, so it depends on that
     * field's name in the library.
     */
    @Suppress("UNCHECKED_CAST")
    private fun choices(id: Int): List<String> = spinner(id).getSpinnerAdapter<CharSequence>().javaClass
        .getDeclaredField("spinnerItems").apply { isAccessible = true }.get(spinner(id).getSpinnerAdapter<CharSequence>())
        .let { (it as List<CharSequence>).map(CharSequence::toString) }

    /**
     * Selects by the index of the shown label, so the label has to be among the current choices.
     */
    private fun choose(id: Int, label: String) = spinner(id).selectItemByIndex(choices(id).indexOf(label))

    private fun filter(vararg labels: String) {
        // zip pairs spinners with labels in this order and stops at the shorter list. The order
        // matters because the grade and subject choices follow the earlier picks.
        listOf(R.id.sp_school_year, R.id.sp_school_system, R.id.sp_school_grade, R.id.sp_school_subject)
            .zip(labels).forEach { (id, label) -> choose(id, label) }
    }

    private val search get() = activity.findViewById<TextView>(R.id.tv_search)

    @Test
    fun browseShowsTheFirstPageAndLoadsTheNextAtTheEnd() {
        start()
        val fragment = loaded(activity)
        assertEquals(50, fragment.onlineBookAdapter.itemCount)
        assertEquals(listOf(MATH to "下載", CHINESE to "下載"), items(list(fragment)).take(2))
        // Scrolling to the last of the 50 rows triggers the next page, after which the test
        // expects 55 books in all.
        list(fragment).scrollToPosition(49)
        waitFor("next page") { fragment.onlineBookAdapter.itemCount == 55 }
        // Calls the API directly to check that the request carries orderBy once, with publishedAt.
        val sent = ApiClient.get().api.getBookList(0, 1, "publishedAt", true).blockingGet().raw().request().url()
        assertEquals(listOf("publishedAt"), sent.queryParameterValues("orderBy"))
    }

    @Test
    fun aCatalogueAnsweringAnErrorLeavesTheEmptyImageForTheListAndTheSearch() {
        // Started first; otherwise launch would start it and set ebook.server back to it.
        AppHarness.standIn
        // A second server over stubs/data/none, which the test expects to answer the catalogue
        // with errors.
        val broken = StandInServer(File("stubs/data/none")).start()
        // Cleared together with each change of the property, here and in finally, so that the
        // client and ebook.server stay in step.
        ApiClient.instance = null
        System.setProperty("ebook.server", broken.address)
        try {
            val shown = list(online(start()))
            waitFor("failed list") { shown.visibility == View.GONE }
            // Made visible by hand, so that the next GONE can only come from the failed search.
            shown.visibility = View.VISIBLE
            EventBus.getDefault().post(BookSearchApiEvent(arrayOf("t-y111", "t-s1", "t-g1", "t-c2"), false))
            waitFor("failed search") { shown.visibility == View.GONE }
        } finally {
            // Restores the shared server address and client for the tests that follow.
            System.setProperty("ebook.server", AppHarness.standIn.address)
            ApiClient.instance = null
            broken.stop()
        }
    }

    @Test
    fun filterShowsOnlyMatchingBooksClearBringsAllBackAndNoMatchShowsTheEmptyImage() {
        start()
        val fragment = loaded(activity)
        waitFor("tags") { choices(R.id.sp_school_year).isNotEmpty() }
        assertEquals(listOf("110學年度", "111學年度"), choices(R.id.sp_school_year))
        // Search is expected to stay disabled until a filter is chosen.
        assertFalse(search.isEnabled)
        filter("111學年度", "國小", "一年級", "數學")
        assertEquals("篩選", search.text)
        fragment.loadNum = 1 // so the second match comes as the search's next page
        search.performClick()
        // With loadNum 1, two matching books need two pages, so reaching 2 items shows that paging
        // also applies to filtered results.
        waitFor("filtered list") { fragment.onlineBookAdapter.itemCount == 2 }
        assertEquals(listOf(MATH, "$MATH 習作"), items(list(fragment)).map { it.first })
        fragment.loadNum = 50
        // Pressing search again with the filter still chosen is expected to bring back the
        // unfiltered first page of 50.
        search.performClick()
        waitFor("all books") { fragment.onlineBookAdapter.itemCount == 50 }
        filter("110學年度", "國小", "五年級", "英語")
        search.performClick()
        val empty = fragment.requireView().findViewById<View>(R.id.iv_no_book)
        // A filter that matches nothing shows iv_no_book and hides the list.
        waitFor("empty image") { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, list(fragment).visibility)
    }

    @Test
    fun tagCascadeFollowsSchoolSystemAndGrade() {
        start()
        loaded(activity)
        waitFor("tags") { choices(R.id.sp_school_year).isNotEmpty() }
        // The year comes first, then system before grade, since each spinner's choices follow the
        // picks made before it.
        choose(R.id.sp_school_year, "111學年度")
        val grades = mapOf("國小" to listOf("一年級", "二年級", "三年級", "五年級"), "國中" to listOf("七年級", "八年級"), "高中" to listOf("七年級", "八年級"))
        grades.forEach { (system, expected) ->
            choose(R.id.sp_school_system, system)
            assertEquals(system, expected, choices(R.id.sp_school_grade))
        }
        val subjects = listOf(
            Triple("國小", "二年級", listOf("國語", "數學", "生活")),
            Triple("國小", "五年級", listOf("國語", "數學", "自然", "社會", "英語")),
            Triple("國中", "八年級", listOf("國文", "數學", "英語", "自然", "社會")),
            Triple("高中", "七年級", listOf("國文", "數學")))
        // Grade is chosen after its system, and the subjects listed must follow both.
        subjects.forEach { (system, grade, expected) ->
            choose(R.id.sp_school_system, system)
            choose(R.id.sp_school_grade, grade)
            assertEquals("$system $grade", expected, choices(R.id.sp_school_subject))
        }
    }

    @Test
    fun downloadAsksTheSizeQueuesASecondBookAndShowsProgressOnMyBooks() {
        start()
        val fragment = loaded(activity)
        item(list(fragment), MATH).performClick()
        waitFor("size dialog") { fragment.onlineBookAdapter.alertDialog.isShowing }
        // The message gives the book's size in GB before asking to confirm.
        assertTrue(dialog().findViewById<TextView>(R.id.dialog_message).text.endsWith(" GB，確定要下載嗎？"))
        val gate = CompletableDeferred<Unit>()
        // Pairs the math book's media archive path with gate, and gate.complete below lets the
        // downloads finish.
        AppHarness.standIn.held = "/apps/$mathId/media.zip" to gate
        press(R.id.confirm_btn)
        // Above 50 percent is taken to mean that the parts before media have arrived.
        waitFor("parts before the media") { owned().first().downloadPercent.toInt() > 50 }
        assertEquals("下載中", status(list(fragment), MATH))
        buy(activity, CHINESE)
        assertEquals("下載中", status(list(fragment), CHINESE))
        // The second book waits in the queue, and none of its archives has started.
        assertFalse(book(activity, "books/$chineseId/books.zip").exists())
        val shelf = myBooks(activity)
        waitFor("my books") { list(shelf).childCount == 2 }
        val ring = item(list(shelf), MATH).findViewById<CircularProgressBar>(R.id.circularProgressBar)
        assertEquals(View.VISIBLE, ring.visibility)
        assertTrue(ring.progress > 50)
        // Tapping a book that is still downloading only shows msg_not_install.
        item(list(shelf), MATH).performClick()
        assertEquals(activity.getString(R.string.msg_not_install), dialog().findViewById<TextView>(R.id.dialog_message).text)
        gate.complete(Unit)
        downloaded(MATH)
        downloaded(CHINESE)
        // Cleared so that later tests in the JVM get every archive without waiting.
        AppHarness.standIn.held = null
        // The six archives, four for math and two for Chinese, must add up to exactly the books'
        // summed totalSize.
        listOf("books/$mathId/books.zip", "data/$mathId/data.zip", "interactiveObjects/$mathInter/interactiveObjects.zip",
            "media/$mathId/media.zip", "books/$chineseId/books.zip", "data/$chineseId/data.zip")
            .map { book(activity, it).length() }.let { assertEquals(owned().sumOf { it.totalSize }, it.sum()) }
        // Once complete, the shelf offers 安裝 and the catalogue shows 已下載.
        waitFor("installable on my books") { status(list(shelf), MATH) == "安裝" }
        activity.findViewById<View>(R.id.ll_online_book).performClick()
        waitFor("downloaded in the catalogue") { status(list(fragment), MATH) == "已下載" && status(list(fragment), CHINESE) == "已下載" }
    }

    @Test
    fun aBookTheServerLacksCannotOpenAndAFailedDownloadIsReported() {
        AppHarness.standIn
        // The client is built now, while ebook.server still points at standIn.
        ApiClient.get()
        val doomed = StandInServer().start()
        // The activity starts while ebook.server points at the second server, and the address is
        // put back right after.
        System.setProperty("ebook.server", doomed.address)
        start()
        System.setProperty("ebook.server", AppHarness.standIn.address)
        val fragment = loaded(activity)
        // The third listed book is one the server lacks, so tapping it only shows the
        // msg_book_not_open toast.
        item(list(fragment), items(list(fragment))[2].first).performClick()
        waitFor("not open") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.msg_book_not_open) }
        item(list(fragment), MATH).performClick()
        waitFor("size dialog") { fragment.onlineBookAdapter.alertDialog.isShowing }
        // Stopping the second server after the size dialog shows makes the confirmed download
        // fail.
        doomed.stop()
        press(R.id.confirm_btn)
        waitFor("failure") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.msg_download_fail) }
        // With that server gone, another book cannot be reached either.
        item(list(fragment), CHINESE).performClick()
        waitFor("unreachable") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.msg_book_not_open) }
    }

    @Test
    fun shelfListsOwnedBooksDropsUnfinishedDownloadsAndLeadsToTheCatalogueWhenEmpty() {
        start()
        loaded(activity)
        // The empty shelf view must show, and tapping it leads to the catalogue tab at index 0.
        val empty = myBooks(activity).requireView().findViewById<View>(R.id.ll_no_have_book)
        waitFor("empty view") { empty.visibility == View.VISIBLE }
        empty.performClick()
        waitFor("catalogue tab") { activity.findViewById<ViewPager2>(R.id.pager).currentItem == 0 }
        end()
        // Seeds a half-downloaded book, an interrupted install and an installed book.
        Hawk.put("ownBooks", arrayListOf(BookInfo(bookId = "f00", displayName = "下載到一半", status = "下載中"),
            BookInfo(bookId = mathId, displayName = MATH, status = "安裝中"), BookInfo(bookId = chineseId, displayName = CHINESE, status = "打開")))
        start()
        val fragment = loaded(activity)
        // Both stored books read 已下載 in the catalogue, whatever their shelf state.
        assertEquals(listOf(MATH to "已下載", CHINESE to "已下載"), items(list(fragment)).take(2))
        val shelf = myBooks(activity)
        waitFor("my books") { list(shelf).childCount == 2 }
        // The 下載中 book is dropped, the 安裝中 one falls back to 安裝, and 打開 stays.
        assertEquals(listOf(MATH to "安裝", CHINESE to "打開"), items(list(shelf)))
    }

    @Test
    fun installUnzipsEachPartTheBookHasAndDeletesTheArchives() {
        start()
        loaded(activity)
        // The Chinese book is downloaded first, so it waits on the shelf while math is installed.
        buy(activity, CHINESE)
        downloaded(CHINESE)
        val shelf = install(activity, MATH)
        // The latest dialog is still the installing message left from the math install.
        assertEquals(activity.getString(R.string.msg_installing), dialog().findViewById<TextView>(R.id.dialog_message).text)
        item(list(shelf), CHINESE).performClick()
        waitFor("second book installed") { status(list(shelf), CHINESE) == "打開" }
        listOf("books/$mathId/book.json", "books/$mathId/pages/2.html", "data/$mathId/bookmark.json",
            "interactiveObjects/$mathInter/count-apples.dat", "media/$mathId/video/lesson1.vtt", "books/$chineseId/pages/1.html")
            .forEach { assertTrue(it, book(activity, it).isFile) }
        // No archive remains anywhere in the folder once both installs finish.
        assertTrue(AppHarness.files(activity).walk().none { it.name.endsWith(".zip") })
        // The Chinese book has no media part, so no media folder is made for it.
        assertFalse(book(activity, "media/$chineseId").exists())
    }

    @Test
    fun openingAnInstalledBookStartsTheReaderWithItsIds() {
        start()
        loaded(activity)
        val shelf = install(activity, MATH)
        item(list(shelf), MATH).performClick()
        // Opening starts WebviewActivity with the book id and the interactive object id as extras.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        assertEquals(mathId, intent.getStringExtra("id"))
        assertEquals(mathInter, intent.getStringExtra("interid"))
    }

    @Test
    fun deletingAnInstalledBookAsksThenRemovesItsFilesAndFreesItInTheCatalogue() {
        start()
        val fragment = loaded(activity)
        val shelf = install(activity, MATH)
        val delete = item(list(shelf), MATH).findViewById<View>(R.id.iv_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        assertEquals(activity.getString(R.string.msg_delete_book), dialog().findViewById<TextView>(R.id.dialog_message).text)
        // Cancel must leave the book on the shelf.
        press(R.id.cancel_btn)
        assertEquals(listOf(MATH), owned().map { it.displayName })
        delete.performClick()
        press(R.id.confirm_btn)
        // Confirming empties the shelf list, shows the empty view, clears the stored shelf and
        // removes all four part folders.
        waitFor("removed") { shelf.adapter.itemCount == 0 }
        assertEquals(View.VISIBLE, shelf.requireView().findViewById<View>(R.id.ll_no_have_book).visibility)
        assertTrue(owned().isEmpty())
        listOf("books/$mathId", "data/$mathId", "interactiveObjects/$mathInter", "media/$mathId")
            .forEach { assertFalse(it, book(activity, it).exists()) }
        activity.findViewById<View>(R.id.ll_online_book).performClick()
        // Back in the catalogue, the book can be downloaded again.
        waitFor("free in the catalogue") { status(list(fragment), MATH) == "下載" }
    }

    @Test
    fun deletingABookWithUnreadableMetadataKeepsOtherInteractiveObjects() {
        start()
        loaded(activity)
        val shelf = install(activity, MATH)
        // Leaves an unparseable product_item.json, with an unrelated folder placed beside the
        // book's interactive object.
        book(activity, "books/$mathId/product_item.json").writeText("{")
        val other = book(activity, "interactiveObjects/other").apply { mkdirs() }
        item(list(shelf), MATH).findViewById<View>(R.id.iv_delete).performClick()
        press(R.id.confirm_btn)
        waitFor("removed") { shelf.adapter.itemCount == 0 }
        // Deletion must still finish and leave the unrelated folder in place.
        assertTrue(other.isDirectory)
    }
}
