/*
 * Stand-in for the headset platform's horizonos.app.container.TaskContainer: a task that shows
 * an activity on a panel surface. startActivity starts the activity through the activity the
 * container was created for, and the container then follows that activity's lifecycle, so
 * injected motion events reach it (touch events as touches, the rest as generic events). close
 * releases the container and finishes the activity it holds.
 */
package horizonos.app.container

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.Surface

class TaskContainer
internal constructor(
    private val host: Activity,
    private var width: Int,
    private var height: Int,
    private var dpi: Int,
    private var surface: Surface,
) {
  var topActivity: ComponentName? = null
    private set

  private var content: Activity? = null
  private var released = false

  private val tracker =
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
          if (activity.componentName == topActivity) content = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
          if (activity === content) content = null
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      }

  fun startActivity(intent: Intent) {
    check(!released) { "TaskContainer is released" }
    topActivity = intent.component
    host.application.registerActivityLifecycleCallbacks(tracker)
    host.startActivity(intent)
  }

  fun injectMotionEvent(event: MotionEvent) {
    check(!released) { "TaskContainer is released" }
    val activity = content ?: return
    val copy = MotionEvent.obtain(event)
    activity.runOnUiThread {
      if (copy.actionMasked in TOUCH_ACTIONS) {
        activity.dispatchTouchEvent(copy)
      } else {
        activity.dispatchGenericMotionEvent(copy)
      }
      copy.recycle()
    }
  }

  fun resize(width: Int, height: Int, dpi: Int) {
    this.width = width
    this.height = height
    this.dpi = dpi
  }

  fun setSurface(surface: Surface) {
    this.surface = surface
  }

  fun close() {
    if (released) return
    released = true
    host.application.unregisterActivityLifecycleCallbacks(tracker)
    content?.finish()
    content = null
  }

  private companion object {
    val TOUCH_ACTIONS =
        setOf(
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_CANCEL)
  }
}
