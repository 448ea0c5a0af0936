/*
 * Returns the HTML text of selected book pages as one JSON object keyed by page index. Wanted
 * indexes come from the query string. Each is matched against the pageInfos entries in book.json,
 * and the matching page's html file is read in.
 */
package com.example.ebook.view

import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.response.respond
import io.ktor.util.flattenForEach
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.util.ArrayList
import org.json.JSONObject

suspend fun PipelineContext<Unit, ApplicationCall>.bookPagesHandler(server: WebServiceRunnable) {
    val path = server.storageBasePath + "/books/" + call.parameters["bookid"]
    var pages: MutableList<String>? = null
    pages = ArrayList()
    // Keys are matched by substring, and flattenForEach visits every value of a repeated key, so
    // ?pages=1&pages=3 collects "1" and "3".
    call.request.queryParameters.flattenForEach { k, v ->
        if (k.contains("pages")) {
            pages?.add(v)
        }
    }
    val successObject = JSONObject()
    val file = File("$path/book.json")
    if (pages != null && file.exists()) {
        val pageArray = JSONObject(server.jsonReader.getStringFromFile("$path/book.json")).getJSONArray("pageInfos")
        for (i in pages.indices) {
            for (j in 0 until pageArray.length()) {
                val pageObject = JSONObject(pageArray[j].toString())
                // Indexes are compared as strings, so pageIndex 3 matches "3" but not "03".
                if (pageObject["pageIndex"].toString() == pages[i]) {
                    val htmlPath = pageObject["html"].toString()
                    val htmlFile = File("$path/$htmlPath")
                    // Pages whose html file is absent are left out of the result.
                    if (htmlFile.exists()) {
                        successObject.put(pageObject["pageIndex"].toString(), htmlFile.readText())
                    }
                }
            }
        }
        call.respond(successObject.toString())
    } else {
        // pages is never null here, so this branch runs only when book.json is missing.
        call.respond("{}")
    }
}
