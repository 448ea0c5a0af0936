/*
 * Starts an embedded Ktor server on Netty at port 8080 and routes every GET path to a handler.
 * Most handlers serve book files under the storage base path or files from the app assets.
 * Handlers get whichever they need: this runnable, the fragment, the storage path, the asset
 * manager or the fragment's JSON reader. The interactive-object route is written inline and merges
 * stored JSON files into one array.
 */
package com.example.ebook.view

import android.content.res.AssetManager
import android.util.Log
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.ContentNegotiation
import io.ktor.response.respond
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.util.flattenForEach
import java.io.File
import java.util.ArrayList
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs embedded Ktor server and routes all requests
 */
class WebServiceRunnable(val fragment: MainBookFragment, val storageBasePath: String, val assetsFolder: AssetManager): Runnable {
  /**
   * Read through from the fragment on each access rather than cached, so the bookmarks and locale
   * routes use whatever reader the fragment holds at request time.
   */
  val jsonReader get() = fragment.jsonReader

  override fun run() {
    // start(true) waits until the server stops, so run() does not return while serving and should
    // run on its own thread.
    embeddedServer(Netty, 8080) {
      install(ContentNegotiation) {
        ContentNegotiationConfig(this)
      }
      routing {
        get("/books") {
          // A new handler is built for every request and invoked with the pipeline context and
          // Unit.
          BooksHandler(fragment, storageBasePath)(this, Unit)
        }
        get("book/{bookid}") {
          bookJsonHandler(this@WebServiceRunnable)
        }
        get("/page/{bookid}") {
          bookPagesHandler(this@WebServiceRunnable)
        }
        get("/resource/{bookid}/{param...}") {
          // Each route object is created per request, and handle() runs with the route object and
          // the pipeline context in scope.
          with(BookFileRoute(storageBasePath)) { handle() }
        }
        get("/thumbnail/{bookid}") {
          with(ThumbnailRoute(storageBasePath)) { handle() }
        }
        get("books/{bookid}/cover") {
          with(CoverRoute(storageBasePath)) { handle() }
        }
        get("/books/{bookid}/catalog") {
          with(CatalogRoute(fragment, storageBasePath)) { handle() }
        }
        get("/media/{bookid}/{mediatype}/{param...}") {
          with(MediaRoute(storageBasePath)) { handle() }
        }
        get("/interactive-object/{interactiveObjectId}") {
          Log.e("interactive-object", "RUN")
          val interactiveObjectId = call.parameters["interactiveObjectId"]
          val interactiveObjectVariationsArray = ArrayList<String>()
          Log.e("interactiveObjectId", interactiveObjectId.toString())
          // Every query value becomes a variation name whatever its key, so ?a=x&b=y yields x then
          // y.
          call.request.queryParameters.flattenForEach(queryParameterCollector(interactiveObjectVariationsArray))
          val arr = JSONArray()
          if (interactiveObjectVariationsArray != null) {
            // Only files inside the interactive objects folder may be served
            val baseDir = File("$storageBasePath/interactiveObjects").canonicalPath + File.separator
            for (i in interactiveObjectVariationsArray.indices) {
              // For example, id 7 and variation v1 resolve to
              // storageBasePath/interactiveObjects/7/v1.dat.
              val file = File("$storageBasePath/interactiveObjects/$interactiveObjectId/${interactiveObjectVariationsArray[i]}.dat")
              // Missing files and paths that canonicalise outside the base folder are skipped
              // silently, so the array can hold fewer entries than there are variations.
              if(file.exists() && file.canonicalPath.startsWith(baseDir)) {
                val fromJSON = JSONObject(file.readText())
                // rawData is turned into a string and parsed again as an object, so malformed
                // content or a missing key throws.
                val obj = JSONObject(fromJSON.get("rawData").toString())
                arr.put(obj)
              }
            }
            // Entries keep the order of the query values.
            call.respond(arr.toString())
          } else {
            call.respond("{}")
          }
        }
        get("/data/{bookid}/{param...}") {
          bookDataRoute(this, storageBasePath)
        }
        get("/offlinetools") {
          offlineToolsRoute(this)
        }
        get("/bookmarks/{bookid}") {
          bookmarksRoute(this, storageBasePath, jsonReader)
        }
        get("/mathjax/{params...}") {
          mathJaxRoute(this, assetsFolder)
        }
        get("/locales/{lang}/translation.json") {
          localeRoute(this, assetsFolder, jsonReader)
        }
        get("/assets/{params...}") {
          assetsWithPrefixHandler(this@WebServiceRunnable)
        }
        get("/{params...}") {
          assetsHandler(this@WebServiceRunnable)
        }
      }
    }.start(true)
  }

}

// Gathers every query value (the variation names) into the list
internal fun queryParameterCollector(list: MutableList<String>): (String, String) -> Unit = { _, value -> list.add(value) }
