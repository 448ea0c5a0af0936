/*
 * Returns one book's bookmarks as a JSON object with a data array and an empty tools array. The
 * book's bookmark.json is read only when it exists and its canonical path lies inside the data
 * directory; otherwise data is empty.
 */
package com.example.ebook.view

import android.util.Log
import com.example.ebook.util.item.JsonReader
import io.ktor.application.ApplicationCall
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

suspend fun bookmarksRoute(
    context: PipelineContext<Unit, ApplicationCall>,
    storageBasePath: String,
    jsonReader: JsonReader
) {
    Log.e("/bookmarks/{bookid}","RUN")
    val bookId = context.context.parameters["bookid"]
    var bookmarkObject = JSONObject()
    try {
        val bookmarkJSONArray = JSONArray()
        val bookmarkFile = File("$storageBasePath/data/$bookId/bookmark.json")
        val dataDir = File("$storageBasePath/data").canonicalFile
        val insideDataDir = bookmarkFile.canonicalFile.path.startsWith(dataDir.path + File.separator)

        Log.e("bookmarkFile", bookmarkFile.toString())

        if (insideDataDir && bookmarkFile.exists()) {
            val strJson = jsonReader.getStringFromFile("$storageBasePath/data/$bookId/bookmark.json")
            val jObj = JSONObject(strJson).getJSONArray("data")
            for (i in 0 until jObj.length()) {
                val jo_inside = jObj.get(i).toString()
                val jsonData = JSONObject(jo_inside).get("id")
                // JSONObject.get returns Any, so this matches only when an entry's id is a string
                // equal to the route's bookid. Other entries are dropped.
                if(jsonData == bookId)
                    bookmarkJSONArray.put(jObj.get(i))
            }
        }
        bookmarkObject.put("data", bookmarkJSONArray)
        bookmarkObject.put("tools", JSONArray())

        context.context.respond(bookmarkObject.toString())
    }
    catch (e: JSONException) {
        e.printStackTrace()
    }
}
