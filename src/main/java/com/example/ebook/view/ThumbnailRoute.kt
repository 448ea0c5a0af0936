/*
 * Serves the JPEG thumbnail for one page of a book, read from
 * books/{bookid}/thumbnails/{page}.jpg, with the page taken from the query string.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.io.readBytes

internal class ThumbnailRoute(private val storageBasePath: String){
    suspend fun PipelineContext<Unit, ApplicationCall>.handle(){
        Log.e("/thumbnail/{bookid}", "RUN")

        // The page value is inserted as is, so page=3 reads thumbnails/3.jpg; the !! throws when
        // page is absent.
        val file = File(
            storageBasePath + "/books/" + call.parameters["bookid"] + "/thumbnails/" + call.request.queryParameters["page"]!! + ".jpg"
        )

        // Containment is checked against the books directory, not the thumbnails folder.
        if (!isWithin(File(storageBasePath + "/books"), file)) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        val output = file.readBytes()
        call.respondBytes (output, ContentType.Image.JPEG)
    }

    private fun isWithin(base: File, file: File): Boolean =
        file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
}
