package com.example.ebook.view

import com.example.ebook.util.FileHelper
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DashboardFragmentMainAdapterOnBindViewHolderHandleMessageClosure2x1x2(
    private val adapter: DashboardFragment.MainAdapter,
    private val fileHelper: FileHelper,
    private val dataPath: String,
    private val unzipDataPath: String
) : suspend (CoroutineScope) -> Unit {

    // Giải nén file dữ liệu rồi gửi thông báo trên luồng chính
    override suspend fun invoke(scope: CoroutineScope) {
        fileHelper.unzip(dataPath, unzipDataPath) // Giải nén file dữ liệu
        withContext(Dispatchers.Main) {
            File(dataPath).delete() // Xóa file gốc
            // Gửi thông báo cho adapter tiếp tục quy trình
            adapter.handler.sendEmptyMessage(3)
        }
    }
}
