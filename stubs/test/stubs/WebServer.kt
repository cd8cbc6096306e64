// Stand-in for the app's web services (streamhub.example, updates.example) and the Mac app's local
// server, which can't be had here: a static file server on 127.0.0.1 that serves a folder with one
// sub-folder per host name, and a URL handler that points the app's *.example http and https
// addresses at it. Test-side only; no address of it goes into app code.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Answers only from files at ROOT/host/path, or 404 when none exists; a Range header counts only
 * in the open-ended bytes=N- form, giving 206 from N to the end, with an N above the file size cut
 * down to it.
 */
object WebServer {
    // Kept in system properties, which every class loader of the JVM sees, since the server and
    // the URL handler can be installed only once per JVM.
    private const val ROOT = "stubs.web.root"
    private const val PORT = "stubs.web.port"

    /** Serves [folder]: https://HOST/PATH answers with FOLDER/HOST/PATH. */
    fun serve(folder: File) {
        System.setProperty(ROOT, folder.absolutePath)
        if (System.getProperty(PORT) != null) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { respond(it) }
        server.start()
        System.setProperty(PORT, server.address.port.toString())
        // URLs made before the factory is set keep the JDK's own handlers; new ones inherit them.
        val plain = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))
        URL.setURLStreamHandlerFactory { protocol -> plain[protocol]?.let { Redirect(it, plain.getValue("http")) } }
    }

    private fun respond(exchange: HttpExchange) = exchange.use {
        val file = File(System.getProperty(ROOT), it.requestURI.path)
        if (!file.isFile) return@use it.sendResponseHeaders(404, -1)
        val bytes = file.readBytes()
        val range = Regex("^bytes=(\\d+)-").find(it.requestHeaders.getFirst("Range").orEmpty())
        val from = range?.groupValues?.get(1)?.toInt()?.coerceAtMost(bytes.size) ?: 0
        if (range != null) it.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        it.sendResponseHeaders(if (range != null) 206 else 200, if (from == bytes.size) -1 else (bytes.size - from).toLong())
        it.responseBody.write(bytes, from, bytes.size - from)
    }

    private class Redirect(private val plain: URL, private val http: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            if (url.host.endsWith(".example")) {
                URL(http, "http://127.0.0.1:${System.getProperty(PORT)}/${url.host}${url.file}").openConnection()
            } else {
                URL(plain, url.toString()).openConnection()
            }
    }
}
