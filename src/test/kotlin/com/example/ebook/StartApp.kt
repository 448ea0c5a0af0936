package com.example.ebook

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The README's start command: starts the stand-in (stubs/) on a free port, points the app at it, launches the
// app from its manifest in Robolectric and prints its screen and the catalogue. With -Debook.install=<book name>
// it downloads and installs that book through the app; with -Debook.stay=<seconds> the app (and its server on
// port 8080) keeps running that long.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppHarness.launch().get()
        val catalogue = AppHarness.loaded(activity).onlineBookAdapter
        println("==== ${activity.javaClass.simpleName} (catalogue at ${AppHarness.standIn.address}) ====")
        printTexts(activity.findViewById(android.R.id.content))
        println("---- ${activity.getString(R.string.btn_online_book)}: ${catalogue.itemCount} books ----")
        // books!! throws if the catalogue never loaded.
        catalogue.books!!.forEach { println("${it.displayName}  [${it.status}]") }
        System.getProperty("ebook.install")?.let { name ->
            val shelf = AppHarness.install(activity, name)
            println("---- ${activity.getString(R.string.btn_my_book)} ----")
            AppHarness.items(AppHarness.list(shelf)).forEach { (book, status) -> println("$book  [$status]") }
            println("reader: http://localhost:8080/assets/index.html with JsTest.getBookId() = ${AppHarness.owned().first { it.displayName == name }.bookId}")
        }
        // Without ebook.stay this gives 0 seconds, so the loop ends at once. Otherwise the app is
        // idled every 200 ms so it keeps answering.
        val until = System.currentTimeMillis() + 1000 * (System.getProperty("ebook.stay")?.toLong() ?: 0)
        while (System.currentTimeMillis() < until) AppHarness.idle().also { Thread.sleep(200) }
    }

    private fun printTexts(view: View, indent: String = "") {
        // Hidden views and their children are skipped, and each level indents two more spaces.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(indent + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
    }
}
