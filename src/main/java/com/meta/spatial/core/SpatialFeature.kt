/*
 * Defines the hooks a feature can implement; every member has a default, so an implementer
 * overrides only what it needs. Lifecycle, VR-state and service callbacks default to doing
 * nothing, and those with nullable results return null. The registration lists and dependencies
 * default to empty. A bare implementation therefore registers nothing and ignores every event.
 */
package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import kotlin.reflect.KClass

/**
 * Interface for Spatial SDK features that can register systems and components.
 * Features are how new systems and components make their way into the SpatialSDK runtime.
 */
interface SpatialFeature {

  fun onAttach(libraryLoader: LibraryLoader) {}

  /**
   * Defaults to System.loadLibrary, which throws UnsatisfiedLinkError if the named native library
   * cannot be found; overriding it changes how this feature loads native code.
   */
  fun loadLibrary(libName: String) {
    System.loadLibrary(libName)
  }

  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {}

  fun onCreate(savedInstanceState: Bundle?) {}

  fun onSceneReady() {}

  fun onStart() {}

  fun onResume() {}

  fun onSpatialShutdown() {}

  fun onPauseActivity() {}

  fun onStopActivity() {}

  fun onDestroy() {}

  fun onVRReady() {}

  fun onVRPause() {}

  /**
   * Null means this feature supplies no start-command result.
   */
  fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? = null

  /**
   * Null means this feature provides no binder for the intent.
   */
  fun finishRuntimeOnBind(intent: Intent): IBinder? = null

  fun finishRuntimeOnRebind(intent: Intent) {}

  /**
   * Null means this feature gives no answer about rebinding.
   */
  fun finishRuntimeOnUnbind(intent: Intent): Boolean? = null

  /**
   * List of system type this Feature wants to register. (optional)
   *
   * @return List of create Systems.
   */
  fun systemsToRegister(): List<SystemBase> = listOf()

  /**
   * List of system type this Feature wants to register early. (optional)
   *
   * @return List of create Systems.
   */
  fun earlySystemsToRegister(): List<SystemBase> = listOf()

  /**
   * List of system type this Feature wants to register late. (optional)
   *
   * @return List of create Systems.
   */
  fun lateSystemsToRegister(): List<SystemBase> = listOf()

  /**
   * List of components this Feature wants to register.
   *
   * @return List of ComponentRegistrations.
   */
  fun componentsToRegister(): List<ComponentRegistration> = listOf()

  /**
   * Optional dependencies on other Spatial SDK features required by this feature.
   *
   * @return List of SpatialFeature types that this feature depends on.
   */
  val dependencies: List<KClass<out SpatialFeature>>
    get() = listOf()

  /**
   * List of OpenXR extensions this Feature wants to register.
   *
   * @return List of extension names.
   */
  fun registerRequiredOpenXRExtensions(): List<String> = listOf()
}
