/*
 * Stand-in for the headset platform registering its system services: puts TaskContainerManager
 * (stubs/device) into the framework's service registry under its name, so that
 * getSystemService(TaskContainerManager::class.java) finds it as on the headset. It lives in
 * android.app because the registry's fetcher base class is package-private there. The start and
 * the tests call register(); a second call does nothing.
 */
package android.app

import horizonos.app.container.TaskContainerManager

object HorizonSystemServices {
  fun register() {
    if (SystemServiceRegistry.getSystemServiceName(TaskContainerManager::class.java) != null) return
    val fetcher =
        object : SystemServiceRegistry.StaticServiceFetcher<TaskContainerManager>() {
          override fun createService() = TaskContainerManager()
        }
    SystemServiceRegistry::class
        .java
        .getDeclaredMethod(
            "registerService",
            String::class.java,
            Class::class.java,
            SystemServiceRegistry.ServiceFetcher::class.java)
        .apply { isAccessible = true }
        .invoke(null, TaskContainerManager.SERVICE_NAME, TaskContainerManager::class.java, fetcher)
  }
}
