/*
 * Checks that the synchronous deviceState reports a device set up through Robolectric's shadows,
 * and that a lost React context makes both kinds of function fail.
 */
package expo.modules.backgroundbrowser

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundBrowserModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun deviceStateReadsTheDevice() {
    shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIsCharging(true)
    val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
    power.setIsInteractive(false)
    power.setIsDeviceIdleMode(true)
    val state = ExpoHost().deviceState()
    assertTrue(state, state.startsWith("phone="))
    // The check pins only what the shadows set, plus batteryExempt at its default; the phone and
    // bucket values come from the Robolectric device, so the match stops at "bucket=".
    assertTrue(state, state.contains(" screen=off charging=true deepSleep=true batteryExempt=false bucket="))
  }

  @Test
  fun aLostContextFailsEveryFunction() {
    val host = ExpoHost(context = null)
    // The synchronous function throws ReactContextLost to the caller. The async begin gets the
    // same exception turned into a rejection by the stub definition, coded with the class name.
    assertThrows(Exceptions.ReactContextLost::class.java) { host.deviceState() }
    assertEquals("ReactContextLost", host.call("begin").code)
  }
}
