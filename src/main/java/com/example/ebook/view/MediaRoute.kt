/*
 * Serves media files stored under media/{bookid}/{mediatype}/ plus any extra path segments, and
 * rejects any path whose canonical form leaves the media directory. The whole file is read into
 * memory and sent with an Accept-Ranges header.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.response.header
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.io.readBytes

internal class MediaRoute(private val storageBasePath: String){
    suspend fun PipelineContext<Unit, ApplicationCall>.handle(){
        Log.e("/media/{bookid}/{mediatype}/{param...}", "RUN")
        // Segments are joined with leading slashes, e.g. ["a", "b.mp3"] becomes "/a/b.mp3".
        val param = call.parameters.getAll("param")!!.run {
            var res = ""
            for (i in this){
                res += "/$i"
            }
            res
        }

        val file = File("${storageBasePath}/media/${call.parameters["bookid"]}/${call.parameters["mediatype"]}$param")
        if (!isWithin(File("${storageBasePath}/media"), file)) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val output = file.readBytes()

        // The header is set before respondBytes, since headers must be in place before the body is
        // sent.
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        call.respondBytes (output)
    }

    private fun isWithin(base: File, file: File): Boolean =
        file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
}
