/*
 * Serves an asset file whose path is built from the route segments. Paths starting with one of a
 * fixed set of folders are moved under "assets/". SVG files are sent with the SVG content type.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.http.ContentType
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import java.io.File

suspend fun PipelineContext<Unit, ApplicationCall>.assetsWithPrefixHandler(server: WebServiceRunnable) {
    Log.e("/assets/{params...}","RUN")
    val params = call.parameters.getAll("params")!!

    // Top-level folders whose files are read from the "assets/" subdirectory
    val list = listOf(
        "audio",
        "Compass",
        "icon",
        "img",
        "MathTools",
        "popWinData",
        "Ruler"
    )
    var filepathname = ""
    for (i in 0 until params.size){
        // The prefix is added only when there is more than one segment. So ["img","a.png"] becomes
        // "assets/img/a.png", while a lone ["img"] stays "img".
        if (i == 0 && params.size > 1 && list.contains(params[i]))
            filepathname = filepathname + "assets/"
        if (i != 0)
            filepathname = filepathname + "/"
        filepathname = filepathname + params[i]
    }

    Log.e("filepathname",filepathname)
    val stream = server.assetsFolder.open(filepathname)
    val bytes = stream.use { it.readBytes() }
    // File is used only to read the extension of the joined path. Other file types get
    // respondBytes's default content type.
    if (File(filepathname).extension == "svg")
        call.respondBytes(bytes, ContentType.Image.SVG)
    else
        call.respondBytes(bytes)

}
