// Stand-in for the alquran.cloud Quran API, which can't be reached here: a small HTTP server on
// this machine answering surah/{n} and juz/{n} from its own data file (a few complete short
// surahs). Start it and point the app at it with the system property "quran.api.baseUrl".
package com.torririx.quran.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.torririx.quran.data.remote.JuzData
import com.torririx.quran.data.remote.JuzResponse
import com.torririx.quran.data.remote.QuranResponse
import com.torririx.quran.data.remote.VerseResponse
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class QuranApiServer(dataFile: File = File("stubs/quran_api_surahs.json")) {
    private val gson = Gson()
    private val surahs = gson.fromJson(dataFile.readText(), QuranResponse::class.java).data.surahs
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1/"

    init {
        server.createContext("/v1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/v1/")
            val (kind, number) = path.split("/").let { it.getOrNull(0) to it.getOrNull(1)?.toIntOrNull() }
            // A juz holds only the ayahs of surahs in the data file, so it comes back partial or
            // 404 where the real API returns the whole juz.
            val body: Any? = when (kind) {
                "surah" -> surahs.find { it.number == number }?.let { VerseResponse(200, "OK", it) }
                "juz" -> surahs.flatMap { s -> s.ayahs.map { it.copy(surah = s.copy(ayahs = emptyList())) } }
                    .filter { it.juz == number }.takeIf { it.isNotEmpty() }
                    ?.let { JuzResponse(200, "OK", JuzData(number!!, it)) }
                else -> null
            }
            val code = if (body == null) 404 else 200
            val bytes = gson.toJson(body ?: mapOf("code" to 404, "status" to "NOT FOUND", "data" to "Not found.")).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /** Starts serving and points the app's Quran API base URL at this server. */
    fun start(): QuranApiServer {
        server.start()
        System.setProperty("quran.api.baseUrl", baseUrl)
        return this
    }
}
