/*
 * Checks RaldatiaBundledEngine.intercept, which answers WebView requests for the bundled engine
 * from the app's raldatia-engine assets. It answers only https requests on the engine host, on the
 * default port and under the engine path. Other URLs get null, so the WebView loads them as usual.
 * Inside that path, only a GET for the expected engine id and a listed file gets 200. Other
 * methods get 405, and other ids or files get 404.
 */
package com.raldatia.app

import android.net.Uri
import android.webkit.WebResourceRequest
import com.reactnativecommunity.webview.RaldatiaBundledEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Asks as react-native-webview's client does: the app's context and each WebResourceRequest. */
@RunWith(RobolectricTestRunner::class)
class BundledEngineTest {
  private val context = RuntimeEnvironment.getApplication()
  private val engine = "https://scoreapp.example/__native_engine__/0123456789abcdef/"

  private fun ask(url: String, method: String = "GET") =
      RaldatiaBundledEngine.intercept(
          context,
          object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
          })

  @Test
  fun servesAListedEngineFile() {
    // The response forbids caching and MIME sniffing, names the engine id in a header, and carries
    // the asset's exact bytes.
    val response = ask(engine + "index.html")!!
    assertEquals(200, response.statusCode)
    assertEquals("text/html", response.mimeType)
    assertEquals("no-store", response.responseHeaders["Cache-Control"])
    assertEquals("nosniff", response.responseHeaders["X-Content-Type-Options"])
    assertEquals("0123456789abcdef", response.responseHeaders["X-Raldatia-Bundled-Engine"])
    val expected = context.assets.open("raldatia-engine/index.html").readBytes()
    assertArrayEquals(expected, response.data.readBytes())
  }

  @Test
  fun leavesOtherRequestsAndRefusesWhatItDoesNotServe() {
    assertNull(ask("http://scoreapp.example/__native_engine__/0123456789abcdef/index.html"))
    assertNull(ask("https://other.example/__native_engine__/0123456789abcdef/index.html"))
    assertNull(ask("https://scoreapp.example:8443/__native_engine__/0123456789abcdef/index.html"))
    assertNull(ask("https://scoreapp.example/index.html"))
    // The URL is matched before the method, so a POST to the engine path gets 405, not null.
    assertEquals(405, ask(engine + "index.html", "POST")!!.statusCode)
    assertEquals(404, ask("https://scoreapp.example/__native_engine__/fedcba9876543210/index.html")!!.statusCode)
    assertEquals(404, ask(engine + "missing.js")!!.statusCode)
  }
}
