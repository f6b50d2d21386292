/*
 * A runtime exception for component access errors that can carry the attribute and entity ids
 * involved.
 */
package com.meta.spatial.core

/**
 * Exception thrown during component access errors.
 *
 * This exception is used when an error occurs while accessing or manipulating a component.
 *
 * @property attributeId The ID of the attribute.
 * @property entityId The ID of the entity.
 */
@DoNotStrip
class GetComponentException(
    message: String,
    val attributeId: Int? = null,
    val entityId: Long? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

  /**
   * The text holds the message and the cause's message only; the ids are not included.
   */
  override fun toString(): String {
    return buildString {
      append("GetComponentException: ")
      append(message)

      cause?.let { append("\n  Caused by: ${it.message}") }
    }
  }
}
