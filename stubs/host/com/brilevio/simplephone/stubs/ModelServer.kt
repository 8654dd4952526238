/*
 * STAND-IN for the host that serves the offline speech models. A small HTTP server on 127.0.0.1
 * (any free port) that makes the files of every model in ModelStore: the token list is a made-up
 * vocabulary, the other files are bytes derived from their path. Point the download address at
 * it with System.setProperty(ModelStore.URL_PROPERTY, server.url).
 */
package com.brilevio.simplephone.stubs

import com.brilevio.simplephone.voice.ModelStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.random.Random

class ModelServer private constructor(private val server: HttpServer) {
    /** Names of files answered with 404, as on a host that lacks them. */
    val missing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun content(path: String): ByteArray? {
        val file = path.trimStart('/')
        if (ModelStore.all.none { file in it.files } || file.substringAfterLast('/') in missing) return null
        if (file.endsWith("tokens.txt")) {
            val syllables = "bdfgklmnprstvz".flatMap { c -> "aeiou".map { v -> "$c$v" } }
            return (0 until 100).joinToString("\n") { syllables[it % syllables.size] + syllables[(it * 7 + 3) % syllables.size] }
                .toByteArray()
        }
        return Random(file.hashCode()).nextBytes(4096)
    }

    companion object {
        fun start(): ModelServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = ModelServer(http)
            http.createContext("/") { exchange ->
                val body = server.content(exchange.requestURI.path)
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            http.start()
            return server
        }
    }
}
