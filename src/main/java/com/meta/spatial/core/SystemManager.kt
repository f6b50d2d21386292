/*
 * Keeps every registered system in a SystemDAG and runs them once per frame. Registering,
 * unregistering and setting the early or late lists only mark the cached order stale. The next
 * execute, destroy or explicit sortSystems call rebuilds that order from the DAG. execute then
 * runs four phases in a fixed order: the Spatial early list, the sorted systems, the systems that
 * only have lateExecute, and the Spatial late list. Each phase is wrapped in trace sections and
 * CpuProfiler phase marks.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene
import kotlin.reflect.KClass

/** Registers, orders and executes ECS systems. */
public class SystemManager {

  /**
   * Assigned only by associateScene. Reading it before that call throws
   * UninitializedPropertyAccessException.
   */
  lateinit var scene: Scene
    private set

  /**
   * Filled only by setEarlySystems and setLateSystems. execute reads both lists with no check, so
   * both setters must run before the first frame.
   */
  private lateinit var spatialEarlySystems: List<SystemBase>
  private lateinit var spatialLateSystems: List<SystemBase>

  private val systemDAG = SystemDAG()

  /**
   * Cached output of the DAG sort. Between a registration and the next sortSystems call it still
   * holds the previous order.
   */
  private var systems: List<SystemBase> = listOf()
  private var unorderedSystems: List<SystemBaseWithLateExecute> = listOf()

  /**
   * Starts true so that the first sortSystems call always builds the lists, even if nothing was
   * registered.
   */
  private var systemsNeedSorting: Boolean = true

  /**
   * Publishes systems.size as a debug gauge. Because it reads the cached sorted list, the count
   * lags registrations until the next sort. If the registry throws IllegalStateException, the
   * handle stays null and destroy skips closing it.
   */
  private val registeredCountHandle: Handle? =
      try {
        IntrospectionRegistry.register(
            Node(
                "/aether/systems/_meta/registered_count",
                NodeType.Gauge,
                Visibility.Debug,
                "Number of registered systems",
                reader = { Value.LongValue(systems.size.toLong()) },
                unit = "count",
            )
        )
      } catch (_: IllegalStateException) {
        null
      }

  /** Registers a system. */
  public fun registerSystem(system: SystemBase) {
    // Every register path links the system to this manager, adds it to the DAG and flags a
    // re-sort. The system takes part only after the next sort.
    system.associateSystemManager(this)
    systemDAG.addSystem(system)
    systemsNeedSorting = true
  }

