/*
 * These Robolectric tests drive PreoccupyOngoingService only through its companion calls, then
 * hand each started intent to the service with ServiceHost and read back the notification with id
 * 9001, its custom view's texts, its flags, what the main looper still has scheduled and the
 * "preoccupy_service" preferences. Every test gets a fresh instance, so its ServiceHost starts
 * with no service controller. Time is real: tests that run the countdown sleep and then idle the
 * looper, and several assertions accept one of two timer texts because a millisecond may pass
 * between starting and reading.
 */
package kr.galmerix.popkon

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreoccupyOngoingServiceTest {
  /**
   * One host per test, so deliver() builds and creates the service on the first start and reuses
   * that controller for later starts in the same test.
   */
  private val host = ServiceHost()
  private val app = host.app
  /**
   * The same preferences file the service writes its current popkon fields to, read here to check
   * what start, startOrUpdate and stop leave behind.
   */
  private val prefs = app.getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)

  /**
   * The start intent is only queued by the companion call; nothing reaches the service until
   * deliver() hands it over.
   */
  private fun startAndDeliver(vararg args: Pair<String, Any>) {
    PreoccupyOngoingService.start(app, mapOf(*args))
    host.deliver()
  }

  private fun notification() = host.notification()!!

  /**
   * Ongoing marks a live countdown; expired and final-status notifications drop this flag.
   */
  private fun ongoing() = notification().flags and Notification.FLAG_ONGOING_EVENT != 0

  /** Runs what is due now, then tells whether a tick is still posted. */
  private fun ticking(): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    // A scheduled time of zero means the looper has nothing queued, so a true result means a tick
    // was still posted after everything due had run.
    return shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO
  }

  /**
   * Formats the UTC instant millisFromNow ahead as an ISO string, with milliseconds by default; a
   * pattern without them truncates the fraction.
   */
  private fun iso(millisFromNow: Long, pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(System.currentTimeMillis() + millisFromNow))

  /**
   * isServiceRunning needs both the stored id and the service in the activity manager's running
   * list, so this fakes both.
   */
  private fun running(popkonId: String) {
    prefs.edit().putString("current_popkon_id", popkonId).commit()
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
      ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, PreoccupyOngoingService::class.java) }
    ))
  }

  @Test
  fun startShowsTheCountdownNotification() {
    // 90.5 s ahead truncates to 90 s, shown as 01:30; no type gives the default title.
    startAndDeliver("popkonId" to "p1", "endDate" to iso(90_500), "storeName" to "강남점", "popkonName" to "버터 팝콘")
    assertEquals(listOf("팝콘 선점", "01:30", "강남점", "버터 팝콘"), host.texts())
    assertTrue(ongoing())
    assertNotNull(host.manager.getNotificationChannel("popkon_preoccupy"))
    // The foreground notification shares id 9001 with the one ServiceHost reads.
    assertEquals(9001, shadowOf(host.controller!!.get()).lastForegroundNotificationId)
    assertEquals(MainActivity::class.java.name, shadowOf(notification().contentIntent).savedIntent.component!!.className)
    assertEquals("p1", prefs.getString("current_popkon_id", null))
    assertEquals("강남점", prefs.getString("current_store_name", null))
    assertEquals("버터 팝콘", prefs.getString("current_popkon_name", null))
    assertEquals("preoccupy", prefs.getString("current_type", null))
  }

  @Test
  fun startReadsEndDateOrRemainingSecondsAndFallsBack() {
    // Seconds are truncated, so R seconds show as R - 1 once a millisecond has passed.
    startAndDeliver("remainingSeconds" to 3725, "type" to "packaging")
    // Missing store and popkon names fall back to 매장 and 팝콘. 3725 s is 1 h 2 min 5 s, so the timer
    // takes the hours form.
    val (title, timer, store, popkon) = host.texts()
    assertEquals(listOf("포장 준비 중", "매장", "팝콘"), listOf(title, store, popkon))
    assertTrue(timer in setOf("01:02:05", "01:02:04"))

    // An empty endDate counts as absent, so remainingSeconds is used.
    startAndDeliver("endDate" to "", "remainingSeconds" to 90)
    assertTrue(host.texts()[1] in setOf("01:30", "01:29"))

    // The form without milliseconds drops up to a second.
    startAndDeliver("endDate" to iso(601_000, "yyyy-MM-dd'T'HH:mm:ss'Z'"))
    // 601 s less a dropped fraction of up to 999 ms truncates to 600 or 601 s, that is 10:00 or
    // 10:01.
    assertTrue(host.texts()[1] in setOf("10:00", "10:01"))

    // An endDate that fails to parse wins over remainingSeconds: the timer shows zero and no tick
    // is posted.
    startAndDeliver("endDate" to "not a date", "remainingSeconds" to 90)
    assertEquals("00:00", host.texts()[1])
    assertFalse(ticking())
  }

  @Test
  fun countdownDropsThenExpires() {
    // 1.5 s ahead shows 00:01; one tick later 00:00 is still ongoing, and the next tick shows the
    // expiry text and stops ticking.
    startAndDeliver("endDate" to iso(1_500))
    assertEquals("00:01", host.texts()[1])
    assertTrue(ticking())
    host.runOneSecond()
    assertEquals("00:00", host.texts()[1])
    assertTrue(ongoing())
    host.runOneSecond()
    assertEquals("선점이 만료되었습니다", host.texts()[1])
    assertFalse(ongoing())
    assertFalse(ticking())
  }

  @Test
  fun packagingTypesShowTheirOwnExpiry() {
    // A past end expires at once, with an expiry text that depends on the type.
    val past = "2020-01-01T00:00:00Z"
    startAndDeliver("endDate" to past, "type" to "packaging")
    assertEquals("준비 시간 초과", host.texts()[1])
    startAndDeliver("endDate" to past, "type" to "packaging_pickup")
    assertEquals("픽업 시간 초과", host.texts()[1])
    assertFalse(ongoing())
    assertFalse(ticking())
  }

  @Test
  fun startOrUpdateFollowsTheRestoreSetting() {
    // With restoreDismissed false and nothing running, no start intent is queued.
    PreoccupyOngoingService.startOrUpdate(app, mapOf("popkonId" to "p1", "restoreDismissed" to false))
    assertNull(shadowOf(app).nextStartedService)

    PreoccupyOngoingService.startOrUpdate(app, mapOf("popkonId" to "p1"))
    // startOrUpdate stores the id itself, before the service sees the intent.
    assertEquals("p1", prefs.getString("current_popkon_id", null))
    host.deliver()

    running("p1")
    PreoccupyOngoingService.startOrUpdate(app, mapOf("popkonId" to "p1", "restoreDismissed" to false, "storeName" to "역삼점"))
    host.deliver()
    assertEquals("역삼점", host.texts()[2])

    // With the running state faked for p1, this call without a popkonId still queues a start.
    PreoccupyOngoingService.startOrUpdate(app, mapOf("restoreDismissed" to false))
    assertNotNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun isServiceRunningNeedsTheIdAndTheService() {
    prefs.edit().putString("current_popkon_id", "p1").commit()
    assertFalse(PreoccupyOngoingService.isServiceRunning(app, "p1"))
    running("p1")
    assertTrue(PreoccupyOngoingService.isServiceRunning(app, "p1"))
    assertFalse(PreoccupyOngoingService.isServiceRunning(app, "p2"))
  }

  @Test
  fun updateStatusShowsTheFinalText() {
    startAndDeliver("popkonId" to "p1", "remainingSeconds" to 90, "storeName" to "강남점", "popkonName" to "버터 팝콘")
    PreoccupyOngoingService.updateStatus(app, "used")
    host.deliver()
    assertEquals(listOf("팝콘 선점", "사용 완료되었습니다", "강남점", "버터 팝콘"), host.texts())
    assertFalse(ongoing())
    assertFalse(ticking())

    PreoccupyOngoingService.updateStatus(app, "waiting")
    host.deliver()
    assertEquals("선점이 종료되었습니다", host.texts()[1])
    // A final status replaces the timer text and also sets the notification's plain text.
    assertEquals("매장 수락 대기 중...", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
  }

  @Test
  fun updateStatusShowsPackagingTitlesAndTexts() {
    startAndDeliver("remainingSeconds" to 90, "type" to "packaging_prep")
    // Each status maps to the expected title and timer text for the packaging_prep type.
    val expected = mapOf(
      "ready" to listOf("포장 준비 완료", "포장 준비 완료 🎉"),
      "waiting" to listOf("주문 대기 중", "포장 수령 완료"),
      "cancelled" to listOf("포장 준비 중", "주문 취소됨"),
      "used" to listOf("포장 준비 중", "포장 수령 완료")
    )
    for ((status, titleAndTimer) in expected) {
      PreoccupyOngoingService.updateStatus(app, status)
      host.deliver()
      assertEquals(status, titleAndTimer, host.texts().take(2))
    }
  }

  @Test
  fun stopCancelsAndClearsEvenWithoutTheService() {
    // The notification disappears and the preferences empty as soon as stop is called, before the
    // service is destroyed.
    startAndDeliver("popkonId" to "p1", "remainingSeconds" to 90)
    PreoccupyOngoingService.stop(app)
    assertEquals(PreoccupyOngoingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertNull(host.notification())
    assertTrue(prefs.all.isEmpty())
    host.controller!!.destroy()

    // With no service left, stop still clears whatever fields are stored.
    prefs.edit().putString("current_popkon_id", "p2").putString("current_store_name", "역삼점").commit()
    PreoccupyOngoingService.stop(app)
    assertTrue(prefs.all.isEmpty())
  }

  @Test
  fun imageIsDownloadedCappedCutAndCached() {
    val hits = AtomicInteger()
    val release = CountDownLatch(1)
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it) }
    // Port 0 lets the system pick a free port; /slow.png blocks until the latch is released.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/popkon.png") { exchange ->
      hits.incrementAndGet()
      exchange.sendResponseHeaders(200, png.size().toLong())
      exchange.responseBody.use { it.write(png.toByteArray()) }
    }
    server.createContext("/slow.png") { exchange ->
      release.await()
      exchange.sendResponseHeaders(200, png.size().toLong())
      exchange.responseBody.use { it.write(png.toByteArray()) }
    }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      fun image() = host.view().findViewById<ImageView>(R.id.notification_image).drawable
      fun imageWidth() = (image() as? BitmapDrawable)?.bitmap?.width

      startAndDeliver("remainingSeconds" to 90, "imageUrl" to "$base/popkon.png")
      val withoutImage = notification()
      val deadline = System.currentTimeMillis() + 10_000
      // The download runs off the main thread, so this polls for up to 10 s, idling the looper
      // each time so the posted result can apply.
      while (imageWidth() != 341 && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
      }
      // 600x400 is capped to 512x341, then cut to a 341 px square.
      assertEquals(341, imageWidth())
      assertEquals(341, (image() as BitmapDrawable).bitmap.height)
      // A new notification object shows the image was posted as an update after the first post
      // without it.
      assertNotSame(withoutImage, notification())

      val downloads = hits.get()
      startAndDeliver("remainingSeconds" to 90, "imageUrl" to "$base/popkon.png")
      assertEquals(341, imageWidth())
      // The second start shows the image at once with no new request, so it came from the cache.
      assertEquals(downloads, hits.get())

      // The server has no context for this path and answers 404, so the view keeps the fallback
      // icon.
      startAndDeliver("remainingSeconds" to 90, "imageUrl" to "$base/missing.png")
      Thread.sleep(500)
      shadowOf(Looper.getMainLooper()).idle()
      assertNotNull(host.notification())
      assertEquals(android.R.drawable.ic_dialog_info, shadowOf(image()).createdFromResId)

      // Stopped while the image loads: the image that arrives later posts no notification.
      startAndDeliver("remainingSeconds" to 90, "imageUrl" to "$base/slow.png")
      PreoccupyOngoingService.stop(app)
      host.controller!!.destroy()
      release.countDown()
      Thread.sleep(1000)
      shadowOf(Looper.getMainLooper()).idle()
      assertNull(host.notification())
    } finally {
      server.stop(0)
    }
  }
}
