/*
 * Returns the bundled translation for the language in the route, read from the app assets at
 * locales/<lang>/translation.json.
 */
package com.example.ebook.view

import android.content.res.AssetManager
import android.util.Log
import com.example.ebook.util.item.JsonReader
import io.ktor.application.ApplicationCall
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext
import org.json.JSONObject

suspend fun localeRoute(
    context: PipelineContext<Unit, ApplicationCall>,
    assetsFolder: AssetManager,
    jsonReader: JsonReader
) {
    Log.e("/locales/{lang}/translation.json","RUN")

    val filepathname = "locales/${context.context.parameters["lang"]}/translation.json"
    Log.e("filepathname",filepathname)
    val stream = assetsFolder.open(filepathname)
    val inputAsString = jsonReader.convertStreamToString(stream)
    // Parsing and re-serialising means only text that forms a JSON object is sent; anything else
    // throws JSONException.
    context.context.respond(JSONObject(inputAsString).toString())

}