  /** Registers a system to execute early in the frame. */
  public fun registerEarlySystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.EARLY)
    systemsNeedSorting = true
  }

  /** Registers a system to execute late in the frame. */
  public fun registerLateSystem(system: SystemBase) {
    system.associateSystemManager(this)
    systemDAG.addSystem(system, PriorityGroup.LATE)
    systemsNeedSorting = true
  }

  /** Unregisters a system. */
  public fun <T : SystemBase> unregisterSystem(clazz: KClass<T>) {
    // The re-sort is flagged only when the DAG reports a removal, so unregistering an absent class
    // keeps the cached order.
    if (systemDAG.removeSystem(clazz)) {
      systemsNeedSorting = true
    }
  }

  /** Tries to find a system of the specified class. */
  public fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    return systemDAG.tryFindSystem(clazz)
  }

  /** Finds a system of the specified class. */
  public fun <T : SystemBase> findSystem(clazz: KClass<T>): T {
    return systemDAG.findSystem(clazz)
  }

  /** Tries to find a system of the specified class. */
  public inline fun <reified T : SystemBase> tryFindSystem(): T? {
    return tryFindSystem(T::class)
  }

  /** Finds a system of the specified class. */
  public inline fun <reified T : SystemBase> findSystem(): T {
    return findSystem(T::class)
  }

  /** Unregisters a system. */
  public inline fun <reified T : SystemBase> unregisterSystem() {
    unregisterSystem(T::class)
  }

  /** Sorts the systems. */
  public fun sortSystems() {
    // The dirty flag makes repeated calls cheap. It is cleared only after both lists are rebuilt,
    // so if the cycle-detecting sort throws, the flag stays true and the next call sorts again.
    if (systemsNeedSorting) {
      TraceUtils.beginSection("sortSystems")
      try {
        systems = systemDAG.topologicalSortWithCycleDetection()
        unorderedSystems = systemDAG.getUnorderedLateExecuteSystems()
        systemsNeedSorting = false
      } finally {
        TraceUtils.endSection()
      }
    }
  }

  /** Executes the systems. */
  public fun execute() {
    CpuProfiler.beginFrame()
    TraceUtils.beginSection("SystemManager execute")
    try {
      // Sorting before any phase means systems registered since the last frame run in this one.
      sortSystems()
      CpuProfiler.markPhase("EarlySystems")
      TraceUtils.beginSection("Early Systems (Spatial SDK specific)")
      try {
        for (earlySpatialSystem in spatialEarlySystems) {
          TraceUtils.beginSection(earlySpatialSystem.getSystemName())
          try {
            earlySpatialSystem.incrementExecuteCount()
            earlySpatialSystem.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
      CpuProfiler.markPhase("Systems")
      TraceUtils.beginSection("Systems execute")
      try {
        for (system in systems) {
          TraceUtils.beginSection(system.getSystemName())
          try {
            system.incrementExecuteCount()
            system.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
      CpuProfiler.markPhase("LateExecute")
      // Handle the systems with only lateExecute
      TraceUtils.beginSection("Systems lateExecute")
      try {
        // These systems come from the DAG separately from the sorted list. Only their lateExecute
        // runs here, after every sorted system's execute, and no execute count is incremented.
        for (system in unorderedSystems) {
          TraceUtils.beginSection(system.getSystemName())
          try {
            system.lateExecute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }

      CpuProfiler.markPhase("LateSystems")
      TraceUtils.beginSection("Late Systems (Spatial SDK specific)")
      try {
        for (lateSpatialSystem in spatialLateSystems) {
          TraceUtils.beginSection(lateSpatialSystem.getSystemName())
          try {
            lateSpatialSystem.incrementExecuteCount()
            lateSpatialSystem.execute()
          } finally {
            TraceUtils.endSection()
          }
        }
      } finally {
        TraceUtils.endSection()
      }
    } finally {
      TraceUtils.endSection()
    }
    CpuProfiler.endFrame()
  }

  /** Deletes an entity. */
  public fun delete(ent: Entity) {
    // Walks the last sorted list without sorting first. Only systems in that list receive delete.
    for (system in systems) {
      system.delete(ent)
    }
  }

  /** Destroys the system manager and all systems. */
  public fun destroy() {
    // Closing the gauge first stops the registry from reading systems while they are torn down.
    registeredCountHandle?.close()
    // Sorts first so that systems registered since the last frame are included in the destroy
    // pass.
    sortSystems()
    for (system in systems) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
            SpatialLogger.Level.INFO,
            SpatialLogger.Category.SYSTEM,
            "SPATIAL",
            "Destroying system",
            mapOf("systemName" to system.getSystemName(), "systemClass" to system::class.simpleName),
        )
      }
      system.destroy()
    }
  }

  /** Sets the early systems. */
  public fun setEarlySystems(earlySystems: List<SystemBase>) {
    // The DAG gets the list, and the manager also keeps its own reference to run it directly in
    // execute.
    systemDAG.setEarlySystems(earlySystems)
    earlySystems.forEach { it.associateSystemManager(this) }
    this.spatialEarlySystems = earlySystems
    systemsNeedSorting = true
  }

  /** Sets the late systems. */
  public fun setLateSystems(lateSystems: List<SystemBase>) {
    systemDAG.setLateSystems(lateSystems)
    lateSystems.forEach { it.associateSystemManager(this) }
    this.spatialLateSystems = lateSystems
    systemsNeedSorting = true
  }

  public fun associateScene(scene: Scene) {
    // A second call throws, so a manager belongs to exactly one scene.
    if (this::scene.isInitialized) {
      throw RuntimeException("${this::class.simpleName} is already part of a scene.")
    }
    this.scene = scene
  }
}
