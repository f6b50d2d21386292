/*
 * Fans lifecycle and service callbacks out to an ordered list of SpatialFeature instances, always
 * in list order, and looks features up by their exact runtime class. onCreate first checks that no
 * feature class appears twice and that every declared dependency is somewhere in the list. It
 * then, one feature at a time, registers that feature's components and systems before calling its
 * onCreate. Each pass opens an outer TraceUtils section and a nested one per feature, closing both
 * in finally blocks so the trace stack stays balanced when a feature throws. Bind and unbind stop
 * at the first non-null feature result, while onStartCommand asks only the first feature.
 */
package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import kotlin.reflect.KClass

/**
 * The FeatureManager class is responsible for managing a list of SpatialFeature objects.
 *
 * @property features The list of SpatialFeature objects to be managed.
 */
class FeatureManager(val features: List<SpatialFeature>) {

  /**
   * Attaches the LibraryLoader to each feature.
   *
   * @param libraryLoader The LibraryLoader instance to be attached to each feature.
   */
  fun attach(libraryLoader: LibraryLoader) {
    // Features receive the loader in list order, and an empty list makes this a no-op.
    for (feature in features) {
      feature.onAttach(libraryLoader)
    }
  }

  /**
   * Attempts to find a feature of the specified type.
   *
   * @param T The type of the SpatialFeature to be found.
   * @param clazz The KClass instance representing the class of the feature to be found.
   * @return The found feature if it exists, null otherwise.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    // Matching compares exact runtime classes, so asking for a superclass never finds a subclass
    // instance, and the first match in list order wins. Once onCreate's duplicate check has
    // passed, at most one feature can match.
    return features.find { it::class == clazz } as? T
  }

  /**
   * Finds a feature of the specified type.
   *
   * @param T The type of the SpatialFeature to be found.
   * @param clazz The KClass instance representing the class of the feature to be found.
   * @return The found feature.
   * @throws Exception if the feature is not registered with the Feature.
   */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    // A miss becomes a plain Exception whose message names the requested class by its simple name.
    return tryFindFeature(clazz)
        ?: throw Exception(
            "${clazz.simpleName} is not registered with the Feature. Please make sure you have added it to the FeatureManager")
  }

  /**
   * Attempts to find a feature of the specified type.
   *
   * @param T The type of the SpatialFeature to be found.
   * @return The found feature if it exists, null otherwise.
   */
  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    // The reified type parameter lets callers pass the type as a type argument instead of a
    // KClass, and inlining expands this at each call site.
    return tryFindFeature(T::class)
  }

  /**
   * Finds a feature of the specified type.
   *
   * @param T The type of the SpatialFeature to be found.
   * @return The found feature.
   * @throws Exception if the feature is not registered with the Feature.
   */
  inline fun <reified T : SpatialFeature> findFeature(): T {
    // Throws exactly as findFeature(clazz) does when no feature of type T is in the list.
    return findFeature(T::class)
  }

  /**
   * Calls the preRuntimeOnCreate method on each feature.
   *
   * @param savedInstanceState The saved instance state of the activity.
   */
  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    // Features are called in list order, and unlike the other passes no trace sections are opened
    // here.
    for (feature in features) {
      feature.preRuntimeOnCreate(savedInstanceState)
    }
  }

  /**
   * Calls the onCreate method on each feature and registers the components and systems.
   *
   * @param componentManager The ComponentManager instance to be used for registering components.
   * @param systemManager The SystemManager instance to be used for registering systems.
   * @param savedInstanceState The saved instance state of the activity.
   */
  fun onCreate(
      componentManager: ComponentManager,
      systemManager: SystemManager,
      savedInstanceState: Bundle?
  ) {
    // This outer section covers the dependency check and every feature, and the finally at the end
    // closes it even when the check throws.
    TraceUtils.beginSection("FeatureManager onCreate")
    try {
      // Validation runs before any registration, so a duplicate or missing dependency aborts
      // onCreate with nothing registered for any feature.
      checkFeatureDependencies(features)
      for (feature in features) {
        // For a feature class named Foo, the sections are "Foo Register" and then "Foo OnCreate",
        // so registration time and onCreate time show up separately in traces.
        TraceUtils.beginSection("${feature::class.java.simpleName} Register")
        try {
          // Components are registered before systems. One feature's registration and onCreate both
          // finish before the next feature starts, so a feature's onCreate sees the registrations
          // of earlier features in the list but not of later ones.
          registerComponents(componentManager, feature)
          registerSystems(systemManager, feature)
        } finally {
          TraceUtils.endSection()
        }
        TraceUtils.beginSection("${feature::class.java.simpleName} OnCreate")
        try {
          feature.onCreate(savedInstanceState)
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onSceneReady method on each feature.
   */
  fun onSceneReady() {
    // Uses the same pattern as every pass below: an exception from one feature closes its section
    // and the outer section, then propagates, and features later in the list are skipped for this
    // pass.
    TraceUtils.beginSection("FeatureManager onSceneReady")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onSceneReady")
        try {
          feature.onSceneReady()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onStart method on each feature.
   */
  fun onStart() {
    // Features start in list order.
    TraceUtils.beginSection("FeatureManager onStart")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onStart")
        try {
          feature.onStart()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onResume method on each feature.
   */
  fun onResume() {
    // Features resume in list order, and a throwing feature stops the pass for the features after
    // it.
    TraceUtils.beginSection("FeatureManager onResume")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onResume")
        try {
          feature.onResume()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onSpatialShutdown method on each feature.
   */
  fun onSpatialShutdown() {
    // Shutdown runs forward through the list, like every other pass.
    TraceUtils.beginSection("FeatureManager onSpatialShutdown")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onSpatialShutdown")
        try {
          feature.onSpatialShutdown()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onPauseActivity method on each feature.
   */
  fun onPauseActivity() {
    TraceUtils.beginSection("FeatureManager onPauseActivity")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onPauseActivity")
        try {
          feature.onPauseActivity()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onStopActivity method on each feature.
   */
  fun onStopActivity() {
    TraceUtils.beginSection("FeatureManager onStopActivity")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onStopActivity")
        try {
          feature.onStopActivity()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }
  /**
   * Calls the onDestroy method on each feature.
   */
  fun onDestroy() {
    // Destruction uses the same forward order as creation rather than reversing it.
    TraceUtils.beginSection("FeatureManager onDestroy")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onDestroy")
        try {
          feature.onDestroy()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onVRReady method on each feature.
   */
  fun onVRReady() {
    // Features are told VR is ready in list order.
    TraceUtils.beginSection("FeatureManager onVRReady")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onVRReady")
        try {
          feature.onVRReady()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the onVRPause method on each feature.
   */
  fun onVRPause() {
    // Features are told VR is paused in list order, with the same early stop on a throw.
    TraceUtils.beginSection("FeatureManager onVRPause")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} onVRPause")
        try {
          feature.onVRPause()
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Forwards onStartCommand to the first feature in the list.
   *
   * @param intent The intent that started the activity.
   * @param flags Additional data about the start request.
   * @param startId A value that uniquely identifies this start request.
   * @return The result of the start request.
   */
  fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? {
    // Only features[0] is consulted, so other features never see this call. An empty list yields
    // null instead of a start result.
    return if (features.isEmpty()) null else features[0].onStartCommand(intent, flags, startId)
  }

  /**
   * Calls the finishRuntimeOnBind method on each feature.
   *
   * @param intent The intent that started the activity.
   * @return The IBinder object returned by the first feature that returns a non-null value.
   */
  fun finishRuntimeOnBind(intent: Intent): IBinder? {
    TraceUtils.beginSection("FeatureManager finishRuntimeOnBind")
    try {
      for (feature in features) {
        // The result is taken from the try expression so the per-feature section closes before
        // returning. For features A, B and C, where A returns null and B returns a binder, B's
        // binder is returned and C is never called.
        TraceUtils.beginSection("${feature::class.java.simpleName} finishRuntimeOnBind")
        val result =
            try {
              feature.finishRuntimeOnBind(intent)
            } finally {
              TraceUtils.endSection()
            }
        if (result != null) {
          // This early return still passes through the outer finally, so the outer section ends
          // too.
          return result
        }
      }
      return null
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the finishRuntimeOnRebind method on each feature.
   */
  fun finishRuntimeOnRebind(intent: Intent): Unit {
    TraceUtils.beginSection("FeatureManager finishRuntimeOnRebind")
    try {
      for (feature in features) {
        // There is no early exit here: every feature receives the rebind.
        TraceUtils.beginSection("${feature::class.java.simpleName} finishRuntimeOnRebind")
        try {
          feature.finishRuntimeOnRebind(intent)
        } finally {
          TraceUtils.endSection()
        }
      }
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Calls the finishRuntimeOnUnbind method on each feature.
   *
   * @param intent The intent that started the activity.
   * @return The result of the first feature that returns a non-null value.
   */
  fun finishRuntimeOnUnbind(intent: Intent): Boolean? {
    TraceUtils.beginSection("FeatureManager finishRuntimeOnUnbind")
    try {
      for (feature in features) {
        TraceUtils.beginSection("${feature::class.java.simpleName} finishRuntimeOnUnbind")
        // Any non-null result stops the search, including false. If the first feature returns
        // false, that false is returned and the later features are never asked.
        val result =
            try {
              feature.finishRuntimeOnUnbind(intent)
            } finally {
              TraceUtils.endSection()
            }
        if (result != null) {
          return result
        }
      }
      return null
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Registers the systems of a feature.
   *
   * @param systemManager The SystemManager object.
   * @param feature The SpatialFeature object.
   */
  private fun registerSystems(systemManager: SystemManager, feature: SpatialFeature) {
    // Three separate passes mean that all of a feature's normal systems are registered before its
    // early systems, and those before its late systems. Within each kind, the feature's own list
    // order is kept.
    feature.systemsToRegister().forEach { systemManager.registerSystem(it) }
    feature.earlySystemsToRegister().forEach { systemManager.registerEarlySystem(it) }
    feature.lateSystemsToRegister().forEach { systemManager.registerLateSystem(it) }
  }

  /**
   * Registers the components of a feature.
   *
   * @param componentManager The ComponentManager object.
   * @param feature The SpatialFeature object.
   */
  private fun registerComponents(componentManager: ComponentManager, feature: SpatialFeature) {
    feature.componentsToRegister().forEach {
      // Classes without a simple name, such as anonymous ones, are registered under an
      // empty-string name.
      componentManager.registerComponent(
          it.clazz, it.clazz.simpleName ?: "", it.sendRate, it.companionObjectInstance)
    }
  }

  /**
   * Checks if the dependencies of all features are satisfied.
   *
   * @param features The list of features to check.
   * @throws IllegalArgumentException if a feature is registered more than once.
   * @throws RuntimeException if a feature is missing one or more dependencies.
   */
  fun checkFeatureDependencies(features: List<SpatialFeature>) {
    // seenFeatures holds the classes processed so far. unseenFeatures holds declared dependencies
    // that have not yet appeared in the list.
    val seenFeatures = mutableSetOf<KClass<*>>()
    val unseenFeatures = mutableSetOf<KClass<*>>()

    for (feature in features) {
      if (seenFeatures.contains(feature::class)) {
        // Duplicates are detected by runtime class, so two instances of the same class are
        // rejected even if they are configured differently.
        throw IllegalArgumentException("Duplicate feature: ${feature::class}")
      }

      // Add all dependencies we haven't seen yet
      unseenFeatures.addAll(
          feature.dependencies.filterNot { seenFeatures.contains(it) }
      )

      // Register the feature
      seenFeatures += feature::class
      // Removing the class here lets a dependency listed after its dependent still count. For [A
      // depends on B, B], A adds B to unseenFeatures and B then removes it, leaving the set empty.
      // A feature that lists itself as a dependency also passes.
      unseenFeatures -= feature::class
    }

    // Every missing dependency is reported in one message, joined by commas.
    if (unseenFeatures.isNotEmpty()) {
      throw RuntimeException("Missing dependency(ies) " + unseenFeatures.joinToString(", "))
    }
  }
}
