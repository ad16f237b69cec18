/*
 * Shows and keeps up to date a single foreground notification for one popkon preoccupy or
 * packaging order, with a countdown while the status is "active" and a fixed label for any other
 * status. The companion functions turn a caller's argument map into intent extras and start the
 * service. onStartCommand then parses the end time, copies the current fields into the
 * "preoccupy_service" SharedPreferences, redraws the notification, and for an active status runs a
 * one-second timer on the main looper. Once the end time passes, that timer flips the status to
 * "expired". Images are downloaded on a worker thread, scaled down, cut to a circle, cached by URL
 * and posted in a second notification. stop() and onDestroy both clear the saved keys, which
 * updateStatus and isServiceRunning read.
 */
package kr.galmerix.popkon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PreoccupyOngoingService : Service() {

  companion object {
    private const val CHANNEL_ID = "popkon_preoccupy"
    private const val NOTI_ID = 9001

    /**
     * An end date string wins when it is non-empty; otherwise remainingSeconds is sent, and it
     * counts as 0 when it is missing or is not an Int (a Long, for example). Missing labels get
     * the same defaults that onStartCommand uses. Because this uses startForegroundService, the
     * service has to reach startForeground, which updateNotification does on every start.
     */
    fun start(context: Context, args: Map<*, *>) {
      val intent = Intent(context, PreoccupyOngoingService::class.java)
      (args["popkonId"] as? String)?.let { intent.putExtra("popkonId", it) }
      (args["endDate"] as? String)?.let { endDateStr ->
        if (endDateStr.isNotEmpty()) {
          intent.putExtra("endDate", endDateStr)
        } else {
          val remainingSeconds = args["remainingSeconds"] as? Int ?: 0
          intent.putExtra("remainingSeconds", remainingSeconds)
        }
      } ?: run {
        val remainingSeconds = args["remainingSeconds"] as? Int ?: 0
        intent.putExtra("remainingSeconds", remainingSeconds)
      }
      intent.putExtra("storeName", args["storeName"] as? String ?: "매장")
      intent.putExtra("popkonName", args["popkonName"] as? String ?: "팝콘")
      intent.putExtra("imageUrl", args["imageUrl"] as? String)
      intent.putExtra("type", args["type"] as? String ?: "preoccupy")
      context.startForegroundService(intent)
    }

    /**
     * Starting again with the same arguments is enough, because onStartCommand overwrites every
     * field from the new intent.
     */
    fun update(context: Context, args: Map<*, *>) {
      start(context, args)
    }

    /**
     * Rebuilds the intent from the values last saved in preferences and adds the new status. No
     * endDate or remainingSeconds is sent, so onStartCommand leaves endDate null. With a
     * non-active status the fixed label is shown; with "active" the countdown reads 00:00 and the
     * timer posts only once.
     */
    fun updateStatus(context: Context, status: String) {
      val prefs = context.getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
      val storeName = prefs.getString("current_store_name", "매장") ?: "매장"
      val popkonName = prefs.getString("current_popkon_name", "팝콘") ?: "팝콘"
      val type = prefs.getString("current_type", "preoccupy") ?: "preoccupy"
      val imageUrl = prefs.getString("current_image_url", null)
      val popkonId = prefs.getString("current_popkon_id", null)
      val intent = Intent(context, PreoccupyOngoingService::class.java)
      intent.putExtra("status", status)
      intent.putExtra("storeName", storeName)
      intent.putExtra("popkonName", popkonName)
      intent.putExtra("type", type)
      intent.putExtra("imageUrl", imageUrl)
      intent.putExtra("popkonId", popkonId)
      context.startService(intent)
    }

    /**
     * Returns true only when the saved id equals the given one and the service class is found
     * among the running services.
     */
    fun isServiceRunning(context: Context, popkonId: String): Boolean {
      val prefs = context.getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
      val savedPopkonId = prefs.getString("current_popkon_id", null)
      return savedPopkonId == popkonId && isServiceActive(context)
    }

    /**
     * Compares fully qualified class names; an empty list gives false.
     */
    private fun isServiceActive(context: Context): Boolean {
      val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
      val services: List<android.app.ActivityManager.RunningServiceInfo> = activityManager.getRunningServices(Integer.MAX_VALUE)
      if (services.isEmpty()) {
        return false
      }
      val serviceClassName = PreoccupyOngoingService::class.java.name
      for (serviceInfo in services) {
        if (serviceInfo.service.className == serviceClassName) {
          return true
        }
      }
      return false
    }

    /**
     * A null id starts the service directly. A running service with the same id is updated.
     * Otherwise restoreDismissed decides, and it defaults to true when it is absent or not a
     * Boolean.
     */
    fun startOrUpdate(context: Context, args: Map<*, *>) {
      val popkonId = args["popkonId"] as? String
      if (popkonId == null) {
        start(context, args)
        return
      }

      if (isServiceRunning(context, popkonId)) {
        update(context, args)
      } else {
        val restoreDismissed = args["restoreDismissed"] as? Boolean ?: true
        if (restoreDismissed) {
          // 설정에 따라 dismissed된 선점도 다시 표시
          val prefs = context.getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
          prefs.edit().putString("current_popkon_id", popkonId).apply()
          start(context, args)
        } else {
          // 설정이 비활성화되어 있으면 새로 시작하지 않음
          Log.d("PreoccupyOngoingService", "서비스 없음 - 설정값에 따라 새로 시작하지 않음: popkonId=$popkonId, restoreDismissed=$restoreDismissed")
        }
      }
    }

    /**
     * Clears the same five keys that onDestroy clears, and cancels NOTI_ID in case the
     * notification outlived the service.
     */
    fun stop(context: Context) {
      val intent = Intent(context, PreoccupyOngoingService::class.java)
      context.stopService(intent)

      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.cancel(NOTI_ID)

      val prefs = context.getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
      prefs.edit().apply {
        remove("current_popkon_id")
        remove("current_store_name")
        remove("current_popkon_name")
        remove("current_type")
        remove("current_image_url")
        apply()
      }
    }
  }

  /**
   * Null means there is no countdown; the timer text then reads 00:00.
   */
  private var endDate: Date? = null
  private var storeName: String = "매장"
  private var popkonName: String = "팝콘"
  private var imageUrl: String? = null
  private var type: String = "preoccupy"
  /**
   * "active" drives the timer. Other values such as "waiting", "ready", "used", "expired" and
   * "cancelled" select fixed labels.
   */
  private var status: String = "active"
  /**
   * A cached bitmap is reused only while cachedImageUrl equals the current imageUrl.
   */
  private var cachedBitmap: Bitmap? = null
  private var cachedImageUrl: String? = null
  private var updateHandler: Handler? = null
  private var updateRunnable: Runnable? = null
  private var popkonId: String? = null
  /**
   * Checked by the image callback posted from the worker thread, so nothing is posted after
   * onDestroy.
   */
  private var destroyed = false

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The order matters here: the channel is created before any notification is built, fields and
   * preferences are set before updateNotification reads them, and the timer starts last. With
   * START_STICKY the system may call this again with a null intent; every field then takes its
   * default and endDate stays null.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    ensureChannel()

    val endDateStr = intent?.getStringExtra("endDate")
    // Both ISO-8601 UTC forms are accepted, with and without milliseconds: the first parse returns
    // null on the form without them. Any parse exception leaves endDate null, so remainingSeconds
    // is used instead.
    endDate = if (!endDateStr.isNullOrEmpty()) {
      try {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        sdf.parse(endDateStr, ParsePosition(0)) ?: run {
          val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
          sdf2.timeZone = TimeZone.getTimeZone("UTC")
          sdf2.parse(endDateStr)
        }
      } catch (e: Exception) {
        null
      }
    } else {
      null
    }

    if (endDate == null) {
      // Example: remainingSeconds 90 sets endDate to now plus 90000 ms; the 1000L keeps the
      // product in Long. Zero or a negative value leaves endDate null.
      val remainingSeconds = intent?.getIntExtra("remainingSeconds", 0) ?: 0
      if (remainingSeconds > 0) {
        endDate = Date(System.currentTimeMillis() + remainingSeconds * 1000L)
      }
    }

    storeName = intent?.getStringExtra("storeName") ?: "매장"
    popkonName = intent?.getStringExtra("popkonName") ?: "팝콘"
    status = intent?.getStringExtra("status") ?: "active"
    type = intent?.getStringExtra("type") ?: "preoccupy"
    popkonId = intent?.getStringExtra("popkonId")

    val newImageUrl = intent?.getStringExtra("imageUrl")
    // Any change of URL, including to or from null, drops the cached bitmap so the old picture is
    // not shown for a new popkon.
    if (newImageUrl != imageUrl) {
      cachedBitmap = null
      cachedImageUrl = null
    }
    imageUrl = newImageUrl

    // popkonId is written only when non-null, so the earlier id stays when an intent omits it. A
    // null imageUrl removes the saved one, so a popkon without an image gets none from the last.
    val prefs = getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
    prefs.edit().apply {
      popkonId?.let { putString("current_popkon_id", it) }
      putString("current_store_name", storeName)
      putString("current_popkon_name", popkonName)
      putString("current_type", type)
      putString("current_image_url", imageUrl)
      apply()
    }

    updateNotification()

    // Only an active status starts the timer; for any other status, updateNotification stops a
    // running one.
    if (status == "active") {
      startUpdateTimer()
    }

    return START_STICKY
  }

  /**
   * Stopping first keeps at most one runnable queued. The first tick runs right away, and the next
   * ones follow every 1000 ms while the status is active and endDate is set. An exception in a
   * tick stops the loop.
   */
  private fun startUpdateTimer() {
    stopUpdateTimer()
    updateHandler = Handler(Looper.getMainLooper())
    updateRunnable = object : Runnable {
      override fun run() {
        try {
          updateNotification()
          if (status == "active" && endDate != null) {
            updateHandler?.postDelayed(this, 1000)
          }
        } catch (e: Exception) {
          stopUpdateTimer()
        }
      }
    }
    updateHandler?.post(updateRunnable!!)
  }

  /**
   * The handler is nulled as well, so a tick already running finds updateHandler null and cannot
   * post again.
   */
  private fun stopUpdateTimer() {
    updateRunnable?.let {
      updateHandler?.removeCallbacks(it)
    }
    updateRunnable = null
    updateHandler = null
  }

  /**
   * The label is chosen before the expiry check. On the tick where the end time passes, timeText
   * is still "00:00", but status becomes "expired", so buildNotification replaces the timer view
   * with the expired label.
   */
  private fun updateNotification() {
    if (status != "active") {
      stopUpdateTimer()
    }

    val timeText = if (status == "active") {
      calculateTimeText()
    } else if (status == "waiting") {
      "매장 수락 대기 중..."
    } else {
      // The three packaging types share labels; only "expired" tells a pickup timeout apart from a
      // preparation timeout.
      if (type == "packaging" || type == "packaging_prep" || type == "packaging_pickup") {
        when (status) {
          "ready" -> "포장 준비 완료 🎉"
          "used" -> "포장 수령 완료"
          "expired" -> {
            if (type == "packaging_pickup") {
              "픽업 시간 초과"
            } else {
              "준비 시간 초과"
            }
          }
          "cancelled" -> "주문 취소됨"
          else -> "포장 수령 완료"
        }
      } else {
        when (status) {
          "expired" -> "선점이 만료되었습니다"
          "used" -> "사용 완료되었습니다"
          "ready" -> "준비 완료"
          "cancelled" -> "선점을 취소했습니다"
          else -> "선점이 종료되었습니다"
        }
      }
    }

    // Date().after(endDate) is true only strictly after the end moment; the 1000 ms ticks catch it
    // within about a second.
    if (status == "active" && endDate != null && Date().after(endDate)) {
      status = "expired"
      stopUpdateTimer()
    }

    val notification = buildNotification(timeText, storeName, popkonName, status)

    try {
      // If startForeground throws, the same notification is posted through NotificationManager
      // under the same id, so it is still shown or replaced.
      startForeground(NOTI_ID, notification)
    } catch (e: Exception) {
      val manager = getSystemService(NotificationManager::class.java)
      manager.notify(NOTI_ID, notification)
    }
  }

  /**
   * Integer division drops partial seconds. Example: 3725 s left gives 1 h, 2 min, 5 s, so
   * "01:02:05"; 125 s gives "02:05". Hours appear only when at least one full hour remains.
   */
  private fun calculateTimeText(): String {
    if (endDate == null) return "00:00"
    val now = Date()
    val diff = (endDate!!.time - now.time) / 1000

    if (diff <= 0) {
      return "00:00"
    }

    val hours = (diff / 3600).toInt()
    val minutes = ((diff % 3600) / 60).toInt()
    val seconds = (diff % 60).toInt()

    return if (hours > 0) {
      String.format("%02d:%02d:%02d", hours, minutes, seconds)
    } else {
      String.format("%02d:%02d", minutes, seconds)
    }
  }

  /**
   * Setting destroyed before the cleanup makes any image callback still queued return without
   * posting a notification.
   */
  override fun onDestroy() {
    super.onDestroy()
    destroyed = true
    stopUpdateTimer()
    cachedBitmap = null
    cachedImageUrl = null

    val prefs = getSharedPreferences("preoccupy_service", Context.MODE_PRIVATE)
    prefs.edit().apply {
      remove("current_popkon_id")
      remove("current_store_name")
      remove("current_popkon_name")
      remove("current_type")
      remove("current_image_url")
      apply()
    }
  }

  private fun buildNotification(
    timeText: String,
    storeName: String,
    popkonName: String,
    status: String = "active"
  ): Notification {
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens the app's launch
    // activity.
    val mainActivityIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      mainActivityIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // The same RemoteViews object serves as both the collapsed and the expanded view.
    val customView = RemoteViews(packageName, R.layout.notification_preoccupy)

    val title = if (type == "packaging" || type == "packaging_prep" || type == "packaging_pickup") {
      when (status) {
        "ready" -> "포장 준비 완료"
        "waiting" -> "주문 대기 중"
        else -> "포장 준비 중"
      }
    } else "팝콘 선점"

    customView.setTextViewText(R.id.notification_title, title)
    customView.setTextViewText(R.id.notification_timer, timeText)
    customView.setTextViewText(R.id.notification_store_name, storeName)
    customView.setTextViewText(R.id.notification_popkon_name, popkonName)

    // On a cache miss this returns before the image is loaded, so the notification built here goes
    // out without the downloaded picture.
    loadNotificationImage(customView)

    // For any status other than "active", the timer view gets the fixed label, so the countdown
    // text is never left on a finished notification.
    if (status != "active") {
      val finalTimeText = if (type == "packaging" || type == "packaging_prep" || type == "packaging_pickup") {
        when (status) {
          "ready" -> "포장 준비 완료 🎉"
          "used" -> "포장 수령 완료"
          "expired" -> {
            if (type == "packaging_pickup") {
              "픽업 시간 초과"
            } else {
              "준비 시간 초과"
            }
          }
          "cancelled" -> "주문 취소됨"
          else -> "포장 수령 완료"
        }
      } else {
        when (status) {
          "ready" -> "준비 완료"
          "expired" -> "선점이 만료되었습니다"
          "used" -> "사용 완료되었습니다"
          "cancelled" -> "선점을 취소했습니다"
          else -> "선점이 종료되었습니다"
        }
      }
      customView.setTextViewText(R.id.notification_timer, finalTimeText)
    }

    // Only an active notification is ongoing; a finished one can be swiped away.
    val isOngoing = status == "active"

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(title)
      .setContentText(timeText)
      .setCustomContentView(customView)
      .setCustomBigContentView(customView)
      .setStyle(NotificationCompat.DecoratedCustomViewStyle())
      .setOngoing(isOngoing)
      .setOnlyAlertOnce(true)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setShowWhen(false)
      .build()
  }

  /**
   * With no URL the system info icon is used. A cache hit sets the bitmap at once. A cache miss
   * starts a worker thread, which later posts a full notification under NOTI_ID with the image.
   * The failure branches only change this RemoteViews and post no notification.
   */
  private fun loadNotificationImage(customView: RemoteViews) {
    val url = imageUrl

    if (url == null || url.isEmpty()) {
      customView.setImageViewResource(R.id.notification_image, android.R.drawable.ic_dialog_info)
      return
    }

    if (cachedBitmap != null && cachedImageUrl == url) {
      customView.setImageViewBitmap(R.id.notification_image, cachedBitmap)
      return
    }

    Thread {
      try {
        val bitmap = downloadImage(url)
        if (bitmap != null) {
          val circularBitmap = getCircularBitmap(bitmap)
          // The cache is filled from the worker thread, so later ticks hit it and no longer start
          // a download.
          cachedBitmap = circularBitmap
          cachedImageUrl = url

          // The RemoteViews and the notification are updated on the main looper, the same thread
          // the timer uses. Once the service is destroyed, nothing is posted again.
          Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            customView.setImageViewBitmap(R.id.notification_image, circularBitmap)

            customView.setTextViewText(R.id.notification_title, "팝콘 선점")

            val timeText = if (status == "active") {
              calculateTimeText()
            } else {
              when (status) {
                "ready" -> "준비 완료"
                "expired" -> "선점이 만료되었습니다"
                "used" -> "사용 완료되었습니다"
                "cancelled" -> "선점을 취소했습니다"
                else -> "선점이 종료되었습니다"
              }
            }
            customView.setTextViewText(R.id.notification_timer, timeText)
            customView.setTextViewText(R.id.notification_store_name, storeName)
            customView.setTextViewText(R.id.notification_popkon_name, popkonName)

            val manager = getSystemService(NotificationManager::class.java)
            val mainActivityIntent = packageManager.getLaunchIntentForPackage(packageName)
            val pendingIntent = PendingIntent.getActivity(
              this,
              0,
              mainActivityIntent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
              .setSmallIcon(android.R.drawable.ic_dialog_info)
              .setContentTitle("팝콘 선점")
              .setContentText(if (status == "active") calculateTimeText() else "")
              .setCustomContentView(customView)
              .setCustomBigContentView(customView)
              .setStyle(NotificationCompat.DecoratedCustomViewStyle())
              .setOngoing(status == "active")
              .setOnlyAlertOnce(true)
              .setContentIntent(pendingIntent)
              .setPriority(NotificationCompat.PRIORITY_LOW)
              .setCategory(NotificationCompat.CATEGORY_STATUS)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              .setShowWhen(false)
              .build()
            manager.notify(NOTI_ID, notification)
          }
        } else {
          Handler(Looper.getMainLooper()).post {
            customView.setImageViewResource(R.id.notification_image, android.R.drawable.ic_dialog_info)
          }
        }
      } catch (e: Exception) {
        Log.e("PreoccupyOngoingService", "이미지 로드 실패: ${e.message}")
        Handler(Looper.getMainLooper()).post {
          customView.setImageViewResource(R.id.notification_image, android.R.drawable.ic_dialog_info)
        }
      }
    }.start()
  }

  /**
   * Both timeouts are 5000 ms. If the body cannot be decoded, the width access throws and the
   * outer catch returns null, the same result as any network error.
   */
  private fun downloadImage(urlString: String): Bitmap? {
    return try {
      val url = URL(urlString)
      val connection = url.openConnection() as HttpURLConnection
      connection.connectTimeout = 5000
      connection.readTimeout = 5000
      connection.doInput = true
      // The connection is released also when the server answers an error or the read fails.
      val bitmap = try {
        connection.connect()
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
      } finally {
        connection.disconnect()
      }

      val maxSize = 512
      val width = bitmap.width
      val height = bitmap.height
      if (width <= maxSize && height <= maxSize) {
        bitmap
      } else {
        // Keeps the aspect ratio. Example: 1024×768 gives min(0.5, 0.667) = 0.5, so the result is
        // 512×384.
        val scale = minOf(maxSize.toFloat() / width, maxSize.toFloat() / height)
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()
        Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
      }
    } catch (e: Exception) {
      Log.e("PreoccupyOngoingService", "이미지 다운로드 실패: ${e.message}")
      null
    }
  }

  /**
   * The output is a square as wide as the shorter side. The circle is drawn first; SRC_IN then
   * keeps bitmap pixels only where the circle is opaque. The source rect starts at 0,0, so a
   * 400×300 image keeps its left 300 columns.
   */
  private fun getCircularBitmap(bitmap: Bitmap): Bitmap {
    val size = minOf(bitmap.width, bitmap.height)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(output)

    val paint = android.graphics.Paint().apply {
      isAntiAlias = true
    }
    val rect = android.graphics.Rect(0, 0, size, size)
    val rectF = android.graphics.RectF(rect)

    canvas.drawOval(rectF, paint)

    paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, rect, rect, paint)

    return output
  }

  /**
   * Runs on every start command; creating a channel that already exists with the same id is
   * allowed by the platform.
   */
  private fun ensureChannel() {
    val manager = getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      CHANNEL_ID,
      "PopKON 선점",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "팝콘 선점 상태를 알림으로 표시합니다"
      setShowBadge(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    manager.createNotificationChannel(channel)
  }
}
