/*
 * Gives Entity inline helpers that read two to four components by their reified types and hand
 * them to one lambda. Every read takes the same path: the entity's dataModel gives the pool for
 * the type, the pool borrows the slot for this entity's id, and readIntoComponent or
 * tryReadIntoComponent turns that slot into a component object cast to the type parameter.
 * Components are read in type-parameter order, and the lambda runs only after every read has
 * succeeded. The with and update variants turn a failed read into a RuntimeException with a
 * descriptive message, the withOrNull variants return null at the first null read, and the update
 * variants store each component back with setComponent after the lambda returns.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException

/**
 * Gets two components from the entity and provides them as named parameters to the lambda.
 *
 * @param block A lambda that receives the components as named parameters
 */
public inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.withUnit2(
    block: (A, B) -> Unit
): Entity {
  // The first component is read before the second, so when both are absent the exception names
  // only A, and B is never touched.
  val c1 =
      try {
        // The pool is looked up by the reified class, which is why A must be reified; inlining
        // puts the concrete type in place at each call site.
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        // Builds the message in up to three parts: the component and entity, an optional attribute
        // section, then the cause's own message.
        val errorMessage = buildString {
          // Inside buildString, plain this is the StringBuilder, so the entity must be named
          // through the labelled this@withUnit2.
          append("Failed to get component ${A::class.java.name} for entity ${this@withUnit2}")

          // The attribute section appears only when the exception carries an attribute id;
          // otherwise the message goes straight to the cause text.
          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  // Any reflection failure, such as a class with no static Companion field, only
                  // drops the readable name; the original failure is still reported.
                  null
                }
            // Example: if the companion's metadata maps the id to a pair whose second element is
            // "scale", this gives Attribute: "scale"; if the name lookup yields null for id 7, it
            // gives Attribute ID: 7.
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            // With both sections the message reads like "Failed to get component X for entity E.
            // Error retrieving attribute: [Attribute ID: 7] from component: [X]: cause".
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          // A null exception message is replaced by the text Unknown error, so the message always
          // ends with a cause.
          append(": ${e.message ?: "Unknown error"}")
        }
        // The GetComponentException is kept as the cause, so its stack trace and attributeId stay
        // reachable from the wrapper.
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        // Catches every other failure, including a failed cast or a pool lookup error; the
        // RuntimeException thrown by the catch above is not caught again here, because catch
        // clauses of one try do not guard each other. Here this is the entity, since no
        // buildString receiver is in scope, and interpolating the Class object rather than its
        // name prints its toString form.
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  // Read the same way as c1; a failure here is reported even though c1 was already read, and
  // nothing read so far is stored anywhere.
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@withUnit2}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }

  // The block's Unit result is discarded, and this function makes no setComponent call, so any
  // changes the block makes are not written back here.
  block(c1, c2)
  // Returning the receiver lets calls be chained on the same entity.
  return this
}

/**
 * Gets two components from the entity and provides them as named parameters to the lambda.
 *
 * @param block A lambda that receives the components as named parameters
 */
public inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.with2(
    block: (A, B) -> R
): R {
  // Same strict read path as withUnit2, but the lambda's value becomes the function's result
  // instead of the entity.
  val c1 =
      try {
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          // The label must match the enclosing function, so it is this@with2 here; copying this
          // block into another function requires renaming it.
          append("Failed to get component ${A::class.java.name} for entity ${this@with2}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  // A null here leaves the message with the numeric attribute id instead of a
                  // name.
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          // The final segment is always appended, whether or not the attribute section was added.
          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        // Failures other than GetComponentException get only this short message, with no attribute
        // details.
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  // B is read only if A succeeded; any exception from A's read leaves the function before this
  // point.
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@with2}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }

  // The block runs only after both reads succeed, so it never sees a partial set of components.
  return block(c1, c2)
}

/**
 * Gets three components from the entity and provides them as named parameters to the lambda.
 *
 * @param block A lambda that receives the components as named parameters
 */
