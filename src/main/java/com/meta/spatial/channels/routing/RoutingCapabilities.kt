/*
 * Builds dotted capability strings by putting fixed prefixes in front of an entity ID, a panel
 * type or a custom name. Only the entity and type forms can be parsed back.
 */
package com.meta.spatial.channels.routing

/**
 * Capability format helpers for entity routing.
 *
 * Defines a consistent schema for capability strings.
 *
 * Format:
 * - `panel.entity.<entityId>` - Entity reachability
 * - `panel.type.<type>` - Panel type
 * - `panel.capability.<name>` - Capability-based addressing
 * - `panel.entity.<entityId>.type.<type>` - Entity and type combined
 */
object RoutingCapabilities {
  /**
   * The combined entity-and-type form starts with this prefix as well.
   */
  private const val ENTITY_PREFIX = "panel.entity."
  private const val TYPE_PREFIX = "panel.type."
  private const val CAPABILITY_PREFIX = "panel.capability."

  /** Generate entity capability string */
  fun forEntity(entityId: Long): String = "$ENTITY_PREFIX$entityId"

  /** Parse entity ID from capability string (returns null if not an entity capability) */
  fun parseEntityId(capability: String): Long? =
      if (capability.startsWith(ENTITY_PREFIX)) {
        // For "panel.entity.42" this yields 42, but the combined "panel.entity.42.type.grid"
        // leaves "42.type.grid", which toLongOrNull turns into null.
        capability.removePrefix(ENTITY_PREFIX).toLongOrNull()
      } else {
        // Any other prefix, such as a capability string, gives null.
        null
      }

  /** Generate type capability string */
  fun forPanelType(type: String): String = "$TYPE_PREFIX$type"

  /** Parse type from capability string (returns null if not a type capability) */
  fun parsePanelType(capability: String): String? =
      if (capability.startsWith(TYPE_PREFIX)) {
        // Everything after the prefix is returned unchecked, so "panel.type.grid" gives "grid".
        capability.removePrefix(TYPE_PREFIX)
      } else {
        null
      }

  /** Generate custom capability string */
  fun forCapability(name: String): String = "$CAPABILITY_PREFIX$name"

  /** Generate combined entity and type capability string */
  fun forEntityAndType(entityId: Long, type: String): String =
      "${ENTITY_PREFIX}$entityId.type.$type"
}
