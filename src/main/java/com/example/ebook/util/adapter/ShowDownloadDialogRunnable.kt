/*
 * Builds and shows a confirmation dialog before downloading the book at position in adapter.books,
 * replacing the adapter's shared alertDialog each time it runs. It inflates the confirm layout and
 * sets the message from size. Confirm marks the book for download and starts downloading when it
 * is the only queued book. Cancel only closes the dialog.
 */
package com.example.ebook.util.adapter

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.example.ebook.R

import java.text.DecimalFormat

import kotlin.math.absoluteValue

internal class ShowDownloadDialogRunnable(
        private val adapter: OnlineBookAdapter,
        private val position: Int,
        private val df : DecimalFormat,
        private val size : Long) : Runnable {
    override fun run(){
        // Any dialog still on screen is closed first, because the next step overwrites the only
        // reference the adapter keeps to it.
        if (adapter.alertDialog.isShowing) {
            adapter.alertDialog.dismiss()
        }
        // Both click listeners read adapter.alertDialog when they run, so they close whichever
        // dialog is current at that moment.
        adapter.alertDialog = AlertDialog.Builder(adapter.context, R.style.my_dialog).create()
        val layoutInflater = adapter.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        val dialog = (layoutInflater as LayoutInflater).inflate(R.layout.dialgo_confirm_download_book,null)

        val dialogMessage = dialog.findViewById<TextView>(R.id.dialog_message)
        val title = dialog.findViewById<TextView>(R.id.title)
        val confirmBtn = dialog.findViewById<Button>(R.id.confirm_btn)
        confirmBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e("position",position.toString())
                adapter.setDownloadState(adapter.books!![position])
                // downloadBook is called only when downloadBooks holds exactly one entry after
                // setDownloadState; with more entries, no download is started from here.
                if (adapter.bookStateUtil.downloadBooks.size == 1){
                    adapter.downloadBook()
                }
                adapter.alertDialog.dismiss()
            }
        })
        val cancelBtn = dialog.findViewById<Button>(R.id.cancel_btn)
        cancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                adapter.alertDialog.dismiss()
            }
        })
        title.setText("下載書本")
        val sizeVal = adapter.context.getString(R.string.msg_book_size)
        // size is in bytes, shown in GB
        dialogMessage.setText(String.format(sizeVal,df.parse(df.format((size.toDouble() / 1073741824))).toDouble().absoluteValue.toString()))
        adapter.alertDialog.setView(dialog)
        adapter.alertDialog.show()
    }
}
