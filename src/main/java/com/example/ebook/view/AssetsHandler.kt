/*
 * Reads a file from the server's assets folder, at the path given by the catch-all route
 * parameters, and responds with its raw bytes.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.assetsHandler(server: WebServiceRunnable) {
    Log.e("/{params...}","RUN")
    // The !! throws if no "params" values are bound. Segments are joined with "/", so
    // ["a","b.png"] becomes "a/b.png".
    val params = call.parameters.getAll("params")!!
    var filepathname = ""
    for (i in 0 until params.size){
        Log.e("{params...}",params[i])
        if (i != 0)
            filepathname = filepathname + "/"
        filepathname = filepathname + params[i]
    }
    Log.e("filepathname",filepathname)
    val stream = server.assetsFolder.open(filepathname)
    // use closes the stream after it is read.
    val bytes = stream.use { it.readBytes() }
    call.respondBytes(bytes)


}
