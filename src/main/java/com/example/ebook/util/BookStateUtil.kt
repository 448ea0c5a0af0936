/*
 * Tracks the download and install state of books, kept as display strings in each BookInfo.status,
 * and persists the owned list through Hawk under the "ownBooks" key. Every method reloads ownBooks
 * from Hawk before it works, so the field is only a working copy and the stored list is what
 * counts. downloadBooks is an in-memory queue whose head is the current download: setDownloading
 * appends to it, and setDownloadComplete pops the head and posts a BookDownloadEvent for the next
 * book. EventBus events tell listeners which books to refresh.
 */
package com.example.ebook.util

import android.util.Log
import com.example.ebook.util.event.BookDownloadEvent
import com.example.ebook.util.event.BookRefreshEvent
import com.example.ebook.util.event.MyBookRefreshEvent
import com.example.ebook.util.item.BookInfo
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.EventBus

class BookStateUtil{
    private var isDownloading = false
    /**
     * These status values are compared by equality in syncBookState and bookStateReset, so
     * changing a text also changes which stored books match.
     */
    var STATE_DOWLOAD = "下載"
    var STATE_DOWLOADING = "下載中"
    var STATE_DOWLOADED = "已下載"
    var STATE_OPEN = "打開"
    var STATE_INSTALL = "安裝"
    var STATE_INSTALLING = "安裝中"
    /**
     * Queue of books not yet completed; setDownloadComplete always finishes the head.
     */
    var downloadBooks =  ArrayList<BookInfo>()
    private var ownBooks = ArrayList<BookInfo>()

    fun setDownloading(book: BookInfo){
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())

        if(!isDownloading){
            isDownloading = true
        }
        // There is no check for a book already queued or owned, so calling this twice for the same
        // book adds it twice to both lists.
        downloadBooks.add(book)
        book.status = STATE_DOWLOADING
        book.isDownload = true
        book.downloadPercent = "0"

        ownBooks.add(book)
        Log.e("setDownloading ownbooks",ownBooks.toString())
        Hawk.put("ownBooks", ownBooks)
    }

    // Marks the first queued book as done and starts the next one in the queue
    fun setDownloadComplete(){
        // Requires a non-empty downloadBooks; with an empty queue, downloadBooks[0] throws
        // IndexOutOfBoundsException.
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        // Every owned entry with the head's bookId is set to the install label and saved, and each
        // match posts its own refresh event with its index.
        for (i in ownBooks.indices){
            if (ownBooks[i].bookId == downloadBooks[0].bookId){
                ownBooks[i].status = STATE_INSTALL
                ownBooks[i].isDownload = false
                Log.e("setDownloadComplete ownbooks",ownBooks.toString())
                Hawk.put("ownBooks", ownBooks)
                EventBus.getDefault().post(MyBookRefreshEvent(ownBooks[i],true,i))
            }
        }
        isDownloading = false
        downloadBooks[0].isDownload = false
        // The queued object gets the downloaded label, while the stored copy above gets the
        // install label.
        downloadBooks[0].status = STATE_DOWLOADED
        EventBus.getDefault().post(BookRefreshEvent(true,downloadBooks[0]))
        Log.e("downloadBooks",downloadBooks[0].displayName)
        downloadBooks.remove(downloadBooks[0])
        Log.e("remove","done")
        // If more books are waiting, the new head is marked downloading and announced; with three
        // queued, completing the first announces the second and leaves two.
        if (downloadBooks.size>0){
            isDownloading = true
            downloadBooks[0].status = STATE_DOWLOADING
            EventBus.getDefault().post(BookDownloadEvent(downloadBooks[0]))
        }
        return
    }

    fun setMybook(bookInfo: BookInfo,position: Int){
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        // position must be a valid index of the stored list, or set throws.
        ownBooks[position] = bookInfo
        Log.e("setMybook ownbooks",ownBooks.toString())
        Hawk.put("ownBooks", ownBooks)
    }

    fun setMyBookState(myBooks: ArrayList<BookInfo>,position: Int,state: String){
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        myBooks[position].status = state
        // The caller's list is written back, not the reloaded one, so it replaces the whole stored
        // list.
        Hawk.put("ownBooks", myBooks)

    }

    fun deleteMyBook(myBooks: ArrayList<BookInfo>, position: Int) {
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        // position must point to the same book in both the stored list and myBooks, because the
        // status change and event use the stored entry while the removal uses myBooks.
        ownBooks[position].status = STATE_DOWLOAD
        EventBus.getDefault().post(BookRefreshEvent(true,ownBooks[position]))
        // Removing by element drops the first entry equal to it.
        myBooks.remove(myBooks[position])
        ownBooks.clear()
        ownBooks.addAll(myBooks)
        Log.e("deleteMyBook ownbooks", ownBooks.toString())
        Hawk.put("ownBooks", ownBooks)
    }

    /**
     * Returns the index of the first owned book with this id, or -1 if there is none.
     */
    fun isBookInBookcase(bookId: String):Int{
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        ownBooks.let {books->
            for (i in books.indices){
                if (books[i].bookId == bookId){
                    return i
                }
            }
        }
        return -1}

    fun syncBookState(book: BookInfo) {
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        // Starts at the download label; a matching stored entry with any other status leaves it
        // unchanged, and when several entries match, the last one decides.
        book.status = STATE_DOWLOAD
        for (i in ownBooks.indices){
            if (book.bookId == ownBooks[i].bookId){
                when(ownBooks[i].status){
                    STATE_DOWLOADING->book.status = STATE_DOWLOADING
                    STATE_INSTALL->book.status = STATE_DOWLOADED
                    STATE_INSTALLING->book.status = STATE_DOWLOADED
                    STATE_OPEN->book.status = STATE_DOWLOADED
                }
                // Writes the list back exactly as it was loaded.
                Hawk.put("ownBooks", ownBooks)
            }

        }
    }

    // Drops unfinished downloads and resets interrupted installs
    fun bookStateReset(){
        ownBooks = Hawk.get("ownBooks", ArrayList<BookInfo>())
        // Matches are gathered first and removed afterwards, because removing inside the index
        // loop would shift the indices.
        val deleteBook = ArrayList<BookInfo>()
        for (i in ownBooks.indices){
            when(ownBooks[i].status){
                STATE_DOWLOADING->deleteBook.add(ownBooks[i])
                STATE_INSTALLING->ownBooks[i].status = STATE_INSTALL
            }
        }
        ownBooks.removeAll(deleteBook)
        Hawk.put("ownBooks", ownBooks)
    }

}
