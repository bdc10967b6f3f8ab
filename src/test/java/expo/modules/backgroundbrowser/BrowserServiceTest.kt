/*
 * Drives a whole session through ExpoHost. begin brings up a foreground service, and scrape loads
 * a URL in that service's WebView and injects the script. The page's posted reply, an error, a
 * crash, a timeout or end then settles the job. Each test checks outcomes by a promise's value or
 * reject code. A step only takes effect after host.idle runs the queued main-thread work and
 * Android's part of starting and destroying the service, and call does this by default.
 */
package expo.modules.backgroundbrowser

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BrowserServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost()
  /**
   * A reply of type SCRAPE_RESULT, the kind that settles a scrape; the scrape test shows that
   * other types and non-JSON text leave the job pending.
   */
  private val result = """{"type":"SCRAPE_RESULT","price":"9.99"}"""

  // The session lives in static state; each test ends its own.
  @After
  fun endSession() {
    host.call("end")
  }

  /**
   * A resource request whose only varying answer is isForMainFrame, which tells a document error
   * from a sub-frame or resource error.
   */
  private fun request(mainFrame: Boolean) =
    object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse("https://shop.example/a.css")
      override fun isForMainFrame() = mainFrame
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }

  @Test
  fun beginStartsAForegroundSession() {
    // begin resolves with null once the service is in the foreground; Answer prints that as
    // "resolved: null".
    assertEquals("resolved: null", host.call("begin").toString())
    val service = shadowOf(host.service!!.get())
    // A running session has an ongoing notification, a service typed data sync and a held wake
    // lock.
    assertTrue(service.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, host.service!!.get().foregroundServiceType)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Running: answered at once, with no second start.
    host.startsServices = false
    assertEquals("resolved: null", host.call("begin").toString())
    // With startsServices false, a new start would stay queued as nextStartedService, so null
    // shows begin made no second call to start the service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun waitingBeginsShareOneStart() {
    // Both begins arrive while no service is up, so each has to wait.
    host.startsServices = false
    val first = host.call("begin")
    val second = host.call("begin")
    assertEquals(0, first.settled + second.settled)
    // The host builds the one recorded start; no second one is left.
    host.startsServices = true
    host.idle()
    assertNull(shadowOf(app).nextStartedService)
    // The single service that comes up settles both waiting promises.
    assertEquals("resolved: null", first.toString())
    assertEquals("resolved: null", second.toString())
  }

  @Test
  fun refusedStartsAreReported() {
    // A context whose service start throws, standing in for a system that refuses.
    // getApplicationContext returns the wrapper itself, so a start made through the application
    // context still throws.
    fun refusing(error: Exception) =
      object : ContextWrapper(app) {
        override fun getApplicationContext() = this
        override fun startForegroundService(service: Intent): ComponentName = throw error
      }
    // ForegroundServiceStartNotAllowedException maps to REFUSED; any other exception from the
    // start maps to START_FAILED.
    assertEquals("REFUSED", ExpoHost(refusing(ForegroundServiceStartNotAllowedException("background"))).call("begin").code)
    assertEquals("START_FAILED", ExpoHost(refusing(IllegalStateException("no"))).call("begin").code)

    host.startsServices = false
    val waiting = host.call("begin")
    // A start that the system never brings up rejects with START_TIMEOUT within 10 000 ms.
    host.idle(10_000)
    assertEquals("START_TIMEOUT", waiting.code)

    // Refused by startForeground inside the service: it stops, and no session runs.
    val late = host.call("begin")
    // startsServices is still false, so idle left this begin's intent queued, and the test builds
    // the service itself so that startForeground can be made to throw.
    val service = Robolectric.buildService(BrowserService::class.java, shadowOf(app).nextStartedService).create()
    shadowOf(service.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("late"))
    service.startCommand(0, 1)
    host.idle()
    assertEquals("REFUSED", late.code)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // NOT_RUNNING shows that the refused service left no session behind.
    assertEquals("NOT_RUNNING", host.call("scrape", "https://shop.example/", "s", 1000.0).code)
  }

  @Test
  fun scrapeInjectsOncePerLoadAndResolvesWithTheResult() {
    host.call("begin")
    val answer = host.call("scrape", "https://shop.example/item", "run()", 30_000.0)
    val view = shadowOf(host.webView)
    assertEquals("https://shop.example/item", view.lastLoadedUrl)
    // A sub-frame's finish does not count; the document's does, once per load.
    host.loadPage(finish = false)
    view.webViewClient.onPageFinished(host.webView, "https://ads.example/frame")
    assertNull(view.lastEvaluatedJavascript)
    view.webViewClient.onPageFinished(host.webView, host.webView.url)
    assertEquals("run()", view.lastEvaluatedJavascript)
    // Clearing the shadow's record means the next check can only see a new injection.
    ReflectionHelpers.setField(view, "lastEvaluatedJavascript", null)
    view.webViewClient.onPageFinished(host.webView, host.webView.url)
    // A second finish for the same load injects nothing.
    assertNull(view.lastEvaluatedJavascript)
    // A new start followed by a finish counts as a new load, so the script is injected again.
    host.loadPage()
    assertEquals("run()", view.lastEvaluatedJavascript)
    host.post("""{"type":"PROGRESS"}""")
    host.post("not json")
    // Neither a message of another type nor text that is not JSON settles the job.
    assertEquals(0, answer.settled)
    host.post(result)
    // The job resolves with the posted string as it is, not with a parsed object.
    assertEquals(result, answer.value)
    assertEquals(1, answer.settled)
  }

  @Test
  fun scrapeRefusesWithoutSessionOrWhileBusy() {
    // With no session the scrape rejects with NOT_RUNNING; while a job is pending, a second scrape
    // gets BUSY.
    assertEquals("NOT_RUNNING", host.call("scrape", "https://shop.example/", "s", 1000.0).code)
    host.call("begin")
    host.call("scrape", "https://shop.example/", "s", 1000.0)
    assertEquals("BUSY", host.call("scrape", "https://shop.example/", "s", 1000.0).code)
  }

  @Test
  fun scrapeTimeoutTellsHowFarTheLoadGot() {
    host.call("begin")
    val answer = host.call("scrape", "https://shop.example/item?id=7#top", "s", 5_000.0)
    val client = shadowOf(host.webView).webViewClient
    // A 503 for the main frame is recorded as lastHttpError but does not end the job.
    client.onReceivedHttpError(host.webView, request(true), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
    // One start with no finish is reported as loads=1/0 and injected=false.
    host.loadPage(finish = false)
    host.idle(4_999)
    assertEquals(0, answer.settled)
    // The job is still pending at 4 999 ms and rejects at 5 000 ms, the timeout that was passed
    // in.
    host.idle(1)
    assertEquals("TIMEOUT", answer.code)
    val message = answer.message!!
    for (part in listOf("after 5000 ms", "loads=1/0", "injected=false", "lastHttpError=503", "url=https://shop.example/item"))
      // Each part must be followed by ";" or end the message, so a URL reported with its query
      // would fail the check.
      assertTrue(message, message.contains("$part;") || message.endsWith(part))
  }

  @Test
  fun onlyAMainFrameErrorEndsTheJob() {
    host.call("begin")
    val answer = host.call("scrape", "https://shop.example/", "s", 30_000.0)
    val client = shadowOf(host.webView).webViewClient
    // The error code and the description are joined by a space to form the reject message.
    fun error(mainFrame: Boolean) =
      client.onReceivedError(host.webView, request(mainFrame), object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
      })
    error(mainFrame = false)
    // Even after the queued work runs, a sub-frame error leaves the job pending.
    host.idle()
    assertEquals(0, answer.settled)
    error(mainFrame = true)
    assertEquals("LOAD_ERROR", answer.code)
    assertEquals("-2 net::ERR_NAME_NOT_RESOLVED", answer.message)
  }

  @Test
  fun aCrashedRendererFailsTheJobAndTheNextGetsAFreshView() {
    host.call("begin")
    val answer = host.call("scrape", "https://shop.example/", "s", 30_000.0)
    val crashed = host.webView
    // A renderer that crashed rejects the running job with CRASHED and destroys that WebView.
    shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    })
    assertEquals("CRASHED", answer.code)
    assertTrue(shadowOf(crashed).wasDestroyCalled())
    // The next scrape in the same session gets a new WebView.
    val next = host.call("scrape", "https://shop.example/", "s", 30_000.0)
    assertNotSame(crashed, host.webView)
    host.loadPage()
    host.post(result)
    assertEquals(result, next.value)
  }

  @Test
  fun endStopsTheRunningJobAndTheService() {
    host.call("begin")
    val answer = host.call("scrape", "https://shop.example/", "s", 30_000.0)
    // The shadow is taken before end, because end leaves host.service null.
    val service = shadowOf(host.service!!.get())
    host.call("end")
    assertEquals("STOPPED", answer.code)
    // The service has left the foreground and removed its notification.
    assertTrue(service.isForegroundStopped && service.notificationShouldRemoved)
    assertNull(host.service)
    assertEquals("NOT_RUNNING", host.call("scrape", "https://shop.example/", "s", 1000.0).code)
    // A begin right after end, before the stopping service is destroyed, starts a new session.
    host.call("begin")
    // Leaving end queued means the next begin runs while the stopped service has not yet been
    // destroyed.
    host.call("end", idle = false)
    host.call("begin")
    // A null code means the scrape was not rejected, so the new session accepts jobs.
    assertNull(host.call("scrape", "https://shop.example/", "s", 30_000.0).code)
  }

  @Test
  fun watchdogAndSystemTimeoutEndTheSession() {
    host.call("begin")
    // Ten idle minutes with no job are enough for the watchdog to end the session.
    host.idle(10L * 60 * 1000)
    assertNull(host.service)
    host.call("begin")
    // onTimeout is the callback Android makes when a data-sync foreground service runs out of
    // allowed time, and it ends the session too.
    host.service!!.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    host.idle()
    assertNull(host.service)
    assertEquals("NOT_RUNNING", host.call("scrape", "https://shop.example/", "s", 1000.0).code)
  }
}
