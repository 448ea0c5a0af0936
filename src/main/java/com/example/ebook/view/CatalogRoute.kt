/*
 * Returns a book's catalog as JSON shaped {"data": [...]}, where the array is content.books from
 * the book's catalog.json. A missing catalog yields an empty array rather than an error, and a
 * path outside the books directory yields 404.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class CatalogRoute(private val fragment: MainBookFragment, private val storageBasePath: String){
    suspend fun PipelineContext<Unit, ApplicationCall>.handle(){
        Log.e("/books/{bookid}/catalog", "RUN")

        try {
            val catalogFile = File(storageBasePath + "/books/" + call.parameters["bookid"] + "/catalog.json")
            if (!isWithin(File(storageBasePath + "/books"), catalogFile)) {
                call.respond(HttpStatusCode.NotFound)
                return
            }


            val resultJson = JSONObject()
            var array = JSONArray()

            Log.e("catalogFile.exists()", "${catalogFile.exists()}")
            // When the file is absent, the initial empty JSONArray is sent, giving {"data":[]}.
            if (catalogFile.exists()){
                // The same path as catalogFile is rebuilt, read through the fragment's jsonReader
                // and parsed; getJSONObject and getJSONArray throw JSONException if a key is
                // missing.
                val strCatalogs = fragment.jsonReader.getStringFromFile(storageBasePath + "/books/" + call.parameters["bookid"] + "/catalog.json")
                val catalogJson = JSONObject(strCatalogs)
                val content = catalogJson.getJSONObject("content")
                array = content.getJSONArray("books")
            }

            resultJson.put("data", array)

            call.respond(resultJson.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun isWithin(base: File, file: File): Boolean =
        file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
}
