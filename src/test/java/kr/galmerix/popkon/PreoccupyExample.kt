package kr.galmerix.popkon

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: the app's calls of the companion API, with Robolectric as Android. */
@RunWith(RobolectricTestRunner::class)
class PreoccupyExample {
  @Test
  fun run() {
    val host = ServiceHost()
    PreoccupyOngoingService.startOrUpdate(host.app, mapOf(
      "popkonId" to "p1", "storeName" to "강남점", "popkonName" to "버터 팝콘", "remainingSeconds" to 90
    ))
    host.deliver()
    println("started: ${host.texts()}")
    repeat(3) {
      host.runOneSecond()
      println("after ${it + 1} s: ${host.texts()}")
    }

    PreoccupyOngoingService.updateStatus(host.app, "used")
    host.deliver()
    println("used: ${host.texts()}")

    PreoccupyOngoingService.stop(host.app)
    // Android destroys the service that stopService named.
    if (shadowOf(host.app).nextStoppedService != null) host.controller?.destroy()
    println("stopped: notification ${if (host.notification() == null) "gone" else "still shown"}")
  }
}
