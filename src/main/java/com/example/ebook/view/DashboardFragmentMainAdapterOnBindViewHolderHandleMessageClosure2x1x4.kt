package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DashboardFragmentMainAdapterOnBindViewHolderHandleMessageClosure2x1x4(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val mediaPath: String,
    private val unzipMediaPath: String,
    private val position: Int
) : suspend (CoroutineScope) -> Unit {

    // Giải nén file media rồi cập nhật UI trên luồng chính
    override suspend fun invoke(scope: CoroutineScope) {
        fileHelper.unzip(mediaPath, unzipMediaPath) // Giải nén file media
        withContext(Dispatchers.Main) {
            adapter.installDialog.dismiss() // Đóng dialog cài đặt
            // Cập nhật trạng thái của sách và thông báo cho adapter
            adapter.bookState.setMyBookState(adapter.ownBooks, position, adapter.bookState.STATE_OPEN)
            adapter.notifyItemChanged(position)
            File(mediaPath).delete() // Xóa file media gốc
        }
    }
}
