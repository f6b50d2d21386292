/*
 * Extension functions that read a component of reified type T from an entity, hand it to a
 * caller's block and, for update and modify, write the result back with setComponent. The strict
 * forms (update, withUnit, with, modify) read through readIntoComponent and turn any failure into
 * a RuntimeException. When a GetComponentException names an attributeId, the message gives that
 * attribute's readable name from the type's companion metadata. The IfPresent and OrNull forms
 * fetch the type ID from the component manager and use tryReadIntoComponent, whose null result
 * means "absent"; they report that as false or null instead of throwing.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException

/**
 * DSL for bulk updates of components.
 *
 * ```kotlin
 * entity.update<GraphProperties> {
 *   onGraphInitialized += { ... }
 * }
 * ```
 */
public inline fun <reified T : ComponentBase> Entity.update(block: T.() -> Unit): Entity {
  // Read current component or throw if missing
  val component =
      try {
        // The pool is found, or created, per component class; borrowing it by this entity's id
        // gives readIntoComponent the slot to read, and a missing or unreadable component surfaces
        // here as an exception.
        val dataModel = this.dataModel
        val pool = dataModel.getOrCreatePool(T::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val baseMessage =
            "Failed to get component ${T::class.java.name} for entity ${this@update}"
        // A null attributeId means the failure concerns the component as a whole, so only the
        // exception's own message, or "Unknown error", follows the base text.
        val detailedError =
            if (e.attributeId == null) {
              "$baseMessage: ${e.message ?: "Unknown error"}"
            } else {
              val attrRef =
                  try {
                    // Reflection reads the static Companion field, so get(null) needs no instance;
                    // a type without that field throws NoSuchFieldException, and a companion that
                    // is not a ComponentCompanion becomes null via as?. Either way the numeric ID
                    // is used instead.
                    val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
                    val meta = companion?.attributeMetaData()
                    val attributeInfo = meta?.get(e.attributeId)
                    // The metadata maps an attribute ID to a pair whose second element is the
                    // readable name: if ID 7 maps to a pair ending in "scale", attrRef is
                    // Attribute: "scale"; if it is unmapped, attrRef is Attribute ID: 7.
                    val readable = attributeInfo?.second
                    if (readable != null) "Attribute: \"$readable\"" else "Attribute ID: ${e.attributeId}"
                  } catch (_: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
              "$baseMessage. Error retrieving attribute: [$attrRef] from component: [${T::class.java.name}]:" +
                  " ${e.message ?: "Unknown error"}"
            }
        // The original exception is kept as the cause; an exception thrown inside one catch clause
        // is not caught by the sibling catch below, so this message is not replaced by the generic
        // one.
        throw RuntimeException(detailedError, e)
      } catch (e: Exception) {
        // Handles every other failure, including a GetComponentException subclass never reaches
        // here since the earlier clause matches first; the message names only the class and
        // entity.
        throw RuntimeException(
            "Failed to get component ${T::class.java} for entity ${this@update}",
            e,
        )
      }
  // Apply block to component
  component.block()
  // Write the updated component back to the entity
  setComponent(component)
  // Returning the receiver lets calls chain, e.g. entity.update<A> { }.update<B> { }.
  return this
}

/**
 * Conditionally updates a component if it exists on this entity.
 *
 * Unlike [update], this function gracefully handles the case where the component is not present by
 * returning `false` instead of throwing an exception.
 *
 * ## Basic Usage
 * ```kotlin
 * // Update transform if present
 * if (entity.updateIfPresent<Transform> {
 *     transform = newTransform
 *   }) {
 *   // Transform was updated
 * }
 *
 * // Update mesh if present - useful for optional components
 * entity.updateIfPresent<Mesh> {
 *   isVisible = false
 * }
 *
 * // Update Grabbable if present - common for grab handlers
 * entity.updateIfPresent<Grabbable> {
 *   isEnabled = false // Disable grabbing
 * }
 * ```
 *
 * ## When to Use
 * - Optional components that may not exist on all entities
 * - Component checks and conditional updates
 * - Reduce boilerplate of null checks and component existence verification
 * - Entity types change at runtime (e.g., adding/removing features)
 *
 * @param block Lambda with component receiver for property assignments
 * @return `true` if the component existed and was updated, `false` if the component was not present
 * @see update for updating components that must exist
 */
public inline fun <reified T : ComponentBase> Entity.updateIfPresent(
    noinline block: T.() -> Unit
): Boolean {
  // requireNotNull throws IllegalArgumentException when no component manager is set, so this
  // function still throws before the context is initialized; only an absent component is reported
  // as false.
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  // The type ID tells tryReadIntoComponent which component to look for in the borrowed slot.
  val typeId = componentManager.typeID(T::class)

  // Try to read the component - this will return null if not present
  val dataModel = this.dataModel
  val pool = dataModel.getOrCreatePool(T::class)
  val component =
      tryReadIntoComponent(
          pool.borrow(id),
          typeId,
      )

  // The block and setComponent run only when a component was read; nothing is written for an
  // absent component.
  return if (component != null) {
    component.block()
    setComponent(component)
    true
  } else {
    false
  }
}

/**
 * Borrow a component by reified type and apply a block, returning this entity.
 * Throws an exception if the component is not present.
 * This is useful for chaining operations:
 * entity.withUnit<Transform> { ... }.withUnit<Mesh> { ... }
 */
@JvmName("withUnit1")
public inline fun <reified T : ComponentBase> Entity.withUnit(block: T.() -> Unit): Entity {
  // Same strict read and error reporting as update.
  val component =
      try {
        val dataModel = this.dataModel
        val pool = dataModel.getOrCreatePool(T::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val baseMessage =
            "Failed to get component ${T::class.java.name} for entity ${this@withUnit}"
        val detailedError =
            if (e.attributeId == null) {
              "$baseMessage: ${e.message ?: "Unknown error"}"
            } else {
              val attrRef =
                  try {
                    val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
                    val meta = companion?.attributeMetaData()
                    val attributeInfo = meta?.get(e.attributeId)
                    val readable = attributeInfo?.second
                    if (readable != null) "Attribute: \"$readable\"" else "Attribute ID: ${e.attributeId}"
                  } catch (_: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
              "$baseMessage. Error retrieving attribute: [$attrRef] from component: [${T::class.java.name}]:" +
                  " ${e.message ?: "Unknown error"}"
            }
        throw RuntimeException(detailedError, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${T::class.java} for entity ${this@withUnit}",
            e,
        )
      }
  // No setComponent follows, so this function itself writes nothing back to the entity.
  component.block()

  return this // Return entity for chaining
}

/**
 * DSL for computing a value from a component.
 * Throws an exception if the component is not present.
 *
 * ```kotlin
 * val active = entity.with<GraphProperties, Boolean> {
 *   isRunning
 * }
 * ```
 */
@JvmName("with1")
public inline fun <reified T : ComponentBase, R> Entity.with(block: T.() -> R): R {
  // Same strict read and error reporting as update; the component is only read.
  val component =
      try {
        val dataModel = this.dataModel
        val pool = dataModel.getOrCreatePool(T::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val baseMessage =
            "Failed to get component ${T::class.java.name} for entity ${this@with}"
        val detailedError =
            if (e.attributeId == null) {
              "$baseMessage: ${e.message ?: "Unknown error"}"
            } else {
              val attrRef =
                  try {
                    val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
                    val meta = companion?.attributeMetaData()
                    val attributeInfo = meta?.get(e.attributeId)
                    val readable = attributeInfo?.second
                    if (readable != null) "Attribute: \"$readable\"" else "Attribute ID: ${e.attributeId}"
                  } catch (_: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
              "$baseMessage. Error retrieving attribute: [$attrRef] from component: [${T::class.java.name}]:" +
                  " ${e.message ?: "Unknown error"}"
            }
        throw RuntimeException(detailedError, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${T::class.java} for entity ${this@with}",
            e,
        )
      }
  // The block's value is returned as is, and nothing is written back.
  return component.block()
}

/**
 * Conditionally computes a value from a component if present, returns null otherwise.
 * Unlike with(), this handles missing components gracefully instead of throwing.
 *
 * ```kotlin
 * val health = entity.withOrNull<HealthComponent, Int> { currentHealth }
 * val speed = entity.withOrNull<MovementComponent, Float> {
 *     if (isMoving) velocity else 0f
 * }
 * ```
 */
@JvmName("withOrNull1")
public inline fun <reified T : ComponentBase, R> Entity.withOrNull(
    noinline block: T.() -> R
): R? {
  // Throws IllegalArgumentException if the component manager is missing, just as updateIfPresent
  // does.
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  val typeId = componentManager.typeID(T::class)

  // Try to read the component using tryReadIntoComponent
  val dataModel = this.dataModel
  val pool = dataModel.getOrCreatePool(T::class)
  val component =
      tryReadIntoComponent(
          pool.borrow(id),
          typeId,
      )

  // When R is itself nullable, a null result can mean either an absent component or a block that
  // returned null.
  return if (component != null) {
    component.block()
  } else {
    null
  }
}

/**
 * Modifies a component through a transform function.
 * The transform returns a (potentially new) instance of the component which is then set.
 *
 * This is useful for components that are immutable/data classes where you want to
 * return a modified copy rather than mutate in place.
 *
 * Example:
 * ```kotlin
 * entity.modify<ReferenceList> { refs ->
 *   val newRefs = buildList {
 *     addAll(refs)
 *     add(newReference)
 *   }
 *   copy(references = newRefs)
 * }
 * ```
 */
public inline fun <reified T : ComponentBase> Entity.modify(noinline transform: T.() -> T): Entity {
  // Read current component or throw if missing
  val current =
      try {
        // Same strict read and error reporting as update.
        val dataModel = this.dataModel
        val pool = dataModel.getOrCreatePool(T::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val baseMessage =
            "Failed to get component ${T::class.java.name} for entity ${this@modify}"
        val detailedError =
            if (e.attributeId == null) {
              "$baseMessage: ${e.message ?: "Unknown error"}"
            } else {
              val attrRef =
                  try {
                    val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
                    val meta = companion?.attributeMetaData()
                    val attributeInfo = meta?.get(e.attributeId)
                    val readable = attributeInfo?.second
                    if (readable != null) "Attribute: \"$readable\"" else "Attribute ID: ${e.attributeId}"
                  } catch (_: Exception) {
                    "Attribute ID: ${e.attributeId}"
                  }
              "$baseMessage. Error retrieving attribute: [$attrRef] from component: [${T::class.java.name}]:" +
                  " ${e.message ?: "Unknown error"}"
            }
        throw RuntimeException(detailedError, e)
      } catch (e: Exception) {
        throw RuntimeException(
            "Failed to get component ${T::class.java} for entity ${this@modify}",
            e,
        )
      }
  // Apply transform and set the result
  val updated = current.transform()
  // The transform's return value, not current, is what gets stored, so returning a modified copy
  // replaces the component.
  setComponent(updated)
  return this
}

/**
 * Conditionally modifies a component if present.
 * Returns true if the component was present and modified, false otherwise.
 */
public inline fun <reified T : ComponentBase> Entity.modifyIfPresent(
    noinline transform: T.() -> T
): Boolean {
  // Requires an initialized component manager; a missing one throws rather than returning false.
  val componentManager = requireNotNull(EntityContext.getComponentManager())
  val typeId = componentManager.typeID(T::class)

  // Try to read the component
  val dataModel = this.dataModel
  val pool = dataModel.getOrCreatePool(T::class)
  val component =
      tryReadIntoComponent(
          pool.borrow(id),
          typeId,
      )

  // The transform runs only on a present component, and its result is stored; false means nothing
  // was read or written.
  return if (component != null) {
    val updated = component.transform()
    setComponent(updated)
    true
  } else {
    false
  }
}
