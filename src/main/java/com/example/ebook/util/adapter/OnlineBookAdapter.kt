/*
 * Shows online books in a RecyclerView, loading each cover through Glide and styling the status
 * label by download state. Tapping a book not yet in the bookcase reads the content length of its
 * four parts over HTTP on an IO coroutine, stores the sizes on the BookInfo, then opens the
 * download dialog on the main thread. The adapter is also the FileDownloader's callback:
 * downloadBook fetches the cover, and each getDownloadFile call starts the next part in the order
 * cover, book, data, interactive objects, media. Progress, completion and failure callbacks all
 * act on the first entry of bookStateUtil.downloadBooks, so that entry must be the book being
 * downloaded.
 */
package com.example.ebook.util.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.ebook.R
import com.example.ebook.interface_.DownloadInterface
import com.example.ebook.util.BookDataUtil
import com.example.ebook.util.BookStateUtil
import com.example.ebook.util.FileDownloader
import com.example.ebook.util.serverAddress
import com.example.ebook.util.event.MyBookRefreshEvent
import com.example.ebook.util.item.BookInfo

import java.io.IOException
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.text.DecimalFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class OnlineBookAdapter(context: Context, books: ArrayList<BookInfo>, activity: Activity) :
    RecyclerView.Adapter<OnlineBookAdapter.ViewHolder>(), DownloadInterface, View.OnClickListener {

    var context: Context = context
    var activity: Activity = activity
    var books: ArrayList<BookInfo>? = books //全部书籍

    /**
     * One downloader serves every download this adapter starts; onBindViewHolder sets this adapter
     * as its callback.
     */
    private val fileDownloader = FileDownloader(this.context)
    var bookStateUtil: BookStateUtil = BookStateUtil() //书籍状态类
    private val bookDataUtil = BookDataUtil()//书籍数据类
    var alertDialog = AlertDialog.Builder(this.context, R.style.my_dialog).create()


    //创建 ViewHolder 实例
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bookItem: ConstraintLayout = view.findViewById(R.id.item_botton)
        val name: TextView = view.findViewById(R.id.tv_book_name)
        val img: ImageView = view.findViewById(R.id.bookimg)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val imDelete :ImageView = view.findViewById(R.id.iv_delete)
    }

    //创建视图
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //给cardView设置的布局
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_menu, parent, false)
        return ViewHolder(view)
    }

    //书籍网络资源顯示
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Runs on every bind, setting the same adapter each time, so the callback is in place
        // before any download can start from a tap.
        fileDownloader.setCallBack(this)

        val bookId = books?.get(position)!!.bookId
        val name = books?.get(position)!!.displayName
        val options = RequestOptions()
            .skipMemoryCache(true)
        // With skipMemoryCache(true), Glide skips its memory cache for the cover and loads from
        // its disk cache or the network on each bind.
        Glide.with(context).load(serverAddress("https://cdn.bookstore.example/uploadoutput/$bookId/cover.jpg"))
            .fitCenter().apply(options)
            .into(holder.img)

        // The delete icon stays hidden for every row in this list.
        holder.imDelete.visibility =View.GONE

        /*依書籍狀態顯示*/
        if (books!![position].status == bookStateUtil.STATE_DOWLOADING) {
            // Both branches set the background and the alpha, because a recycled holder keeps
            // whatever the previous row left on it.
            holder.tvStatus.background =
                context.getDrawable(R.drawable.btn_book_downloading_state)
            holder.bookItem.alpha = 0.6f
        } else {
            holder.tvStatus.background = context.getDrawable(R.drawable.btn_book_state)
            holder.bookItem.alpha = 1f
        }

        holder.tvStatus.text = books!![position].status
        holder.name.text = name

        /*點擊書櫃*/
        holder.bookItem.setOnClickListener {
            //未下過書才走這
            if (bookStateUtil.isBookInBookcase(bookId) ==-1){
                // Only taps on books for which isBookInBookcase returns -1 get here; the BookInfo
                // is captured now, because the list may change before the network work ends.
                val book = books!![position]
                // Connections are opened on the IO dispatcher, since network calls cannot run on
                // the main thread.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        //使用协程取得网络资讯
                        var bookConnection: HttpURLConnection = bookDataUtil.getBookFileConnect(
                            book.bookId,
                            bookDataUtil.TYPE_BOOK
                        )
                        var dataConnection: HttpURLConnection = bookDataUtil.getBookFileConnect(
                            book.bookId,
                            bookDataUtil.TYPE_DATA)
                        // The interactive part is looked up by interactiveObjectId, while the
                        // other three parts use bookId.
                        var interConnection: HttpURLConnection = bookDataUtil.getBookFileConnect(
                            book.interactiveObjectId,
                            bookDataUtil.TYPE_INTER
                        )
                        var mediaConnection: HttpURLConnection = bookDataUtil.getBookFileConnect(
                            book.bookId,
                            bookDataUtil.TYPE_MEDIA
                        )
                        // Only the book file's response code decides between the dialog and the
                        // toast; the other three lengths are taken as reported.
                        if(bookConnection.responseCode == HttpURLConnection.HTTP_OK){
                            Log.e("bookConnection",bookConnection.contentLengthLong.toString())
                            Log.e("dataConnection",dataConnection.contentLengthLong.toString())
                            Log.e("interConnection",interConnection.contentLengthLong.toString())
                            Log.e("mediaConnection",mediaConnection.contentLengthLong.toString())
                            //設定書籍的大小
                            book.bookSize = bookConnection.contentLengthLong
                            book.dataSize = dataConnection.contentLengthLong
                            book.interSize = interConnection.contentLengthLong
                            book.mediaSize = mediaConnection.contentLengthLong
                            // The total is the sum of the four part sizes, e.g. 2,000,000 +
                            // 300,000 + 100,000 + 600,000 = 3,000,000 bytes.
                            book.totalSize = bookConnection.contentLengthLong +
                                    dataConnection.contentLengthLong + interConnection.contentLengthLong +
                                    mediaConnection.contentLengthLong
                            // the list may have changed since the tap: ask for the book where it stands now
                            withContext(Dispatchers.Main) {
                                val pos = getBookPos(book)
                                // A result of -1 means the book is no longer in the list, and no
                                // dialog is shown.
                                if (pos > -1) showDialog(book.totalSize, pos)
                            }
                        }else{
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.msg_book_not_open),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        // This releases all four connections once their lengths have been read or
                        // the toast has been queued.
                        listOf(bookConnection, dataConnection, interConnection, mediaConnection).forEach { it.disconnect() }
                    } catch (e: IOException) {
                        // offline or the server unreachable: the book can't be opened now
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, context.getString(R.string.msg_book_not_open), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

    }

    //列表大小
    override fun getItemCount(): Int {
        // Throws if books is null.
        return books!!.size
    }

    //進度條顯示
    override fun getDownloadProcess(process: Float, filename: String) {
        // The progress value covers only the current file, so the sizes of the parts finished
        // before it are added. For example, at 150,000 into the data file with a 50,000 cover and
        // a 2,000,000 book file, totalProcess is 2,200,000.
        val downloadingBook = bookStateUtil.downloadBooks[0]
        var totalProcess = process

        /*加上前面已下載檔案的大小*/
        if (filename.contains("books")) {
            totalProcess += downloadingBook.coverSize.toFloat()
        }
        if (filename.contains("data")) {
            totalProcess += (downloadingBook.coverSize + downloadingBook.bookSize).toFloat()
        }
        if (filename.contains("interactiveObjects")) {
            totalProcess += (downloadingBook.coverSize + downloadingBook.bookSize +
                    downloadingBook.dataSize).toFloat()
        }
        if (filename.contains("media")) {
            totalProcess += (downloadingBook.coverSize + downloadingBook.bookSize +
                    downloadingBook.dataSize + downloadingBook.interSize).toFloat()
        }
        /*換算百分比*/
        val showTotal = downloadingBook.downloadPercent.toInt() / 3
        if (showTotal != (totalProcess / downloadingBook.totalSize * 100).toInt() / 3) {
            Log.e("totalProcess",totalProcess.toString())
            // downloadPercent is stored as integer text, because the next callback parses it with
            // toInt.
            downloadingBook.downloadPercent =
                (totalProcess / downloadingBook.totalSize * 100).toInt().toString()
            // Listeners get the book, true, and its bookcase index. setMybook then records the
            // same percentage in the bookcase state.
            EventBus.getDefault().post(
                MyBookRefreshEvent(
                    downloadingBook,
                    true,
                    bookStateUtil.isBookInBookcase(downloadingBook.bookId)
                )
            )
            bookStateUtil.setMybook(downloadingBook, bookStateUtil.isBookInBookcase(downloadingBook.bookId))
        }
    }

    /*下載檔案*/
    override fun getDownloadFile(file: String) {

        // Called when a file finishes. The finished path chooses the next part, and the first
        // matching keyword wins, so "myshelf" (the cover) is tested before "books", "data",
        // "interactiveObjects" and "media".
        val downloadingBook = bookStateUtil.downloadBooks[0]

        if (file.contains("myshelf")) {
            bookDataUtil.downloadFile(
                fileDownloader,
                downloadingBook,
                bookDataUtil.TYPE_BOOK
            )
        } else if(file.contains("books")){
            bookDataUtil.downloadFile(
                fileDownloader,
                downloadingBook,
                bookDataUtil.TYPE_DATA
            )
        }else if (file.contains("data")){
            bookDataUtil.downloadFile(
                fileDownloader,
                downloadingBook,
                bookDataUtil.TYPE_INTER
            )
        }else if (file.contains("interactiveObjects")){
          bookDataUtil.downloadFile(
                fileDownloader,
                downloadingBook,
                bookDataUtil.TYPE_MEDIA
            )
        }else if (file.contains("media")){
            // A finished media file is the last part, so the download is marked complete here
            // instead of starting another file.
            bookStateUtil.setDownloadComplete()
        }
    }

    /*下載失敗*/
    override fun getDownloadFail(file: String) {
        // The toast is posted through runOnUiThread, so this callback can be delivered from any
        // thread.
        activity.runOnUiThread {
            Toast.makeText(
                context,
                context.getString(R.string.msg_download_fail),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onClick(v: View?) {
        TODO("Not yet implemented")
    }

    /*顯示是否下載dialog*/
    private fun showDialog(size: Long, position: Int) {
        // With CEILING rounding, "#.##" rounds up to two decimals, e.g. 1.231 becomes 1.24. The
        // formatter, the position and the size are handed to ShowDownloadDialogRunnable.
        val decimalFormat = DecimalFormat("#.##")
        Log.d("position", "$position")
        decimalFormat.roundingMode = RoundingMode.CEILING
        activity.runOnUiThread(
            ShowDownloadDialogRunnable(
                this,
                position, decimalFormat, size
            )
        )
    }

    /*讓按鈕變成下載中*/
    fun setDownloadState(book: BookInfo) {
        // The whole list is redrawn so the changed row picks up the downloading background and the
        // 0.6 alpha.
        bookStateUtil.setDownloading(book)
        notifyDataSetChanged()
    }

    /*重置書籍狀態*/
    fun checkBookState() {
        // After bookStateReset, every row is rebound so that its label shows the reset state.
        bookStateUtil.bookStateReset()
        notifyDataSetChanged()
    }

    /**
     * Starts the chain with the cover; each later part is started from getDownloadFile. Requires
     * downloadBooks to be non-empty.
     */
    fun downloadBook() {
        bookDataUtil.downloadFile(
            fileDownloader,
            bookStateUtil.downloadBooks[0],
            bookDataUtil.TYPE_COVER
        )
    }

    /**
     * Empties the list without notifying the adapter. The rows are redrawn by the next notify
     * call, such as the one in addBook.
     */
    fun clearBook() {
        books?.let {
            it.clear()
        }
    }

    fun addBook(newBooks: ArrayList<BookInfo>) {
        for (i in 0 until newBooks.size) {
            // Each incoming book's state is synced before it is added, so the labels reflect the
            // bookcase and any running download on the first bind.
            bookStateUtil.syncBookState(newBooks[i])
        }
        /*加入更新資料*/
        books?.let {
            it.addAll(newBooks)
        }
        notifyDataSetChanged()
    }


    /**
     * Replaces the entry with the same bookId and redraws only that row. A book that is not in the
     * list is ignored.
     */
    fun updateBookData(book:BookInfo){
        val pos = getBookPos(book)
        if(pos>-1){
            books!![pos] = book
            notifyItemChanged(pos)
        }
    }

    /**
     * Does a linear scan and returns the first index whose bookId matches, or -1 if none does.
     */
    private fun getBookPos(book: BookInfo):Int{
        val count = books!!.size
        for(i in 0 until count){
            if(books!![i].bookId == book.bookId){
                return i
            }
        }
        return -1
    }


}
