/*
 * Builds download addresses and local storage paths for the parts of a book, picking each one by
 * an integer type code, and passes them to a FileDownloader and a FileHelper. downloadFile takes
 * the size and id for one part from a BookInfo. It then either gives the downloader a URL and a
 * relative target path, or tells it to move on. getZipFilePath and getUnZipPath put the app's
 * external files directory in front of the same relative paths, and unZipFile extracts one archive
 * into the other in the background.
 */
package com.example.ebook.util

import android.content.Context
import android.os.Environment
import android.util.Log
import com.example.ebook.util.item.BookInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookDataUtil{
    var coverBaseUrl:String = serverAddress("https://cdn.ebook.example/uploadoutput/")
    var baseUrl:String = serverAddress("https://release.ebook.example/apps/")
    /**
     * Type codes shared by all the URL and path builders; each when compares the code against
     * these values, and any other code falls through to an empty string.
     */
    var TYPE_COVER:Int = 0
    var TYPE_BOOK:Int = 1
    var TYPE_DATA:Int= 2
    var TYPE_INTER:Int= 3
    var TYPE_MEDIA:Int = 4

    // Opens a HEAD request, so only the response headers are fetched
    private fun urlConnection(urlString: String): HttpURLConnection {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("Charset", "UTF-8")
        conn.requestMethod = "HEAD"
        conn.connect()
        return conn
    }


    /**
     * Appends the id to one of the two base addresses; for example, type TYPE_DATA with id "42"
     * gives baseUrl followed by "42/data.zip".
     */
    private fun getBookUrl(needId:String,type: Int):String{
        return when(type){
            TYPE_COVER-> coverBaseUrl+needId+"/cover.jpg"
            TYPE_BOOK-> coverBaseUrl+needId+".zip"
            TYPE_DATA-> baseUrl+needId+"/data.zip"
            TYPE_INTER-> baseUrl+needId+"/interactiveObjects.zip"
            TYPE_MEDIA-> baseUrl+needId+"/media.zip"
            else -> ""
        }
    }

    /**
     * Gives the directory a part is extracted into, relative to the storage root; bookName is not
     * used here.
     */
    private fun getBookPath(needId:String, bookName:String, type:Int):String{
        return when(type){
            TYPE_COVER-> "myshelf/"
            TYPE_BOOK-> "books/"+needId+"/"
            TYPE_DATA-> "data/"+needId+"/"
            TYPE_INTER-> "interactiveObjects/"+needId+"/"
            TYPE_MEDIA-> "media/"+needId+"/"
            else -> ""
        }

    }

    /**
     * Gives the relative file an archive is written to; a cover is named from both id and display
     * name, so id "42" with name "Intro" becomes "myshelf/42_Intro.jpg".
     */
    private fun getFilePath(needId:String, bookName:String, type:Int):String{
        return when(type){
            TYPE_COVER-> "myshelf/"+needId+"_"+bookName+".jpg"
            TYPE_BOOK-> "books/"+needId+"/books.zip"
            TYPE_DATA-> "data/"+needId+"/data.zip"
            TYPE_INTER-> "interactiveObjects/"+needId+"/interactiveObjects.zip"
            TYPE_MEDIA-> "media/"+needId+"/media.zip"
            else -> ""
        }

    }

    /**
     * Logs the URL, then opens it through urlConnection, so the caller gets a connected HEAD
     * request whose response headers can be read.
     */
    fun getBookFileConnect(bookId:String,type: Int):HttpURLConnection{
        Log.e(type.toString(), getBookUrl(bookId,type))
        return urlConnection(getBookUrl(bookId,type))
    }

    // Downloads the part when it has a size, otherwise skips to the next download
    fun downloadFile(fileDownloader: FileDownloader,bookInfo: BookInfo,type: Int){
        // needId starts as the book id, and only TYPE_INTER switches it to interactiveObjectId,
        // which changes both the URL and the local file name; an unknown type leaves filesize at
        // 0.
        var filesize = 0L
        var needId = bookInfo.bookId
        when(type){
            TYPE_COVER-> {filesize = bookInfo.coverSize
                needId = bookInfo.bookId}
            TYPE_BOOK-> {filesize = bookInfo.bookSize
                needId = bookInfo.bookId}
            TYPE_DATA->{filesize = bookInfo.dataSize
                needId = bookInfo.bookId}
            TYPE_INTER-> {filesize = bookInfo.interSize
                needId = bookInfo.interactiveObjectId}
            TYPE_MEDIA->{filesize = bookInfo.mediaSize
                needId = bookInfo.bookId}
        }

            // A size of zero or less counts as no part to fetch, so the downloader is told to
            // advance, using the path it would have written.
            if (filesize > 0) {
                fileDownloader.downloadByPath(
                    getBookUrl(needId, type),
                    getFilePath(needId, bookInfo.displayName, type)

                )
            } else {
                fileDownloader.getNextDownload(
                    getFilePath(needId, bookInfo.displayName, type)
                )
            }
    }

    /**
     * With type TYPE_DATA and id "42" this gives the external files directory plus
     * "/data/42/data.zip"; because the book name is empty, a cover path becomes "myshelf/42_.jpg".
     */
    fun getZipFilePath(context: Context,type: Int,needId:String):String{

        return context.getExternalFilesDir(Environment.getExternalStorageState()).toString()+"/"+getFilePath(needId,"",type)
    }

    /**
     * Uses the same prefix as getZipFilePath but ends in the extraction directory, for example
     * "/data/42/" for the same input.
     */
    fun getUnZipPath(context: Context, type: Int, needId:String):String{

        return context.getExternalFilesDir(Environment.getExternalStorageState()).toString()+"/"+getBookPath(needId,"",type)
    }

    // Unzips in the background, then deletes the archive on the main thread
    fun unZipFile(path: String,unZipPath:String,fileHelper: FileHelper) {
        GlobalScope.launch(Dispatchers.IO) {
            fileHelper.unzip(path, unZipPath)
            // The delete runs only after unzip returns, so the archive stays in place while it is
            // being read.
            withContext(Dispatchers.Main) {
                File(path).delete()
            }
        }
    }
}
