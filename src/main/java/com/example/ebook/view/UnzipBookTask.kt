package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnzipBookTask(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val bookPath: String,
    private val unzipBookPath: String
) : suspend (CoroutineScope) -> Unit {

    // Unzips the book archive, then tells the adapter on the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        // unzip returns at once when the archive is absent, so a missing part still moves the
        // chain on.
        fileHelper.unzip(bookPath, unzipBookPath)
        // The delete happens only after unzip returns; it and the next message both run on the
        // main thread.
        withContext(Dispatchers.Main) {
            File(bookPath).delete()
            // tell the adapter to go on to the next step
            adapter.handler.sendEmptyMessage(2)
        }
    }
}
