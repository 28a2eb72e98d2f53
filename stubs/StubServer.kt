// Stand-in for the app's two servers, the activation service (https://activations.example) and the
// catalog CDN (https://cdn.art-catalog.example): one HTTPS file server on 127.0.0.1:443 that answers
// GET /<path> (the query is ignored) with the file <root>/<Host>/<path>, and 404 when there is none.
// It approves no activation by itself: only what a person or a test writes into
// <root>/activations.example/activations.json. Its key is the self-signed one that build/prepare.sh
// makes, named by javax.net.ssl.keyStore; the JVM's hosts file sends both names here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer(private val root: File) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val file = File(File(root, host), exchange.requestURI.path)
        if (exchange.requestMethod != "GET" || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.keyStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
