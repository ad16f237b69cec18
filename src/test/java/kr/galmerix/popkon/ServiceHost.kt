package kr.galmerix.popkon

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Android's part, under Robolectric: hands started intents to the service and reads its notification. */
class ServiceHost {
  val app = RuntimeEnvironment.getApplication()
  val manager = app.getSystemService(NotificationManager::class.java)
  var controller: ServiceController<PreoccupyOngoingService>? = null
  private var startId = 0

  /** Hands the intent that the last companion call started to the service, as Android does. */
  fun deliver() {
    val intent = shadowOf(app).nextStartedService
    val service = controller ?: Robolectric.buildService(PreoccupyOngoingService::class.java, intent).create()
    controller = service.withIntent(intent).startCommand(0, ++startId)
  }

  /** Lets real time and the main looper run one tick. */
  fun runOneSecond() {
    Thread.sleep(1000)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  }

  fun notification(): Notification? = shadowOf(manager).getNotification(9001)

  fun view() = notification()!!.contentView.apply(app, FrameLayout(app))

  /** The title, timer, store and popkon texts of the notification's custom view. */
  fun texts(): List<String> {
    val view = view()
    return listOf(R.id.notification_title, R.id.notification_timer, R.id.notification_store_name, R.id.notification_popkon_name)
      .map { view.findViewById<TextView>(it).text.toString() }
  }
}
