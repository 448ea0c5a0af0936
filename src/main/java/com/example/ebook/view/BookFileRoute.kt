/*
 * Serves a file from a book's folder: the route segments are joined onto the book directory, the
 * canonical result must lie under the books directory, and the file's bytes are returned.
 */
package com.example.ebook.view

import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.io.readBytes

internal class BookFileRoute(private val storageBasePath: String){
    suspend fun PipelineContext<Unit, ApplicationCall>.handle(){
        // Each segment gets a leading slash, so ["text", "ch1.html"] becomes "/text/ch1.html".
        val param = call.parameters.getAll("param")!!.run {
            var res = ""
            for (i in this){
                res += "/$i"
            }
            res
        }

        val file = File("${storageBasePath}/books/${call.parameters["bookid"]}$param")
        // Canonical resolution of ".." keeps a path like "1/../../x" from passing the check.
        if (!isWithin(File("${storageBasePath}/books"), file)) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val output = file.readBytes()
        call.respondBytes (output)
    }

    private fun isWithin(base: File, file: File): Boolean =
        file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
}
