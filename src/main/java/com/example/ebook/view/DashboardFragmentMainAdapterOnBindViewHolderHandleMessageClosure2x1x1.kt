package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DashboardFragmentMainAdapterOnBindViewHolderHandleMessageClosure2x1x1(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val bookPath: String,
    private val unzipBookPath: String
) : suspend (CoroutineScope) -> Unit {

    // Giải nén file sách rồi gửi thông báo trên luồng chính
    override suspend fun invoke(scope: CoroutineScope) {
        fileHelper.unzip(bookPath, unzipBookPath) // Giải nén file
        withContext(Dispatchers.Main) {
            File(bookPath).delete() // Xóa file gốc
            // Gửi thông báo cho adapter tiếp tục quy trình
            adapter.handler.sendEmptyMessage(2)
        }
    }
}
