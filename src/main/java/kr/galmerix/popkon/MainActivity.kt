package kr.galmerix.popkon

import android.app.Activity

/** The app's launch activity, which a tap on the notification opens. */
class MainActivity : Activity()
