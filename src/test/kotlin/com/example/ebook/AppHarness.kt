/*
 * Drives the app under Robolectric as a user would, and waits for its asynchronous results. launch
 * touches standIn first, so ebook.server already points at that server when the activity is built.
 * waitFor alternates advancing the main looper with short real sleeps, so both posted UI work and
 * background threads keep moving. The other helpers find fragments and rows by their shown text,
 * read the shelf stored under Hawk's ownBooks key, and press buttons in the latest dialog.
 */
package com.example.ebook

import android.app.AlertDialog
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.ebook.util.item.BookInfo
import com.example.ebook.view.DashboardFragment
import com.example.ebook.view.MainBookFragment
import com.orhanobut.hawk.Hawk
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StandInServer

// Test helper: one stand-in per test JVM, the app launched from its manifest, and the user's steps on its screens
object AppHarness {
    const val MATH = "國小數學 一年級 上冊"
    const val CHINESE = "國中國文 七年級 上冊"
    /**
     * Lazy: the first read starts the server once per JVM and sets the property that serverAddress
     * substitutes into the app's addresses.
     */
    val standIn: StandInServer by lazy { StandInServer().start().also { System.setProperty("ebook.server", it.address) } }

    fun launch(): ActivityController<MainActivity> {
        standIn
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun waitFor(what: String, condition: () -> Boolean) {
        // 400 rounds with a 20 ms sleep each give a condition at least 8 seconds of real time
        // before the test fails.
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun online(activity: MainActivity) = activity.supportFragmentManager.fragments.first { it is MainBookFragment } as MainBookFragment

    fun list(fragment: Fragment): RecyclerView = fragment.requireView().findViewById(R.id.recyclerview)

    /**
     * Also waits for laid-out rows, since the row lookups below read only attached child views.
     */
    fun loaded(activity: MainActivity): MainBookFragment =
        online(activity).also { fragment -> waitFor("catalogue") { fragment.onlineBookAdapter.itemCount > 0 && list(fragment).childCount > 0 } }

    // name and status of each book shown in a list
    fun items(list: RecyclerView): List<Pair<String, String>> = (0 until list.childCount).map { list.getChildAt(it) }
        .map { it.findViewById<TextView>(R.id.tv_book_name).text.toString() to it.findViewById<TextView>(R.id.tv_status).text.toString() }

    /**
     * Throws if no attached row has exactly that name; rows scrolled out of view are not found.
     */
    fun item(list: RecyclerView, name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_book_name).text == name }

    fun status(list: RecyclerView, name: String) = item(list, name).findViewById<TextView>(R.id.tv_status).text.toString()

    fun myBooks(activity: MainActivity): DashboardFragment {
        // Switches tabs with the bottom button and returns the fragment only once it is resumed.
        activity.findViewById<View>(R.id.ll_my_book).performClick()
        waitFor("my books") { activity.supportFragmentManager.fragments.any { it is DashboardFragment && it.isResumed } }
        return activity.supportFragmentManager.fragments.first { it is DashboardFragment } as DashboardFragment
    }

    /**
     * Gives an empty list when nothing is stored yet.
     */
    fun owned(): List<BookInfo> = Hawk.get("ownBooks", ArrayList<BookInfo>())

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(id: Int) = dialog().findViewById<Button>(id).performClick()

    // taps a catalogue book and confirms its download once the size dialog shows
    fun buy(activity: MainActivity, name: String) {
        val fragment = online(activity)
        item(list(fragment), name).performClick()
        waitFor("size dialog of $name") { fragment.onlineBookAdapter.alertDialog.isShowing }
        press(R.id.confirm_btn)
        idle()
    }

    /**
     * A book counts as done when its stored copy reads 安裝, the status it gets once its last part
     * arrives.
     */
    fun downloaded(name: String) = waitFor("$name downloaded") { owned().any { it.displayName == name && it.status == "安裝" } }

    // downloads and installs a book through the app's own screens, leaving my books shown
    fun install(activity: MainActivity, name: String): DashboardFragment {
        buy(activity, name)
        downloaded(name)
        val shelf = myBooks(activity)
        waitFor("$name listed") { list(shelf).childCount > 0 }
        item(list(shelf), name).performClick()
        // The tap starts the install, and the row reads 打開 once the install finishes.
        waitFor("$name installed") { status(list(shelf), name) == "打開" }
        return shelf
    }

    /**
     * The same folder that FileDownloader writes into.
     */
    fun files(activity: MainActivity) = activity.getExternalFilesDir(Environment.getExternalStorageState())!!

    fun book(activity: MainActivity, part: String) = File(files(activity), part)
}
