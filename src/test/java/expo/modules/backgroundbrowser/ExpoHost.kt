/*
 * Builds the module's definition once, with an AppContext for the given context, and runs
 * everything on Robolectric's paused main looper. call, loadPage and post all end in idle. idle
 * runs queued work, destroys a service that stopped itself, and turns at most one queued start
 * into a created, started BrowserService. webView, loadPage and post reach into that service, so
 * they need a session that is running.
 */
package expo.modules.backgroundbrowser

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the module's hosts under Robolectric: the Expo runtime, which calls the module's functions
 * by name; Android, which builds the service the module starts and destroys it once it stopped
 * itself; and the page, which finishes loading and posts a message.
 */
class ExpoHost(context: Context? = RuntimeEnvironment.getApplication()) {
  /**
   * A null context gives an AppContext with a null reactContext, which is the lost-context case.
   */
  private val definition =
    BackgroundBrowserModule().apply { appContext = AppContext(context) }.definition()
  private val looper = shadowOf(Looper.getMainLooper())

  /** False plays a system that never brings a started service up. */
  var startsServices = true
  /**
   * Null until idle builds a started service, and null again once that service is destroyed.
   */
  var service: ServiceController<BrowserService>? = null

  /**
   * settled counts every resolve and reject, so a value above 1 would show a promise settled
   * twice.
   */
  class Answer : Promise {
    var settled = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      settled++
      this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      settled++
      this.code = code
      this.message = message
    }

    override fun toString() = if (code == null) "resolved: $value" else "rejected: $code $message"
  }

  /** `idle = false` leaves the call queued on the main thread, as a quick next call finds it. */
  fun call(name: String, vararg args: Any?, idle: Boolean = true): Answer {
    val answer = Answer()
    // The stub definition turns an exception from the body into a rejection, so call itself does
    // not throw.
    definition.callAsync(name, args.toList(), answer)
    if (idle) idle()
    return answer
  }

  fun deviceState() = definition.call("deviceState") as String

  /** Lets `millis` pass on the main thread, then does Android's part. */
  fun idle(millis: Long = 0) {
    looper.idleFor(Duration.ofMillis(millis))
    // As on Android, a service that stopped itself is destroyed before a later start builds anew.
    destroyIfStopped()
    // Only one queued start is taken per idle. With startsServices false the intent stays queued,
    // so a test can build that service itself.
    val intent = if (startsServices) shadowOf(RuntimeEnvironment.getApplication()).nextStartedService else null
    if (intent != null) {
      service = Robolectric.buildService(BrowserService::class.java, intent).create().startCommand(0, 1)
      // Runs the work that startCommand posted, such as settling the begins that were waiting.
      looper.idle()
    }
    destroyIfStopped()
  }

  private fun destroyIfStopped() {
    // Destroying the service and clearing the field lets the next start build a fresh service.
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
      it.destroy()
      service = null
      looper.idle()
    }
  }

  /**
   * Read by reflection from the service's webView field; the !! throws when no service is running.
   */
  val webView: WebView
    get() = ReflectionHelpers.getField(service!!.get(), "webView")

  /** The renderer's part: the page that scrape loaded starts, then finishes. */
  fun loadPage(finish: Boolean = true) {
    val view = webView
    val client = shadowOf(view).webViewClient
    // Both callbacks get the view's own URL, so they count as the document's load rather than a
    // sub-frame's.
    client.onPageStarted(view, view.url, null)
    if (finish) client.onPageFinished(view, view.url)
    idle()
  }

  /** The page's script posting `message` through the bridge. */
  fun post(message: String) {
    val bridge = shadowOf(webView).getJavascriptInterface("ReactNativeWebView")
    // Setting isAccessible lets the call go through even when the bridge's class is not public.
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
      .invoke(bridge, message)
    idle()
  }
}
