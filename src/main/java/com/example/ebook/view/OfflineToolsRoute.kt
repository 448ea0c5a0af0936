/*
 * Answers every request to this route with an empty list and reads nothing from the request.
 */
package com.example.ebook.view

import android.util.Log
import io.ktor.application.ApplicationCall
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun offlineToolsRoute(
    context: PipelineContext<Unit, ApplicationCall>
) {
    Log.e("/offlinetools","RUN")
    context.context.respond(arrayListOf<String>())
}
