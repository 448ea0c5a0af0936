/*
 * Serves a raw file from one book's folder under the storage data directory, named by the book id
 * and the trailing route segments. The file is sent as bytes only if its canonical path stays
 * inside the data directory.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.http.HttpStatusCode
import io.ktor.request.path
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.io.readBytes

suspend fun bookDataRoute(
    context: PipelineContext<Unit, ApplicationCall>,
    storageBasePath: String
) {
    Log.e("/data/{bookid}/{param...}","RUN")
    val urlList = context.context.request.path().split("/")
    var urlPath = ""
    // Rebuild the trailing path from the captured segments
    for(parameters in context.context.parameters.getAll("param")!!.withIndex()) {
        urlPath+="/${parameters.value}"
    }
    val dataDir = File("$storageBasePath/data").canonicalFile
    // urlPath starts with a slash, so b1 with segments OEBPS and c.xhtml gives
    // data/b1//OEBPS/c.xhtml, and canonicalFile collapses the doubled slash.
    val requestedFile = File("$storageBasePath/data/${context.context.parameters["bookid"]}/$urlPath").canonicalFile
    // Adding the separator stops a sibling folder such as data2 from matching, and a path that
    // climbs out through .. gets a 404.
    if (!requestedFile.path.startsWith(dataDir.path + File.separator)) {
        context.context.respond(HttpStatusCode.NotFound)
        return
    }
    val bytes = requestedFile.readBytes()
    context.context.respondBytes(bytes)
}
