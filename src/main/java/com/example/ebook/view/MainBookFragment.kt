/*
 * Shows online books in a five-column grid and pages through them with ApiBookData. Results and
 * other updates arrive as sticky EventBus events on the main thread. The fragment receives them
 * only between onStart and onStop. The fields page, isLoading, isSearch and searchTags are shared
 * by the scroll listener, loadMore and the search event, so together they decide which request is
 * sent next. onCreateView also starts a local web service thread, which reads book files through
 * jsonReader.
 */
package com.example.ebook.view

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.ebook.R
import com.example.ebook.interface_.BaseFragment
import com.example.ebook.util.ApiBookData
import com.example.ebook.util.adapter.OnlineBookAdapter
import com.example.ebook.util.event.BookDownloadEvent
import com.example.ebook.util.event.BookListEvent
import com.example.ebook.util.event.BookRefreshEvent
import com.example.ebook.util.event.BookSearchApiEvent
import com.example.ebook.util.item.BookInfo
import com.example.ebook.util.item.JsonReader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainBookFragment:Fragment(),BaseFragment {
    /**
     * Set when a request is sent and cleared by onBooklistEvent, which stops the scroll listener
     * from sending duplicate requests.
     */
    private var isLoading = false

    var isSearch = false
    private var searchTags = arrayOf<String>()
    private var books = ArrayList<BookInfo>()
    private lateinit var mRecyclerView: RecyclerView
    lateinit var jsonReader:JsonReader
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Pages already requested; the next request starts at page * loadNum.
     */
    private var page = 0
    lateinit var onlineBookAdapter: OnlineBookAdapter
    private lateinit var emptyView: ImageView
    var act = Activity()
    var loadNum = 50
    /**
     * Replaced by the server's total; the scroll listener stops loading once maxbook items are
     * reached.
     */
    var maxbook = 30

    override fun onStart() {
        super.onStart()
        // Registering here also delivers any sticky events that were posted before the fragment
        // started.
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_online_book, container, false)
        initView(view)
        initWebService()
        return view
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBooklistEvent(booklist: BookListEvent?) {
        isLoading = false
        // A response without books appends an empty list, so the visible list stays as it was.
        onlineBookAdapter.addBook(booklist!!.response?.data?.books ?: ArrayList())
        // Keeps the previous total when the response carries none.
        maxbook = booklist.response?.data?.total ?: maxbook
        val booklistNow = onlineBookAdapter.books!!
        if(booklistNow.size != 0) {
            emptyView.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE

        } else {
            emptyView.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBookRefreshEvent(refreshEvent: BookRefreshEvent) {
        // Updates a single book when isItemRefresh is set; otherwise it redraws every row.
        if (refreshEvent.isItemRefresh) {
            onlineBookAdapter.updateBookData(refreshEvent.book)
        }
        else {
            onlineBookAdapter.notifyDataSetChanged()

        }
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBookDownloadEvent(bookDownloadEvent: BookDownloadEvent?) {
        onlineBookAdapter.updateBookData(bookDownloadEvent!!.book)
        onlineBookAdapter.downloadBook()

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBookSearchApiEvent(bookSearchApiEvent: BookSearchApiEvent) {
        // The first page is requested below at offset 0, so page starts at 1 and the next loadMore
        // uses offset loadNum.
        page = 1
        isLoading = true
        onlineBookAdapter.clearBook()
        isSearch = !bookSearchApiEvent.isAllBook
        searchTags = bookSearchApiEvent.tags
        // isSearch was just set to the opposite of isAllBook, so both terms test the same case.
        if(bookSearchApiEvent.isAllBook || !isSearch) {
            ApiBookData.get().updateBookList(0, loadNum)
        }
        else {
            ApiBookData.get().searchBookList(0,loadNum,bookSearchApiEvent.tags)

        }

    }

    override fun initView(view: View) {
        mRecyclerView = view.findViewById(R.id.recyclerview)
        emptyView = view.findViewById(R.id.iv_no_book)
        // GridLayoutManager is a LinearLayoutManager, so it fits the layoutManager field the
        // scroll listener reads.
        layoutManager =  GridLayoutManager(context,5)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.addItemDecoration(SpacesItemDecoration(25))

        addScrollerListener()
        onlineBookAdapter = OnlineBookAdapter(requireContext(),books,act)

        mRecyclerView.adapter = onlineBookAdapter
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        // Requests the first page at offset 0; the page++ below makes the next load start at 50.
        ApiBookData.get().updateBookList(0, loadNum)
        ApiBookData.get().getFilterTag()
        page++
        onlineBookAdapter.checkBookState()


    }
    private fun addScrollerListener() {
        mRecyclerView.addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                // For example, with 50 items loaded, last fully visible index 49 and maxbook 120,
                // the check 49 < 119 passes and loadMore runs.
                if (!isLoading && lastVisibleItemPosition == onlineBookAdapter.itemCount - 1 && lastVisibleItemPosition < maxbook - 1 ) {
                    Log.e("數量","$lastVisibleItemPosition")
                    loadMore()
                    // The flag stays set until the next BookListEvent clears it.
                    isLoading = true
                }
            }
        })
    }
    private fun initWebService() {
        // The storage-state string is used as the subdirectory name; BooksHandler looks for books
        // under this path.
        val externalfilePath = requireContext().getExternalFilesDir(Environment.getExternalStorageState()).toString()
        // Set before the server thread starts, because the handlers read files through it.
        jsonReader = JsonReader(requireContext())
        val assetsManager = requireContext().assets
        // The local web service runs on its own thread
        val httpServer =
            Thread( WebServiceRunnable(this, externalfilePath, assetsManager))
        httpServer.start()

    }

    private fun loadMore() {
        // With page 1 and loadNum 50, this fetches items 50 to 99. A search keeps the tags from
        // the last BookSearchApiEvent.
        if (isSearch) ApiBookData.get().searchBookList(page * loadNum, loadNum, searchTags)
        else ApiBookData.get().updateBookList(page * loadNum, loadNum)
        page++
    }


}
