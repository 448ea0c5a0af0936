// Stand-in for the servers the app talks to and that can't be had here: the catalogue API
// (https://catalog.example/: GET books, GET tags) and the download hosts (https://cdn.ebook.example/uploadoutput/,
// https://release.ebook.example/apps/ and the cover host https://cdn.bookstore.example/uploadoutput/).
// Every answer is computed from the files under stubs/data: catalog/books.tsv and catalog/tags.tsv for the
// catalogue, books/<bookId>/{book,data,media}/ and interactiveObjects/<id>/ zipped on request for the downloads.
// The app is pointed at it with the system property ebook.server=http://127.0.0.1:PORT.
package stubs

import com.google.gson.Gson
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.AutoHeadResponse
import io.ktor.http.HttpStatusCode
import io.ktor.request.path
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred

class StandInServer(private val dataDir: File = File("stubs/data")) {
    private var engine: ApplicationEngine? = null
    var port = 0
    val address get() = "http://127.0.0.1:$port"
    // A test may hold back the answer for one path until it completes the gate
    var held: Pair<String, CompletableDeferred<Unit>>? = null

    fun start(): StandInServer {
        port = ServerSocket(0).use { it.localPort }
        engine = embeddedServer(Netty, port) {
            install(AutoHeadResponse)
            routing {
                get("/books") {
                    val query = call.request.queryParameters
                    val tags = query.getAll("tags[]") ?: emptyList()
                    val books = table("books").filter { it["tags"]!!.split(",").containsAll(tags) }
                        .sortedByDescending { it["publishedAt"]!!.toLong() }
                    val page = books.drop(query["skip"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: books.size)
                        .map { it + mapOf("tags" to it["tags"]!!.split(","), "publishedAt" to it["publishedAt"]!!.toLong(), "isPublish" to true) }
                    call.respond(Gson().toJson(mapOf("status" to "success", "data" to mapOf("books" to page, "total" to books.size))))
                }
                get("/tags") {
                    call.respond(Gson().toJson(mapOf("status" to "success", "data" to table("tags"))))
                }
                get("/uploadoutput/{bookId}/cover.jpg") {
                    sendFile(File(dataDir, "books/${call.parameters["bookId"]}/book/cover.jpg"))
                }
                get("/uploadoutput/{archive}") {
                    sendZip(File(dataDir, "books/${call.parameters["archive"]!!.removeSuffix(".zip")}/book"))
                }
                get("/apps/{id}/{archive}") {
                    val id = call.parameters["id"]!!
                    held?.let { (path, gate) -> if (call.request.path() == path) gate.await() }
                    when (val part = call.parameters["archive"]!!.removeSuffix(".zip")) {
                        "interactiveObjects" -> sendZip(File(dataDir, "interactiveObjects/$id"))
                        else -> sendZip(File(dataDir, "books/$id/$part"))
                    }
                }
            }
        }.start(false)
        return this
    }

    fun stop() {
        engine?.stop(0, 0)
    }

    // Rows of catalog/<name>.tsv, keyed by its header
    private fun table(name: String): List<Map<String, String>> {
        val lines = File(dataDir, "catalog/$name.tsv").readLines().filter { it.isNotBlank() }
        val header = lines[0].split("\t")
        return lines.drop(1).map { header.zip(it.split("\t")).toMap() }
    }

    private suspend fun io.ktor.util.pipeline.PipelineContext<Unit, io.ktor.application.ApplicationCall>.sendFile(file: File) {
        if (file.isFile) call.respondBytes(file.readBytes()) else call.respond(HttpStatusCode.NotFound, "")
    }

    // The folder zipped with stable entry order and times, so HEAD and GET give the same length
    private suspend fun io.ktor.util.pipeline.PipelineContext<Unit, io.ktor.application.ApplicationCall>.sendZip(dir: File) {
        if (!dir.isDirectory || !dir.canonicalPath.startsWith(dataDir.canonicalPath)) {
            call.respond(HttpStatusCode.NotFound, "")
            return
        }
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath).apply { time = 315532800000L })
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        call.respondBytes(bytes.toByteArray())
    }
}
