// Stand-in for the update host https://updates.example, which cannot be had here: a small HTTPS
// file server that serves the .apk files of one folder as /downloads/NAME.apk with their real
// length, and 404 for anything else. A setting (jdk.net.hosts.file) points updates.example at this
// machine; its certificate, made by the build with keytool, is trusted through javax.net.ssl.trustStore.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Listens on the loopback address only and uses one password for both the PKCS12 store and its
 * key; any method other than GET, HEAD included, gets 404, and close stops the server without
 * waiting.
 */
class UpdateHost(folder: File, keyStore: File, password: String, port: Int = 443) : Closeable {
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  init {
    val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
    val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password.toCharArray()) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
    server.createContext("/") { exchange ->
      exchange.use {
        val name = Regex("/downloads/([A-Za-z0-9._-]+\\.apk)").matchEntire(it.requestURI.rawPath)?.groupValues?.get(1)
        val file = name?.let { apk -> File(folder, apk) }?.takeIf { apk -> apk.isFile && it.requestMethod == "GET" }
        if (file == null) {
          it.sendResponseHeaders(404, -1)
        } else {
          it.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
          it.sendResponseHeaders(200, file.length())
          file.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
