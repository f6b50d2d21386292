/*
 * Helpers for stepping outside the DSL: raw runs a block with the entity as receiver, and
 * withDataModel and withDataModelOrNull run a block on the DataModel held by EntityContext. The
 * two DataModel helpers differ only in how a missing DataModel is treated: the first throws, the
 * second returns null. The property accessors treat ID zero as the null entity. exists and
 * isNullEntity are exact opposites, and isValid additionally requires willBeDeleted() to be false.
 * For example, an entity with ID 0 has exists false, isNullEntity true and isValid false; because
 * && short-circuits, willBeDeleted is not even called in that case.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext

/**
 * Escape hatch to access the raw entity in any context.
 *
 * Provides direct access to the underlying entity object when DSL abstractions aren't sufficient.
 *
 * ## Basic Usage
 * ```kotlin
 * // Direct entity access for custom operations
 * entity.raw { e ->
 *   // Do anything with the raw entity
 *   customEntityOperation(e)
 * }
 *
 * // Access entity ID and properties
 * entity.raw { e ->
 *   println("Entity ID: ${e.getId()}")
 *   if (e.willBeDeleted()) {
 *     cleanupOperation()
 *   }
 * }
 *
 * // Extract entity for external systems
 * val customData = entity.raw { e ->
 *   ExternalSystem.process(e)
 * }
 * ```
 *
 * ## When to Use
 * - Integration with external systems that expect Entity objects
 * - Accessing entity properties not exposed through DSL
 * - One-off operations that don't warrant new DSL extensions
 * - Debugging and introspection
 * - Interfacing with Android framework code
 *
 * @param block Lambda receiving the raw Entity with full access to all operations
 * @return Result of the block
 * @see withDataModel for DataModel access
 */
public inline fun <R> Entity.raw(block: Entity.() -> R): R = this.block()

/**
 * Direct access to the DataModel for bulk operations.
 *
 * Provides access to the DataModel when you need to perform operations that
 * span multiple entities or require direct component manipulation.
 *
 * ## Basic Usage
 * ```kotlin
 * // Access DataModel for bulk operations
 * withDataModel { dataModel ->
 *   // Update multiple entities efficiently
 *   entities.forEach { entity ->
 *     // Batch operations on entities
 *     entity.getComponent<Transform>().update()
 *   }
 * }
 *
 * // Cleanup operations
 * withDataModel { dataModel ->
 *   dataModel.entities.forEach { entity ->
 *     if (shouldCleanup(entity)) {
 *       dataModel.removeEntity(entity)
 *     }
 *   }
 * }
 * ```
 *
 * ## When to Use
 * - Bulk entity operations (batch updates, cleanup)
 * - Performance-critical operations that need direct access
 * - Operations that don't target specific entities
 * - ECS system implementation
 * - Custom query implementations beyond EntityDsl
 *
 * @param block Lambda receiving the DataModel
 * @return Result of the block
 * @throws NullPointerException If DataModel is not initialized
 */
public inline fun <R> withDataModel(block: DataModel.() -> R): R {
  // The DataModel is fetched from EntityContext on every call, and !! throws NullPointerException
  // when it is not set, which is the failure the documentation promises.
  val dataModel = EntityContext.getDataModel()!!
  // The block runs with the DataModel as receiver, and its result passes straight through to the
  // caller.
  return dataModel.block()
}

/**
 * Safe access to DataModel that handles uninitialized state gracefully.
 *
 * Like [withDataModel] but returns null instead of throwing when DataModel
 * is not available.
 *
 * ## Basic Usage
 * ```kotlin
 * // Safe DataModel access that handles null gracefully
 * withDataModelOrNull { dataModel ->
 *   // Use DataModel if available
 *   performBulkCleanup(dataModel)
 * } ?: run {
 *   // Handle case where DataModel is not initialized
 *   println("DataModel not ready, skipping bulk operation")
 * }
 *
 * // Safe component statistics
 * val componentCount = withDataModelOrNull { dataModel ->
 *   countAllComponents(dataModel)
 * } ?: 0
 * ```
 *
 * ## When to Use
 * - Startup/shutdown code that may run before DataModel is ready
 * - Optional optimizations that shouldn't break if DataModel unavailable
 * - Defensive programming in uncertain initialization states
 * - Background maintenance tasks
 *
 * @param block Lambda receiving the DataModel if available
 * @return Result of the block, or null if DataModel not available
 */
public inline fun <R> withDataModelOrNull(block: DataModel.() -> R): R? {
  // No null check is forced here, so a missing DataModel is not an error for this variant.
  val dataModel = EntityContext.getDataModel()
  // The safe call runs the block only when a DataModel exists and otherwise yields null. If R is
  // nullable, a null result can mean either that no DataModel was available or that the block
  // itself returned null.
  return dataModel?.block()
}

/**
 * Gets the entity ID as a Long.
 *
 * @return The entity's ID
 */
public val Entity.entityId: Long
  get() = id

/**
 * Checks if the entity is valid and should be kept.
 *
 * @return true if the entity has a valid ID and will not be deleted
 */
public val Entity.isValid: Boolean
  get() = id != 0L && !willBeDeleted()

/**
 * Checks if the entity has a non-zero ID.
 *
 * @return true if the entity has a non-zero ID
 */
public val Entity.exists: Boolean
  get() = id != 0L

/**
 * Checks if the entity is a null entity.
 *
 * @return true if the entity's ID is zero
 */
public val Entity.isNullEntity: Boolean
  get() = id == 0L
