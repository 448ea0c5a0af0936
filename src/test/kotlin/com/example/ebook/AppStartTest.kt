/*
 * Launches the app from its manifest and checks the main screen's tab labels, version text and
 * school-system filter. It then polls the local HTTP server on port 8080 until /offlinetools
 * answers.
 */
package com.example.ebook

import android.view.View
import android.widget.TextView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromManifestWithTabsVersionFilterAndLocalServer() {
        assertTrue(RuntimeEnvironment.getApplication() is OnebookApplication)
        val activity = AppHarness.launch().get()
        assertEquals("線上書城", activity.findViewById<TextView>(R.id.btn_online_book).text)
        assertEquals("我的書櫃", activity.findViewById<TextView>(R.id.btn_my_book).text)
        assertEquals("ver. 1.0.0", activity.findViewById<TextView>(R.id.tv_version_num).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_filter).visibility)
        assertEquals("學制", activity.findViewById<TextView>(R.id.sp_school_system).text)
        var answer = ""
        AppHarness.waitFor("local server") {
            // runCatching turns a refused connection into an empty answer, so waitFor keeps
            // polling until the server is up.
            answer = runCatching { URL("http://localhost:8080/offlinetools").readText() }.getOrDefault("")
            answer.isNotEmpty()
        }
        assertEquals("[]", answer)
    }
}
