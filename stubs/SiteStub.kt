// Stand-in for the milelor.id site, which can't be had here: a loopback HTTP server that serves the
// files of the folder it is given, and an https handler (set once per JVM) that sends requests for
// https://milelor.id to it. Other hosts keep the JDK's own https handler.
package id.milelor.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Constructing it starts the server on a free port, installs the routing once, and publishes the
 * address under SITE; requests for milelor.id then go as plain HTTP and get back only a file's
 * bytes with no content type, or an empty 404.
 */
class SiteStub(private val root: File) : AutoCloseable {
    /** Header permintaan terakhir per path (cookie, user agent). */
    val headers = ConcurrentHashMap<String, Headers>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            headers[ex.requestURI.path] = ex.requestHeaders
            val f = File(root, ex.requestURI.path.trimStart('/'))
            if (f.isFile) {
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1); ex.close()
            }
        }
        start()
    }

    init {
        route()
        System.setProperty(SITE, "http://127.0.0.1:${server.address.port}")
    }

    override fun close() { server.stop(0); System.clearProperty(SITE) }

    companion object {
        /** Setelan: alamat loopback yang melayani https://milelor.id. */
        const val SITE = "milelor.site"

        @Synchronized private fun route() {
            // penanda di System: tiap sandbox Robolectric memuat kelas ini ulang, pabrik URL hanya sekali per JVM
            if (System.getProperty("milelor.routed") != null) return
            val plain = URL("https://localhost/")   // pegangan handler https bawaan JDK
            URL.setURLStreamHandlerFactory { p ->
                if (p != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val site = System.getProperty(SITE)
                        return if (u.host == "milelor.id" && site != null) URL(site + u.file).openConnection()
                        else URL(plain, u.toString()).openConnection()
                    }
                }
            }
            System.setProperty("milelor.routed", "1")
        }
    }
}
