package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnzipMediaTask(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val mediaPath: String,
    private val unzipMediaPath: String,
    private val position: Int
) : suspend (CoroutineScope) -> Unit {

    // Unzips the media archive, then updates the shelf on the main thread
    override suspend fun invoke(scope: CoroutineScope) {
        fileHelper.unzip(mediaPath, unzipMediaPath)
        withContext(Dispatchers.Main) {
            // Last step: no further message is sent, and the install dialog opened at step 1
            // closes here.
            adapter.installDialog.dismiss()
            // mark the book as ready to open and refresh its item
            adapter.bookState.setMyBookState(adapter.ownBooks, position, adapter.bookState.STATE_OPEN)
            adapter.notifyItemChanged(position)
            // Deleted after the shelf update, where the other tasks delete before sending their
            // message.
            File(mediaPath).delete()
        }
    }
}
