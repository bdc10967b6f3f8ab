/*
 * Runs one session against the module the way the app would: begin, one scrape per URL, then end,
 * printing each answer. URLs, script, reply and timeout come from system properties, with
 * defaults. For each pending job the host plays a page load and the script's reply. A job still
 * pending after that is given its whole timeout, so it rejects.
 */
package expo.modules.backgroundbrowser

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: one session run as the app would, printing each job's answer. Its name keeps it out
 * of `mvn test`; run it with `mvn -q test -Dtest=BackgroundBrowserExample` (README).
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundBrowserExample {
  @Test
  fun run() {
    val urls = System.getProperty("urls", "https://shop.example/item?id=1,https://shop.example/item?id=2")
    val script = System.getProperty("script", "ReactNativeWebView.postMessage(JSON.stringify({type:'SCRAPE_RESULT',title:document.title}))")
    val reply = System.getProperty("reply", """{"type":"SCRAPE_RESULT","price":"19.99"}""")
    // A JS number reaches the module as a Double, so the timeout is parsed as one; idle takes it
    // back as a Long.
    val timeoutMs = System.getProperty("timeoutMs", "30000").toDouble()
    val host = ExpoHost()
    println("deviceState: ${host.deviceState()}")
    println("begin: ${host.call("begin")}")
    // URLs are split on every comma, so a URL that contains a comma is cut in two.
    for (url in urls.split(',')) {
      val answer = host.call("scrape", url, script, timeoutMs)
      // The page loads and its script posts the reply; an unanswered job then runs out of time.
      if (answer.settled == 0) {
        host.loadPage()
        host.post(reply)
      }
      if (answer.settled == 0) host.idle(timeoutMs.toLong())
      println("scrape $url: $answer")
    }
    println("end: ${host.call("end")}")
  }
}
