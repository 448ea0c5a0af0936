/*
 * Answers a request with a JSON array built from every folder under the books directory that holds
 * a book.json. When the same folder also holds a product_item.json, the two objects are merged,
 * and book.json's values win on shared keys. File contents are read through the fragment's
 * jsonReader, so that field must be set before a request comes in. The array is sent back as one
 * string.
 */
package com.example.ebook.view

import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Responds with the book.json of every downloaded book, merged into its product_item.json when that exists
internal class BooksHandler(
    private val fragment: MainBookFragment,
    private val externalfilePath: String
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, it: Unit) {
        val booksPath = "$externalfilePath/books/"
        // listFiles returns null when the directory is missing or cannot be read; the loop is then
        // skipped and the reply is "[]".
        val book_list = File(booksPath).listFiles()
        val listData: MutableList<JSONObject> = ArrayList()
        if (book_list != null) {
            for (book in book_list) {
                val bookname = book.name
                var json = externalfilePath + "/books/" + bookname + "/book.json"
                val bookFile = File(json)
                json = externalfilePath + "/books/" + bookname + "/product_item.json"
                val onlineFile = File(json)
                // Folders that hold only product_item.json, or neither file, add nothing to the
                // list.
                if (bookFile.exists() && onlineFile.exists()) {
                    try {
                        val jsonObject1 =
                            JSONObject(fragment.jsonReader.getStringFromFile(externalfilePath + "/books/" + bookname + "/product_item.json"))
                        val jsonObject2 =
                            JSONObject(fragment.jsonReader.getStringFromFile(externalfilePath + "/books/" + bookname + "/" + "book.json"))
                        // Copies every book.json key over product_item.json. For example,
                        // {"title":"A","price":1} merged with {"title":"B"} gives
                        // {"title":"B","price":1}.
                        val sIter = jsonObject2.keys()
                        while (sIter.hasNext()) {
                            val k = sIter.next()
                            val v = jsonObject2[k]
                            jsonObject1.put(k, v)
                        }
                        listData.add(jsonObject1)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else if (bookFile.exists()) {
                    try {
                        val jsonObject2 =
                            JSONObject(fragment.jsonReader.getStringFromFile(externalfilePath + "/books/" + bookname + "/" + "book.json"))
                        listData.add(jsonObject2)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Books appear in the order that listFiles returned their folders.
        context.call.respond(JSONArray(listData).toString())
    }
}
