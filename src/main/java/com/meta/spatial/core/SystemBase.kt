/*
 * Base class for per-frame systems. Subclasses implement execute, and incrementExecuteCount
 * records each run. At construction every instance tries to register an introspection counter
 * under a path built from its class name, and that counter's sampler reads executeCount. The
 * default destroy removes that subtree. A system can be bound to exactly one SystemManager,
 * through which getScene reaches the scene. Equality and hashing depend on the class alone, so two
 * instances of the same class count as equal in sets and maps.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene

/**
 * SystemBase is the core class that all systems must extend so that they can be registered to a the
 * [Scene].
 *
 * Systems provide an operation that gets executed once per frame iterations, so if a system is
 * registered, its logic will be called per frame in the ECS Update iteration.
 *
 * Each system should extend [SystemBase] and override [SystemBase.execute]. Moreover, if the system
 * has any dependencies, then the user should make sure to override [SystemBase.getDependencies] to
 * return the correct [SystemDependencies] instance
 *
 * In addition, systems provide the option to cleanup anything within the
 * [SystemBase.destroy] method.
 *
 * Lastly, if one would like to get an entity as soon as it's deleted, we have the [SystemBase.delete]
 * function.
 */
abstract class SystemBase {
  /**
   * Computed on first use from the runtime Java class, so a subclass reports its own name.
   */
  protected val systemName: String by lazy { this.javaClass.simpleName }

  /**
   * executeCount returns the total number of times this system's execute method has run.
   */
  @Volatile
  var executeCount: Long = 0
    private set

  /** Module-internal access to [systemName]. */
  internal fun getSystemName(): String = systemName

  internal fun incrementExecuteCount() { executeCount++ }

  /**
   * User override.
   *
   * This method is where systems add operations to be executed once every frame, so
   * for most systems, this is the method override you want to set
   */
  abstract fun execute()

  /**
   * User override.
   *
   * The default implementation of this method returns null, which implies that
   * there are no dependencies.
   *
   * @return SystemDependencies that need to be registered or null if the system
   * returns no dependencies
   */
  open fun getDependencies(): SystemDependencies? {
    return null
  }

  /**
   * User override.
   *
   * Cleans up the system. The default implementation removes the system's introspection nodes.
   */
  open fun destroy() {
    // The handle is null when registration failed for a duplicate path, so a duplicate instance
    // does not unregister nodes owned by the instance that registered first.
    if (executeCountHandle != null) {
      IntrospectionRegistry.unregisterSubtree(introspectionSubtreePath)
      executeCountHandle.close()
    }
  }

  /**
   * User override.
   *
   * This method is called when an entity is deleted.
   *
   * The default method does nothing.
   *
   * @param entity Entity - entity to delete
   */
  open fun delete(entity: Entity) {}

  // =============================================================================================
  // Introspection
  // =============================================================================================

  /**
   * Class name captured once at construction time. Used to derive the registration subtree
   * (`/aether/systems/<ClassName>`).
   */
  private val introspectionClassName: String = this::class.simpleName ?: this::class.qualifiedName ?: this::class.toString()

  /**
   * For a class named FooSystem this is "/aether/systems/FooSystem", and the counter sits at
   * ".../FooSystem/execute_count".
   */
  private val introspectionSubtreePath: String = "/aether/systems/${introspectionClassName}"

  /** Null when a node with the same path was already registered (typically duplicate instances). */
  private val executeCountHandle: Handle? =
    try {
      // Property initializers run in declaration order, so this must stay below
      // introspectionSubtreePath; a duplicate path makes register throw IllegalStateException.
      IntrospectionRegistry.register(
        Node(
          path = "${introspectionSubtreePath}/execute_count",
          type = NodeType.Counter,
          visibility = Visibility.ProductionSafe,
          description = "System execute() invocations",
          unit = "count",
          reader = { Value.LongValue(executeCount) },
        )
      )
    } catch (e: IllegalStateException) {
      // The message is built only when WARN logging is enabled for the SYSTEM category.
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.SYSTEM)) {
        SpatialLogger.log(
          SpatialLogger.Level.WARN,
          SpatialLogger.Category.SYSTEM,
          "SPATIAL",
          "Introspection node already registered; skipping",
          mapOf("path" to "${introspectionSubtreePath}/execute_count", "reason" to (e.message ?: "duplicate path")),
        )
      }
      // A null handle is how destroy later learns that this instance owns no node.
      null
    }

  /**
   * The system manager that is responsible for this system. Set once through
   * [associateSystemManager].
   */
  lateinit var systemManager: SystemManager

  fun associateSystemManager(systemManager: SystemManager) {
    // A second association throws even when the same manager is passed again.
    if (this::systemManager.isInitialized)
        throw RuntimeException("${this::class.simpleName} is already part of a system manager.")
    this.systemManager = systemManager
  }

  /**
   * Throws if associateSystemManager has not been called, because systemManager is lateinit.
   */
  fun getScene(): Scene = systemManager.scene

  override fun equals(other: Any?): Boolean {
    // Compares runtime classes only; a null other gives a null class, so the result is false.
    return this::class == other?.let{ it::class }
  }

  override fun hashCode(): Int {
    return this::class.hashCode()
  }
}
