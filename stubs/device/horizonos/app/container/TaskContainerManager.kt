/*
 * Stand-in for the headset platform's horizonos.app.container.TaskContainerManager, the system
 * service that creates task containers. The platform never auto-releases a container here, so
 * the callback is only kept.
 */
package horizonos.app.container

import android.app.Activity
import android.view.Surface
import java.util.concurrent.Executor

class TaskContainerManager {
  interface TaskContainerCallback {
    fun onAutoReleased(container: TaskContainer)
  }

  fun createTaskContainer(
      activity: Activity,
      width: Int,
      height: Int,
      dpi: Int,
      surface: Surface,
      executor: Executor,
      callback: TaskContainerCallback,
  ): TaskContainer = TaskContainer(activity, width, height, dpi, surface)

  /** Protected content is shown the same way here. */
  fun createTaskContainer(
      activity: Activity,
      width: Int,
      height: Int,
      dpi: Int,
      isProtected: Boolean,
      surface: Surface,
      executor: Executor,
      callback: TaskContainerCallback,
  ): TaskContainer = TaskContainer(activity, width, height, dpi, surface)

  companion object {
    /** The name the platform registers the service under. */
    const val SERVICE_NAME = "task_container"
  }
}
