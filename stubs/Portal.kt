// Stand-in for the portal https://portal.example/, which can't be had here: a static HTTPS server on this
// machine (127.0.0.1:443) that serves the files of one folder. The JVM reaches it under the portal's own name
// through jdk.net.hosts.file, and trusts its self-signed certificate through javax.net.ssl.trustStore: that
// key store (made by resources.sh) holds the server's key too.
package com.lorvolor

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Portal {
    fun start(root: File) {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (file.isFile && file.startsWith(root.canonicalFile)) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }
}
