/*
 * Responds to a click on one owned book row by branching on the adapter's checkFile result. For 0
 * it installs the book through a new Handler stored on the adapter, which receives numbered
 * messages. Message 0 marks the row as installing, message 1 shows the install dialog and unzips
 * the book on the IO dispatcher, and messages 2 to 4 unzip data, interactive objects and media.
 * For 1 it opens the reader with both ids, and for 2 it shows an alert and opens the reader with
 * the book id only.
 */
package com.example.ebook.view

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.core.content.ContextCompat.startActivity
import com.example.ebook.R
import com.example.ebook.WebviewActivity
import com.example.ebook.util.FileHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

internal class MyBookClickListener(val adapter: DashboardFragment.MainAdapter, val position: Int, val file: File, val bookId : String, val fileHelper: FileHelper) : View.OnClickListener {
    override fun onClick(view: View) {
        // Read once per click and captured by the handler below, so message 3 uses the interactive
        // object id from click time.
        val interId = adapter.ownBooks[position].interactiveObjectId
        // Any result other than 0, 1 or 2 does nothing.
        when (adapter.checkFile(file, position)) {
            0 -> {
                // Steps: 0 marks the book as installing, 1-4 work on the book, data, interactive object and media paths
                adapter.handler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        when (msg.what) {
                            0 -> {
                                adapter.bookState.setMyBookState(adapter.ownBooks, position, adapter.bookState.STATE_INSTALLING)
                                adapter.notifyItemChanged(position)
                                adapter.handler.sendEmptyMessage(1)
                            }
                            1 -> {
                                // Example: bookId 42 gives zip <base>/books/42/<bookpath string>,
                                // unzipped into <base>/books/42/. Here <base> is the app's
                                // external files dir plus a subfolder named by the current storage
                                // state string.
                                val zipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/books/" + bookId + "/" + adapter.context.resources.getString(R.string.bookpath)
                                val unzipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/books/" + bookId + "/"
                                adapter.showInstallDialog()
                                // GlobalScope ties the unzip to no screen's lifetime, and the
                                // dialog is shown first on the handler's thread.
                                GlobalScope.launch(Dispatchers.IO, block = UnzipBookTask(adapter, fileHelper, zipPath, unzipPath))
                            }
                            2 -> {
                                val zipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/data/" + bookId + "/" + adapter.context.resources.getString(R.string.datapath)
                                val unzipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/data/" + bookId + "/"
                                GlobalScope.launch(Dispatchers.IO, block = UnzipDataTask(adapter, fileHelper, zipPath, unzipPath))
                            }
                            3 -> {
                                // Unlike the other steps, this path is keyed by the interactive
                                // object id, not the book id.
                                val zipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/interactiveObjects/" + interId + "/" + adapter.context.resources.getString(R.string.interactiveObjectspath)
                                val unzipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/interactiveObjects/" + interId + "/"
                                GlobalScope.launch(Dispatchers.IO, block = UnzipInteractiveObjectsTask(adapter, fileHelper, zipPath, unzipPath))
                            }
                            4 -> {
                                val zipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/media/" + bookId + "/" + adapter.context.resources.getString(R.string.mediapath)
                                val unzipPath = adapter.context.getExternalFilesDir(Environment.getExternalStorageState()).toString() + "/media/" + bookId + "/"
                                GlobalScope.launch(Dispatchers.IO, block = UnzipMediaTask(adapter, fileHelper, zipPath, unzipPath, position))
                            }
                        }
                    }
                }
                // The chain starts only when the book is not downloading. Otherwise the cancel
                // dialog is shown and no message is sent.
                if (adapter.ownBooks[position].status != adapter.bookState.STATE_DOWLOADING)
                    adapter.handler.sendEmptyMessage(0)
                else
                    adapter.showCancelDialog()
            }
            1 -> {
                val intent = Intent(adapter.context, WebviewActivity::class.java)
                intent.putExtra("id", bookId)
                intent.putExtra("interid", interId)
                startActivity(adapter.context, intent, null)
            }
            2 -> {
                val builder = AlertDialog.Builder(adapter.context)
                builder.setMessage(adapter.context.resources.getString(R.string.alertmsg))
                val alert = builder.create()
                // The alert has no buttons and is not dismissed here before the activity starts.
                alert.show()
                val intent = Intent(adapter.context, WebviewActivity::class.java)
                intent.putExtra("id", bookId)
                startActivity(adapter.context, intent, null)
            }
        }
    }
}
