package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnzipInteractiveObjectsTask(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val interPath: String,
    private val unzipInterPath: String
) : suspend (CoroutineScope) -> Unit {

    // Unzips the interactive objects archive, then tells the adapter on the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        // An absent archive is passed over by unzip, so the media step still follows.
        fileHelper.unzip(interPath, unzipInterPath)
        withContext(Dispatchers.Main) {
            File(interPath).delete()
            // tell the adapter to go on to the next step
            adapter.handler.sendEmptyMessage(4)
        }
    }
}
