package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DashboardFragmentMainAdapterOnBindViewHolderHandleMessageClosure2x1x3(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val interPath: String,
    private val unzipInterPath: String
) : suspend (CoroutineScope) -> Unit {

    // Giải nén file rồi gửi thông báo trên luồng chính
    override suspend fun invoke(scope: CoroutineScope) {
        fileHelper.unzip(interPath, unzipInterPath) // Giải nén file
        withContext(Dispatchers.Main) {
            File(interPath).delete() // Xóa file gốc
            // Gửi thông báo cho adapter tiếp tục quy trình
            adapter.handler.sendEmptyMessage(4)
        }
    }
}
