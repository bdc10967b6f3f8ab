package expo.modules.backgroundbrowser

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

class BrowserService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null
  private var webView: WebView? = null
  private var job: Job? = null
  private val watchdog = Runnable { stopNow() }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A redelivery to an already-running service is a no-op; the current session wins.
    if (instance === this) return START_NOT_STICKY
    try {
      startInForeground()
    } catch (t: Exception) {
      // Callers waiting in begin hear the failure; instance stays unset, so scrape reports
      // NOT_RUNNING.
      flushReady(BrowserError(codeFor(t), t.message))
      stopSelf()
      return START_NOT_STICKY
    }
    val power = getSystemService(POWER_SERVICE) as PowerManager
    val lock =
      power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PerfectPrice:backgroundBrowser")
    // The timed acquire releases the lock by itself after the session limit, even if onDestroy
    // never runs.
    lock.acquire(MAX_SESSION_MS)
    wakeLock = lock
    // instance is set only once the service is in the foreground, so begin and scrape never see a
    // half-started service.
    instance = this
    main.postDelayed(watchdog, MAX_SESSION_MS)
    flushReady(null)
    return START_NOT_STICKY
  }

  // From API 31 the system may refuse to start a foreground service; the caller reports that.
  private fun startInForeground() {
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Background price checks", NotificationManager.IMPORTANCE_LOW)
    )
    val notification =
      Notification.Builder(this, CHANNEL_ID)
        .setContentTitle("Checking prices…")
        .setContentText("Reading store pages that need a browser")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .build()
    // The three-argument startForeground, which takes a service type, exists only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  // One WebView serves every URL of a session.
  private fun ensureWebView(): WebView {
    webView?.let { return it }
    val view = WebView(this)
    view.settings.javaScriptEnabled = true
    view.settings.domStorageEnabled = true
    // Only the document text is needed, so images are not fetched.
    view.settings.blockNetworkImage = true
    // The view is never attached to a window, so it gets a fixed size to lay pages out in.
    view.measure(
      View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY),
    )
    view.layout(0, 0, WIDTH, HEIGHT)
    view.addJavascriptInterface(Bridge(), "ReactNativeWebView")
    view.webViewClient = Client()
    webView = view
    return view
  }

  private fun startJob(
    url: String,
    script: String,
    timeoutMs: Long,
    callback: (String?, BrowserError?) -> Unit,
  ) {
    if (job != null) {
      return callback(null, BrowserError("BUSY", "a page is already loading"))
    }
    val view =
      try {
        ensureWebView()
      } catch (t: Exception) {
        return callback(null, BrowserError("NO_WEBVIEW", t.message))
      }
    val running = Job(url, script, callback)
    running.timeout = Runnable {
      // A timeout left over from an earlier job must not end a later one.
      if (job !== running) return@Runnable
      // A hang is reported together with how far it got: whether the page failed to load,
      // finished loading and never answered, or ended up somewhere else after a redirect.
      settle(
        null,
        BrowserError(
          "TIMEOUT",
          "no result after ${timeoutMs} ms; loads=${running.loadsStarted}/${running.loadsFinished}" +
            "; injected=${running.injected}; progress=${view.progress}" +
            "; lastHttpError=${running.lastHttpError ?: "none"}" +
            "; page=\"${(view.title ?: "unknown").replace('\n', ' ').take(100)}\"" +
            "; url=${(view.url ?: url).substringBefore('?').substringBefore('#')}",
        ),
      )
    }
    // The job is set before loading so that the page's first start event already sees it.
    job = running
    main.postDelayed(running.timeout, timeoutMs)
    view.loadUrl(url)
  }

  // The single exit from a job. A late completion, a timeout and a crash can all race,
  // and only the first to reach here may hear the outcome.
  private fun settle(result: String?, error: BrowserError?) {
    val finished = job ?: return
    // The job is cleared before the callback runs, so the callback may start the next job without
    // getting BUSY.
    job = null
    main.removeCallbacks(finished.timeout)
    // Drop the page so its scripts stop running.
    try {
      // The blank page's own start and finish events are skipped by the client because its URL
      // begins with "about:".
      webView?.loadUrl("about:blank")
    } catch (_: Exception) {}
    finished.callback(result, error)
  }

  private fun stopNow() {
    settle(null, BrowserError("STOPPED", "the background browser was stopped"))
    // A stopping service is no longer the session: a begin that comes before onDestroy starts a
    // new one.
    if (instance === this) instance = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  // The system's foreground-service time limit ends the session like a stop.
  override fun onTimeout(startId: Int, fgsType: Int) = stopNow()

  override fun onDestroy() {
    main.removeCallbacks(watchdog)
    settle(null, BrowserError("STOPPED", "the background browser was stopped"))
    try {
      webView?.destroy()
    } catch (_: Exception) {}
    webView = null
    try {
      wakeLock?.takeIf { it.isHeld }?.release()
    } catch (_: Exception) {}
    // A new service may already have replaced this one; its reference is left untouched.
    if (instance === this) instance = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private inner class Client : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      val running = job ?: return
      if (url == null || url.startsWith("about:")) return
      running.loadsStarted++
      // Each new page load gets the script injected once more when it finishes.
      running.injected = false
    }

    override fun onPageFinished(view: WebView, url: String?) {
      val running = job ?: return
      if (url == null || url.startsWith("about:")) return
      // Only the main document's own finish counts; sub-frames report other URLs.
      if (url != view.url) return
      running.loadsFinished++
      if (!running.injected) {
        running.injected = true
        view.evaluateJavascript(running.script, null)
      }
    }

    override fun onReceivedHttpError(
      view: WebView,
      request: WebResourceRequest,
      errorResponse: WebResourceResponse,
    ) {
      // This only records the status for the timeout message; an HTTP error status alone never
      // ends the job.
      if (request.isForMainFrame) job?.lastHttpError = errorResponse.statusCode
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // A failed subresource does not end the job; a failed document does.
      if (request.isForMainFrame && job != null) {
        settle(
          null,
          BrowserError("LOAD_ERROR", "${error.errorCode} ${error.description}")
        )
      }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      val cause =
        if (detail.didCrash()) "the page's renderer crashed" else "the system reclaimed the renderer"
      // A renderer loss can be reported for a view that is no longer the current one; only the
      // current view is dropped. The next job builds a fresh view.
      if (webView === view) webView = null
      try {
        view.destroy()
      } catch (_: Exception) {}
      // True tells the system the app handled the renderer's loss; only the current job fails.
      settle(null, BrowserError("CRASHED", cause))
      return true
    }
  }

  private inner class Bridge {
    @JavascriptInterface
    fun postMessage(data: String) {
      // Only result and error messages end the job.
      main.post {
        val type =
          try {
            JSONObject(data).optString("type")
          } catch (_: Exception) {
            ""
          }
        // Input that is not JSON or has no type reads as an empty type and is ignored; a matching
        // message is passed on whole, unparsed.
        if (type == "SCRAPE_RESULT" || type == "SCRAPE_ERROR") settle(data, null)
      }
    }
  }

  private class Job(
    val url: String,
    val script: String,
    val callback: (String?, BrowserError?) -> Unit,
  ) {
    /**
     * Always assigned in startJob before the job is published.
     */
    lateinit var timeout: Runnable
    var injected = false
    var loadsStarted = 0
    var loadsFinished = 0
    var lastHttpError: Int? = null
  }

  companion object {
    private const val CHANNEL_ID = "background_checks"
    private const val NOTIFICATION_ID = 7201
    // Upper bound of one session; the wake lock and the watchdog both expire here.
    private const val MAX_SESSION_MS = 10L * 60 * 1000
    private const val START_TIMEOUT_MS = 10_000L

    // Fixed layout size of the off-screen web view.
    private const val WIDTH = 1080
    private const val HEIGHT = 2400

    /**
     * Non-null only from a successful start until stop or destroy; read and written only on the
     * main thread.
     */
    private var instance: BrowserService? = null
    private val main = Handler(Looper.getMainLooper())
    private val readyCallbacks = mutableListOf<(BrowserError?) -> Unit>()
    private val startTimeout = Runnable {
      if (instance == null && readyCallbacks.isNotEmpty()) flushReady(BrowserError("START_TIMEOUT", "the service did not start within ${START_TIMEOUT_MS} ms"))
    }

    fun begin(context: Context, callback: (BrowserError?) -> Unit) =
      main.post {
        if (instance != null) return@post callback(null)
        val first = readyCallbacks.isEmpty()
        readyCallbacks.add(callback)
        // Only the first waiting caller starts the service; later callers are answered by the same
        // start.
        if (!first) return@post
        try {
          context.startForegroundService(Intent(context, BrowserService::class.java))
        } catch (t: Exception) {
          // A refused start is reported, not rethrown: this call always answers through
          // its callback.
          return@post flushReady(BrowserError(codeFor(t), t.message))
        }
        // If the service never becomes ready, every waiting caller gets START_TIMEOUT; if they
        // were already answered, nothing happens.
        main.postDelayed(startTimeout, START_TIMEOUT_MS)
      }

    fun scrape(
      url: String,
      script: String,
      timeoutMs: Long,
      callback: (String?, BrowserError?) -> Unit,
    ) = main.post {
      val service = instance ?: return@post callback(null, BrowserError("NOT_RUNNING", "begin() was not called, or the service has stopped"))
      service.startJob(url, script, timeoutMs, callback)
    }

    fun end() = main.post { instance?.stopNow() }

    private fun codeFor(t: Exception): String {
      // ForegroundServiceStartNotAllowedException exists only from API 31, so it is not referenced
      // below that.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "START_FAILED"
      return if (t is ForegroundServiceStartNotAllowedException) "REFUSED" else "START_FAILED"
    }

    private fun flushReady(error: BrowserError?) {
      // An answered start leaves no timeout behind to fail the callers of a later start.
      main.removeCallbacks(startTimeout)
      // The list is emptied before any callback runs, so each waiting caller is answered exactly
      // once.
      val drained = readyCallbacks.toList()
      readyCallbacks.clear()
      for (callback in drained) callback(error)
    }
  }
}
