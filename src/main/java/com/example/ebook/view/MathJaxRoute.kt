/*
 * Sends a MathJax asset whose path comes from the trailing route segments, read whole as bytes.
 */
package com.example.ebook.view

import android.content.res.AssetManager
import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import kotlin.io.readBytes

suspend fun mathJaxRoute(
    context: PipelineContext<Unit, ApplicationCall>,
    assetsFolder: AssetManager
) {
    Log.e("/mathjax/{params...}","RUN")
    var pathSegments : String = ""
    for(parameters in context.context.parameters.getAll("params")!!.withIndex())
        // Only segments after the first get a leading slash, so output and chtml.js become
        // output/chtml.js under script/MathJax.
        pathSegments += if(parameters.index != 0)
            "/${parameters.value}"
        else
            "${parameters.value}"
    val stream = assetsFolder.open("script/MathJax/$pathSegments")
    context.context.respondBytes(stream.use { it.readBytes() })
}