public inline fun <
    reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R> Entity.with3(
    block: (A, B, C) -> R
): R {
  // Reads A, then B, then C, each through its own pool; the first failure aborts the rest.
  val c1 =
      try {
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          // The error text names the component class by its fully qualified Java name.
          append("Failed to get component ${A::class.java.name} for entity ${this@with3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        // Rethrowing as RuntimeException means callers see one exception type for every strict
        // read failure.
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@with3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // The third component uses the same path; its pool is fetched only when A and B were both read.
  val c3 =
      try {
        val pool = dataModel.getOrCreatePool(C::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${C::class.java.name} for entity ${this@with3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (C::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${C::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }

  // Argument order matches the type-parameter order, so the lambda's parameters must be declared
  // in A, B, C order.
  return block(c1, c2, c3)
}

/**
 * Gets four components from the entity and provides them as named parameters to the lambda.
 *
 * @param block A lambda that receives the components as named parameters
 */
public inline fun <
    reified A : ComponentBase,
    reified B : ComponentBase,
    reified C : ComponentBase,
    reified D : ComponentBase,
    R
> Entity.with4(block: (A, B, C, D) -> R): R {
  // The four-component form repeats the strict read per type parameter, so four pool lookups and
  // four borrows happen on success.
  val c1 =
      try {
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          // Even with type parameters spread over several lines, the label still names the
          // function, this@with4.
          append("Failed to get component ${A::class.java.name} for entity ${this@with4}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        // Every strict read failure leaves the function through this throw or the generic one
        // below, so block is never called.
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@with4}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  val c3 =
      try {
        val pool = dataModel.getOrCreatePool(C::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${C::class.java.name} for entity ${this@with4}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (C::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${C::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }
  // D is read last; if it fails, the three components already read are simply dropped.
  val c4 =
      try {
        val pool = dataModel.getOrCreatePool(D::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${D::class.java.name} for entity ${this@with4}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (D::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${D::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${D::class.java} for entity $this", e)
      }

  // The result type R is whatever the block returns, which may itself be nullable.
  return block(c1, c2, c3, c4)
}

/**
 * Gets two components from the entity and provides them as named parameters to the lambda. Returns
 * null if any component is missing.
 *
 * @param block A lambda that receives the components as named parameters
 * @return The result of the lambda, or null if any component is missing
 */
public inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.withOrNull2(
    block: (A, B) -> R
): R? {
  // requireNotNull throws IllegalArgumentException when no component manager is available, so this
  // function does not return null in that case.
  val cm1 = requireNotNull(EntityContext.getComponentManager())
  // The type id comes from the component manager for A's class and is passed with the borrowed
  // slot, so tryReadIntoComponent knows which component type to look for.
  val typeId1 = cm1.typeID(A::class)
  // The pool is fetched before the read, so getOrCreatePool runs for A whether or not the read
  // yields a component.
  val pool1 = dataModel.getOrCreatePool(A::class)
  // A null read returns null from the whole function at once through the elvis.
  val c1 = tryReadIntoComponent(pool1.borrow(id), typeId1) ?: return null
  // The component manager is requested again for each type rather than reused from cm1.
  val cm2 = requireNotNull(EntityContext.getComponentManager())
  val typeId2 = cm2.typeID(B::class)
  val pool2 = dataModel.getOrCreatePool(B::class)
  // Reached only when c1 is non-null, so a missing A means B's pool and type id are never looked
  // up.
  val c2 = tryReadIntoComponent(pool2.borrow(id), typeId2) ?: return null

  // When R is itself nullable, a null result can mean either a missing component or a block that
  // returned null.
  return block(c1, c2)
}

/**
 * Gets three components from the entity and provides them as named parameters to the lambda.
 * Returns null if any component is missing.
 *
 * @param block A lambda that receives the components as named parameters
 * @return The result of the lambda, or null if any component is missing
 */
public inline fun <
    reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R> Entity.withOrNull3(
    block: (A, B, C) -> R
): R? {
  // Same short-circuit pattern as withOrNull2, extended to three types; reads stop at the first
  // null.
  val cm1 = requireNotNull(EntityContext.getComponentManager())
  val typeId1 = cm1.typeID(A::class)
  val pool1 = dataModel.getOrCreatePool(A::class)
  val c1 = tryReadIntoComponent(pool1.borrow(id), typeId1) ?: return null
  val cm2 = requireNotNull(EntityContext.getComponentManager())
  val typeId2 = cm2.typeID(B::class)
  val pool2 = dataModel.getOrCreatePool(B::class)
  val c2 = tryReadIntoComponent(pool2.borrow(id), typeId2) ?: return null
  // Each type gets its own manager lookup, type id and pool, so the steps for C are independent of
  // those for A and B.
  val cm3 = requireNotNull(EntityContext.getComponentManager())
  val typeId3 = cm3.typeID(C::class)
  val pool3 = dataModel.getOrCreatePool(C::class)
  // If only C is missing, the function still returns null after A and B were read, and the block
  // is not run.
  val c3 = tryReadIntoComponent(pool3.borrow(id), typeId3) ?: return null

  // Runs only with all three components non-null, so the block needs no null checks.
  return block(c1, c2, c3)
}

/**
 * Gets four components from the entity and provides them as named parameters to the lambda.
 * Returns null if any component is missing.
 *
 * @param block A lambda that receives the components as named parameters
 * @return The result of the lambda, or null if any component is missing
 */
public inline fun <
    reified A : ComponentBase,
    reified B : ComponentBase,
    reified C : ComponentBase,
    reified D : ComponentBase,
    R
> Entity.withOrNull4(block: (A, B, C, D) -> R): R? {
  // Four nullable reads in order; failures other than a null read, such as a missing component
  // manager, still throw.
  val cm1 = requireNotNull(EntityContext.getComponentManager())
  val typeId1 = cm1.typeID(A::class)
  val pool1 = dataModel.getOrCreatePool(A::class)
  val c1 = tryReadIntoComponent(pool1.borrow(id), typeId1) ?: return null
  val cm2 = requireNotNull(EntityContext.getComponentManager())
  val typeId2 = cm2.typeID(B::class)
  val pool2 = dataModel.getOrCreatePool(B::class)
  val c2 = tryReadIntoComponent(pool2.borrow(id), typeId2) ?: return null
  val cm3 = requireNotNull(EntityContext.getComponentManager())
  val typeId3 = cm3.typeID(C::class)
  val pool3 = dataModel.getOrCreatePool(C::class)
  val c3 = tryReadIntoComponent(pool3.borrow(id), typeId3) ?: return null
  // D's manager, type id and pool are looked up only after A, B and C all yielded components.
  val cm4 = requireNotNull(EntityContext.getComponentManager())
  val typeId4 = cm4.typeID(D::class)
  val pool4 = dataModel.getOrCreatePool(D::class)
  // This is the last early exit; past this line all four values are non-null.
  val c4 = tryReadIntoComponent(pool4.borrow(id), typeId4) ?: return null

  // Any exception thrown by the block propagates unchanged, since nothing here is wrapped in try.
  return block(c1, c2, c3, c4)
}

/**
 * Updates two components for the entity and provides them as named parameters to the lambda. After
 * the lambda, the components are set back to the entity.
 *
 * @param block A lambda that receives the components as named parameters and can modify them
 */
public inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.update2(
    block: (A, B) -> Unit
): Entity {
  // Reads A through the strict path, so a missing component throws before any update is attempted.
  val c1 =
      try {
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${A::class.java.name} for entity ${this@update2}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@update2}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }

  // The block mutates c1 and c2 in place; if it throws, neither setComponent call runs and nothing
  // is stored back.
  block(c1, c2)

  // The objects handed to the block are stored on the entity with setComponent, c1 first.
  setComponent(c1)
  // c2 is written after c1; if this second write fails, the first one has already happened.
  setComponent(c2)

  // Returns the receiver so further updates can be chained.
  return this
}

/**
 * Updates three components for the entity and provides them as named parameters to the lambda.
 * After the lambda, the components are set back to the entity.
 *
 * @param block A lambda that receives the components as named parameters and can modify them
 */
public inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase>
    Entity.update3(block: (A, B, C) -> Unit): Entity {
  // Same strict read as update2, here labelled this@update3 in the message.
  val c1 =
      try {
        val pool = dataModel.getOrCreatePool(A::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${A::class.java.name} for entity ${this@update3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (A::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${A::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val c2 =
      try {
        val pool = dataModel.getOrCreatePool(B::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${B::class.java.name} for entity ${this@update3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (B::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${B::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // C is read only after A and B; a failure here means no component is written back, including
  // those already read.
  val c3 =
      try {
        val pool = dataModel.getOrCreatePool(C::class)
        readIntoComponent(pool.borrow(id))
      } catch (e: GetComponentException) {
        val errorMessage = buildString {
          append("Failed to get component ${C::class.java.name} for entity ${this@update3}")

          if (e.attributeId != null) {
            // The attribute name is looked up through the component's companion metadata
            val attributeName =
                try {
                  (C::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion)
                      ?.attributeMetaData()
                      ?.get(e.attributeId!!)
                      ?.second
                } catch (ex: Exception) {
                  null
                }
            val attributeInfo =
                attributeName?.let { "Attribute: \"$it\"" } ?: "Attribute ID: ${e.attributeId}"
            append(". Error retrieving attribute: [$attributeInfo] from component: [${C::class.java.name}]")
          }

          append(": ${e.message ?: "Unknown error"}")
        }
        throw RuntimeException(errorMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }

  // The block returns Unit, so its only effect is through mutating the three components.
  block(c1, c2, c3)

  // The three writes happen one at a time in type-parameter order: A, then B, then C.
  setComponent(c1)
  setComponent(c2)
  setComponent(c3)

  // Returning the entity keeps the same chaining style as withUnit2 and update2.
  return this
}
