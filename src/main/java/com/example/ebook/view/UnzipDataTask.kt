package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnzipDataTask(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val dataPath: String,
    private val unzipDataPath: String
) : suspend (CoroutineScope) -> Unit {

    // Unzips the data archive, then tells the adapter on the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        // An absent data archive is passed over by unzip, so step 3 is still sent.
        fileHelper.unzip(dataPath, unzipDataPath)
        withContext(Dispatchers.Main) {
            File(dataPath).delete()
            // tell the adapter to go on to the next step
            adapter.handler.sendEmptyMessage(3)
        }
    }
}
