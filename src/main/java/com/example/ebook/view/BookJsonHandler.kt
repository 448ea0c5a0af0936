/*
 * Reads a book's book.json from storage and responds with its pageInfos array, copied into a Gson
 * JsonArray.
 */
package com.example.ebook.view

import com.google.gson.JsonArray
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import org.json.JSONException
import org.json.JSONObject

suspend fun PipelineContext<Unit, ApplicationCall>.bookJsonHandler(server: WebServiceRunnable) {
    val path = server.storageBasePath + "/books/" +
            call.parameters["bookid"] + "/book.json"
    val file = File(path)
    if (!file.exists())
        // When the file is missing, the reply is the absolute path that was looked for, not JSON.
        call.respond(file.absolutePath)
    else {
        try {
            var json = server.jsonReader.getStringFromFile(path)
            var bookInfo = JSONObject(json)
            var JArray = bookInfo.getJSONArray("pageInfos")
            val successObject = JsonArray()
            for (i in 0 until JArray.length()) {
                // Each element is added as its string form, so page objects arrive as quoted JSON
                // text rather than nested objects.
                successObject.add(JArray[i].toString())
            }
            call.respond(successObject)
        }catch (jsonException: JSONException){
            // A malformed file or a missing pageInfos key is only printed, and no response is sent
            // from here.
            jsonException.printStackTrace()
        }
    }
}
