/*
 * Shows the user's own books in a five-column grid read from Hawk under "ownBooks", and swaps in
 * an empty placeholder when there are none. The fragment builds a MainAdapter over that list,
 * listens on EventBus between onStart and onStop, and answers EmptyViewEvent by toggling grid and
 * placeholder, and MyBookRefreshEvent by redrawing one item or all. The adapter binds each book's
 * cover, status and download progress, and offers delete only to books in the open state. A
 * confirmed delete removes the entry and the book's folders under the app's external files
 * directory, then posts EmptyViewEvent so the fragment checks for emptiness again.
 */
package com.example.ebook.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.ebook.R
import com.example.ebook.interface_.deleteinterface
import com.example.ebook.interface_.unZipinterface
import com.example.ebook.util.BookDataUtil
import com.example.ebook.util.BookStateUtil
import com.example.ebook.util.FileHelper
import com.example.ebook.util.serverAddress
import com.example.ebook.util.event.EmptyViewEvent
import com.example.ebook.util.event.MyBookRefreshEvent
import com.example.ebook.util.item.BookInfo
import com.example.ebook.util.item.JsonReader
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.orhanobut.hawk.Hawk
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements deleteinterface so the adapter can call back after it removes a cover file.
 */
class DashboardFragment : Fragment(), deleteinterface{
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var emptyView: LinearLayout
    /**
     * The adapter receives this list at creation; onResume replaces this field, while the adapter
     * reloads its own list separately through updateBookData.
     */
    var books = ArrayList<BookInfo>()
    lateinit var adapter: MainAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_online_book, container, false)
        val mLayoutManager = GridLayoutManager(context, 5)
        mRecyclerView = view.findViewById(R.id.recyclerview)
        emptyView = view.findViewById(R.id.ll_no_have_book)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.addItemDecoration(SpacesItemDecoration(25))
        // Hawk returns the supplied empty list when nothing is stored under "ownBooks", so a first
        // run shows the placeholder.
        books = Hawk.get("ownBooks", ArrayList<BookInfo>())


        // The adapter is built only while the fragment is attached to an activity; otherwise the
        // expression is null and the !! throws NullPointerException.
        adapter = (if (activity != null){
            MainAdapter(
                books,
                requireContext(),
                Activity()
            )

        }else{
            null
        })!!
        // Must happen before any delete, because deleteBook dereferences this callback with !!.
        adapter.setinterface(this)
        mRecyclerView.adapter = adapter
        emptyView.setOnClickListener(SwitchToOnlineBookListener)
        return view
    }
    override fun onStart() {
        super.onStart()
        // Registering in onStart replays the latest sticky EmptyViewEvent and MyBookRefreshEvent
        // each time the fragment becomes visible; unregistering in onStop stops delivery while
        // hidden.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the stored list, has the adapter reload its own copy, then posts EmptyViewEvent.
        // onStart has already registered, so this main-thread post reaches onEmptyViewEvent at
        // once.
        books = Hawk.get("ownBooks", ArrayList<BookInfo>())
        adapter.updateBookData()
        EventBus.getDefault().post(EmptyViewEvent())
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEmptyViewEvent(event: EmptyViewEvent) {
        // Uses the adapter's count rather than the books field, since the two lists can differ
        // after a delete or reload.
        if (adapter.itemCount == 0) {
            emptyView.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBookRefreshEvent(event: MyBookRefreshEvent) {
        // The event's flag picks a single-item replacement at refreshPos; otherwise the whole grid
        // is redrawn.
        if (event.isItemRefresh) {
            adapter.setBookInfo(event.bookInfo, event.refreshPos)
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The path argument is not used; the redraw is run on the main thread whichever thread calls
     * in.
     */
    override fun deletefile(file: String) {
        requireActivity().runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    class MainAdapter (var ownBooks: ArrayList<BookInfo>, var context : Context, var activity: Activity) : RecyclerView.Adapter<MainAdapter.ViewHolder>(), unZipinterface {

        var deleteinterface: deleteinterface? = null


        /**
         * Supplies the state constants compared in binding and checkFile, and the list removal
         * used by deleteBook.
         */
        var bookState = BookStateUtil()
        lateinit var handler: Handler
        /**
         * Created once and reused by showInstallDialog, so repeated calls reshow the same dialog
         * instance.
         */
        var installDialog: AlertDialog = AlertDialog.Builder(context, R.style.my_dialog).create()
        var bookDataUtil = BookDataUtil()


        /**
         * Looks up the item_menu child views once per holder so rebinding does not search the view
         * tree again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val view = view
            val ivDelete: ImageView = view.findViewById(R.id.iv_delete)
            val tvStatus: TextView = view.findViewById(R.id.tv_status)
            val bookItem: ConstraintLayout = view.findViewById(R.id.item_botton)
            val tvBookName: TextView = view.findViewById(R.id.tv_book_name)
            val bookImg: ImageView = view.findViewById(R.id.bookimg)
            val circularProgressBar: CircularProgressBar = view.findViewById(R.id.circularProgressBar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val view: View = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_menu,
                    parent, false
                )
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return ownBooks.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            //用Glide加載代替圖片
            val bookId = ownBooks[position].bookId
            val displayName = ownBooks[position].displayName
            // Example: for bookId "123" this gives the external files directory for the
            // storage-state type plus "/books/123"; the cover folder below ends in "/myshelf/".
            val filePath =
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/books/" + bookId
            val fileBook = File(filePath)

            val coverFiles = File(
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/myshelf" + "/"
            )

            // Skipping the memory cache makes every bind load the cover again rather than reuse an
            // in-memory copy.
            val options = RequestOptions()
                .skipMemoryCache(true)

            Glide.with(context)
                .load(serverAddress("https://cdn.bookstore.example/uploadoutput/" + bookId + "/cover.jpg"))
                .apply(options)
                .into(holder.bookImg)
            holder.tvStatus.text = ownBooks[position].status
            // Holders are recycled, so both branches must reset visibility and alpha. Downloading
            // items hide the status text, show the progress ring and dim to 0.6; the 0 ms duration
            // makes the ring jump straight to the percentage.
            if (ownBooks[position].isDownload) {
                if (holder.tvStatus.visibility == View.VISIBLE) {
                    holder.tvStatus.visibility = View.GONE
                }
                if (holder.circularProgressBar.visibility == View.GONE) {
                    holder.circularProgressBar.visibility = View.VISIBLE
                }
                if (holder.bookItem.alpha == 1.0f) {
                    holder.bookItem.alpha = 0.6f
                }
                holder.circularProgressBar.setProgressWithAnimation(ownBooks[position].downloadPercent.toFloat(), 0L)
            } else {
                holder.tvStatus.text = ownBooks[position].status
                if (holder.circularProgressBar.visibility == View.VISIBLE) {
                    holder.circularProgressBar.visibility = View.GONE
                }
                if (holder.tvStatus.visibility == View.GONE) {
                    holder.tvStatus.visibility = View.VISIBLE
                }
                if (holder.bookItem.alpha == 0.6f) {
                    holder.bookItem.alpha = 1.0f
                }
            }
            // The delete icon appears only for books in the open state, so only those can reach
            // showDeleteDialog.
            if (ownBooks[position].status == bookState.STATE_OPEN) {
                holder.ivDelete.visibility = View.VISIBLE
            } else {
                holder.ivDelete.visibility = View.GONE
            }
            holder.tvBookName.text = displayName
            // The listener captures the position at bind time; deleteBook calls
            // notifyDataSetChanged, so every item is rebound with current positions after a
            // removal.
            holder.ivDelete.setOnClickListener {
                showDeleteDialog(bookId, position, coverFiles, displayName)
            }

            // A fresh FileHelper is made per bind with this adapter as its unzip callback;
            // getUnzipprocess here does nothing.
            val helper = FileHelper()
            helper.setZipCallBack(this)
            holder.bookItem.setOnClickListener(
                MyBookClickListener(
                    this,
                    position,
                    fileBook,
                    bookId,
                    helper
                )
            )
        }

        // 0 when the book folder holds a single entry or the book is still marked for install
        fun checkFile(file: File, position: Int): Int {
            // list() is null when the folder is missing or unreadable. Example: one entry gives 0;
            // three entries with a non-install status give 1; a missing folder gives 1 unless the
            // status is install.
            val list = file.list()
            if ((list != null && list.size == 1) || ownBooks[position].status == bookState.STATE_INSTALL) {
                return 0
            }
            return 1
        }

        fun setinterface(deleteinter: deleteinterface) {
            deleteinterface = deleteinter

        }

        /**
         * Runs on the activity's UI thread so it can be called from a background thread. Title and
         * buttons are hidden and the dialog is not cancelable, so back press and outside taps do
         * not close it.
         */
        fun showInstallDialog() {
            activity.runOnUiThread {
                val layInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val installView = layInflater.inflate(R.layout.dialgo_confirm_download_book, null)
                val dialogMessage = installView.findViewById<TextView>(R.id.dialog_message)
                val title = installView.findViewById<TextView>(R.id.title)
                title.visibility = View.GONE
                installView.findViewById<LinearLayout>(R.id.ll_button).visibility = View.GONE
                dialogMessage.text = context.getString(R.string.msg_installing)
                installDialog.setCancelable(false)
                installDialog.setView(installView)
                installDialog.show()
            }
        }

        /**
         * Builds a new single-button dialog on each call; confirm only dismisses it. There is no
         * thread hop here, so callers must be on the main thread.
         */
        fun showCancelDialog() {
            val layInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val DialogView = layInflater.inflate(R.layout.dialgo_confirm_download_book, null)
            val builder = AlertDialog.Builder(context, R.style.my_dialog)
            val cancelDialog = builder.create()

            val confirmBtn = DialogView.findViewById<Button>(R.id.confirm_btn)
            val dialogMessage = DialogView.findViewById<TextView>(R.id.dialog_message)
            val cancelBtn = DialogView.findViewById<Button>(R.id.cancel_btn)
            cancelBtn.visibility = View.GONE
            confirmBtn.setOnClickListener(DismissDialogListener(cancelDialog))
            dialogMessage.text = context.getString(R.string.msg_not_install)
            cancelDialog.setView(DialogView)
            cancelDialog.show()
        }

        /**
         * The dialog is dismissed before deleteBook runs, so it is gone while the files are
         * removed.
         */
        private fun showDeleteDialog(
            bookId: String?,
            position: Int,
            coverFiles: File,
            displayName: String?
        ) {
            val layInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val DialogView = layInflater.inflate(R.layout.dialgo_confirm_download_book, null)
            val builder = AlertDialog.Builder(context, R.style.my_dialog)
            val deleteDialog = builder.create()
            val confirmbtn = DialogView.findViewById<Button>(R.id.confirm_btn)
            val cancelbtn = DialogView.findViewById<Button>(R.id.cancel_btn)
            val title = DialogView.findViewById<TextView>(R.id.title)
            val dialogMessage = DialogView.findViewById<TextView>(R.id.dialog_message)

            confirmbtn.setOnClickListener {
                deleteDialog.dismiss()
                deleteBook(bookId, position, coverFiles, displayName)
            }
            cancelbtn.setOnClickListener(DismissDialogListener(deleteDialog))
            title.text = context.getString(R.string.title_delete_book)
            dialogMessage.text = context.getString(R.string.msg_delete_book)
            deleteDialog.setView(DialogView)
            deleteDialog.show()
        }


        override fun getUnzipprocess(filename: String) {}


        /**
         * The entry is removed and the grid redrawn before any file work, so the item disappears
         * even if later steps fail.
         */
        private fun deleteBook(
            bookId: String?,
            position: Int,
            coverFiles: File,
            displayName: String?
        ) {
            bookState.deleteMyBook(ownBooks, position)
            notifyDataSetChanged()
            var uuid = ""
            // The book's product_item.json supplies interactiveObjectId; on a JSONException uuid
            // stays empty and the interactive-objects folder is left alone.
            try {
                val jsonReader = JsonReader(context)
                val strJson = jsonReader.getStringFromFile(
                    context.getExternalFilesDir(Environment.getExternalStorageState())
                        .toString() + "/books/" + bookId + "/" + "product_item" + ".json"
                )
                val jsonObject = JSONObject(strJson)
                uuid = jsonObject.getString("interactiveObjectId")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val filePath =
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/books/" + bookId
            val fileData =
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/data/" + bookId
            val fileInteractiveObjects =
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/interactiveObjects/" + uuid
            val fileMedia =
                context.getExternalFilesDir(Environment.getExternalStorageState())
                    .toString() + "/media/" + bookId
            val fileBook = File(filePath)
            val deleteData = File(fileData)
            val deleteInteractiveObjects = File(fileInteractiveObjects)
            val deleteMedia = File(fileMedia)
            // Cover files are named bookId_displayName.jpg, e.g. "123_Math.jpg" inside the myshelf
            // folder.
            val coverfile = coverFiles.absolutePath + "/" + bookId + "_" + displayName + ".jpg"
            val file = File(coverfile)
            if (file.exists()) {
                Log.d(
                    "delete",
                    coverFiles.absolutePath + "/" + bookId + "_" + displayName + ".jpg"
                )
                // The fragment is told only when the cover file was actually deleted.
                if (file.delete()) {
                    deleteinterface!!.deletefile(coverFiles.absolutePath + "/" + bookId + "_" + displayName + ".jpg")
                } else {
                    Log.d("delete", "failllllll")
                }
            }
            // Each folder is removed only if it exists and is a directory; deleteRecursively
            // deletes children before the folder itself.
            if (fileBook.exists() && fileBook.isDirectory) {
                fileBook.deleteRecursively()
            }
            if (deleteData.exists() && deleteData.isDirectory) {
                deleteData.deleteRecursively()
            }
            // The empty check matters: with uuid "" the path ends in "/interactiveObjects/" and
            // would name the whole parent folder.
            if (uuid.isNotEmpty() && deleteInteractiveObjects.exists() && deleteInteractiveObjects.isDirectory) {
                deleteInteractiveObjects.deleteRecursively()
            }
            if (deleteMedia.exists() && deleteMedia.isDirectory) {
                deleteMedia.deleteRecursively()
            }
            // Lets the fragment switch to the placeholder once the last book is gone.
            EventBus.getDefault().post(EmptyViewEvent())
        }



        /**
         * ArrayList.set throws IndexOutOfBoundsException when position is outside the list, so
         * refreshPos must index the adapter's current list.
         */
        fun setBookInfo(bookInfo: BookInfo, position: Int) {
            ownBooks.set(position, bookInfo)
            notifyItemChanged(position)
        }

        /**
         * Replaces the list reference with the one stored under "ownBooks", or an empty list when
         * nothing is stored, then redraws every item.
         */
        fun updateBookData() {
            ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
            notifyDataSetChanged()
        }
    }
}
