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
class WebServiceRunnable(val fragment: MainBookFragment, val storageBasePath: String, val assetsFolder: AssetManager?): Runnable {

  override fun run() {
    embeddedServer(Netty, 8080) {
      install(ContentNegotiation) {
        contentNegotiationConfig
      }
      routing {
        get("/books") {
          booksHandler(this@WebServiceRunnable)
        }
        get("book/{bookid}") {
          bookHandler(this@WebServiceRunnable)
        }
        get("/page/{bookid}") {
          pageHandler(this@WebServiceRunnable)
        }
        get("/resource/{bookid}/{param...}") {
          resourceHandler(this@WebServiceRunnable)
        }
        get("/thumbnail/{bookid}") {
          thumbnailHandler(this@WebServiceRunnable)
        }
        get("books/{bookid}/cover") {
          coverHandler(this@WebServiceRunnable)
        }
        get("/books/{bookid}/catalog") {
          catalogHandler(this@WebServiceRunnable)
        }
        get("/media/{bookid}/{mediatype}/{param...}") {
          mediaHandler(this@WebServiceRunnable)
        }
        get("/interactive-object/{interactiveObjectId}") {
          Log.e("interactive-object", "RUN")
          val interactiveObjectId = call.parameters["interactiveObjectId"]
          val interactiveObjectVariationsArray = ArrayList<String>()
          Log.e("interactiveObjectId", interactiveObjectId.toString())
          call.request.queryParameters.flattenForEach(queryParameterCollector(interactiveObjectVariationsArray))
          val arr = JSONArray()
          if (interactiveObjectVariationsArray != null) {
            // Only files inside the interactive objects folder may be served
            val baseDir = File("$storageBasePath/interactiveObjects").canonicalPath + File.separator
            for (i in interactiveObjectVariationsArray.indices) {
              val file = File("$storageBasePath/interactiveObjects/$interactiveObjectId/${interactiveObjectVariationsArray[i]}.dat")
              if(file.exists() && file.canonicalPath.startsWith(baseDir)) {
                val fromJSON = JSONObject(file.readText())
                val obj = JSONObject(fromJSON.get("rawData").toString())
                arr.put(obj)
              }
            }
            call.respond(arr.toString())
          } else {
            call.respond("{}")
          }
        }
        get("/data/{bookid}/{param...}") {
          dataHandler(this@WebServiceRunnable)
        }
        get("/offlinetools") {
          offlineToolsHandler()
        }
        get("/bookmarks/{bookid}") {
          bookmarksHandler(this@WebServiceRunnable)
        }
        get("/mathjax/{params...}") {
          mathjaxHandler(this@WebServiceRunnable)
        }
        get("/locales/{lang}/translation.json") {
          translationHandler(this@WebServiceRunnable)
        }
        get("/assets/{params...}") {
          assetsHandler(this@WebServiceRunnable)
        }
        get("/{params...}") {
          fallbackHandler(this@WebServiceRunnable)
        }
      }
    }.start(true)
  }

}
