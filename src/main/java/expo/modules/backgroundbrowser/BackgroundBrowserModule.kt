/*
 * Bridges a JavaScript module named BackgroundBrowser to BrowserService. begin and scrape pass
 * callbacks whose error argument decides between resolving and rejecting the promise, and
 * rejections carry the error's code and message. end forwards without a promise. deviceState
 * synchronously reports power, charging, idle and standby-bucket status as one string.
 */
package expo.modules.backgroundbrowser

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BackgroundBrowserModule : Module() {

  /**
   * Resolved on every access rather than cached, so it follows the current React context; throws
   * ReactContextLost when none is attached.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("BackgroundBrowser")

    // Starts the browser session; resolves with null or rejects with the
    // error's code and message.
    AsyncFunction("begin") { promise: Promise ->
      BrowserService.begin(context) { err ->
        if (err == null) promise.resolve(null)
        else promise.reject(err.code, err.message, null)
      }
    }

    // Loads `url` and runs `script` against it. Resolves with the payload
    // (a string) or rejects with the error's code and message.
    AsyncFunction("scrape") { url: String, script: String, timeoutMs: Double, promise: Promise ->
      BrowserService.scrape(url, script, timeoutMs.toLong()) { payload, err ->
        if (err == null) promise.resolve(payload)
        else promise.reject(err.code, err.message, null)
      }
    }

    // Ends the browser session.
    AsyncFunction("end") {
      BrowserService.end()
    }

    Function("deviceState") {
      // Read once so all three system services come from one context and the getter is evaluated a
      // single time.
      val ctx = context
      val power = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      val battery = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      // appStandbyBucket needs API 28 (P); below that the field reads n/a, otherwise it is the raw
      // integer bucket.
      val bucket =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
          usm.appStandbyBucket.toString()
        } else "n/a"
      "phone=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} " +
        "screen=${if (power.isInteractive) "on" else "off"} " +
        "charging=${battery.isCharging} " +
        "deepSleep=${power.isDeviceIdleMode} " +
        "batteryExempt=${power.isIgnoringBatteryOptimizations(ctx.packageName)} " +
        "bucket=$bucket"
    }
  }

}
