/*
 * Base for entity components: holds per-attribute slot objects, ties them to an entity id and an
 * optional pool, and copies data to and from an Entity. read and write both align
 * lastMutationVersion with timeStamp, and attribute setters raise lastMutationVersion, so
 * hasAttributeChanges reports local edits made since the last sync. initLayout must run before any
 * slot is touched. The key-based accessors and toString rely on a subclass overriding companion(),
 * whose default throws.
 */
package com.meta.spatial.core

abstract class ComponentBase {
  private var pool: ComponentPool<*>? = null
  var entID: Long = 0

  var recycled: Boolean = false
  /**
   * lateinit, so reading it before initLayout throws UninitializedPropertyAccessException.
   */
  lateinit var attributeSlots: Array<AbstractAttribute?>

  var attributeVersions: ULongArray = ULongArray(0)
    private set

  internal var creationCount: Long = 0
  internal var lastMutationVersion: ULong = 0uL
  var timeStamp: Long = 0

  fun initLayout(attributeCount: Int) {
    attributeSlots = arrayOfNulls(attributeCount)
    attributeVersions = ULongArray(attributeCount) { 1.toULong() }
  }

  /**
   * Example: after read returns stamp 5, both values are 5 and this is false; a setter that draws
   * version 9 makes it true until the next write or read realigns them.
   */
  fun hasAttributeChanges(): Boolean {
    return lastMutationVersion != timeStamp.toULong()
  }

  open val cachable: Boolean
    get() = false

  fun write(e: Entity) {
    // The stamp returned by setComponentData becomes the new baseline for change tracking.
    timeStamp = e.setComponentData(this, typeID())
    lastMutationVersion = timeStamp.toULong()
  }

  fun read(e: Entity, cachable: Boolean) {
    creationCount = DM_Stats_Reset_Count
    try {
      // Only a cachable read passes the current timeStamp; otherwise 0 is passed.
      timeStamp = e.getComponentData(this, typeID(), if (cachable) timeStamp else 0, cachable)
    } catch (ex: GetComponentException) {
      // Wraps the failure in a message naming the component, the entity and the attribute, and
      // keeps the original exception as the cause.
      throw (RuntimeException(buildGetComponentExceptionMessage(e, ex), ex))
    }
    lastMutationVersion = timeStamp.toULong()
  }

  private fun buildGetComponentExceptionMessage(e: Entity, ex: GetComponentException): String {
    val errorDetails: String
    val compName = javaClass.name
    val baseMessage = "Failed to get component " + compName + " for entity " + e.id
    val attributeId = ex.attributeId

    if (attributeId == null) {
      errorDetails = ex.message ?: "Unknown error"
    } else {
      val companion = companion()
      // An attribute id missing from attributeKeys gives index -1, so the message falls back to
      // the numeric id.
      val attKeyIndex = companion.attributeKeys().indexOf(attributeId)
      var attributeName: String? = null
      if (attKeyIndex >= 0) {
        attributeName = companion.attributeNames()[attKeyIndex]
      }

      val attString =
          if (attributeName != null) {
            "Attribute: \"" + attributeName + "\""
          } else {
            "Attribute ID: " + attributeId
          }

      errorDetails =
          "Error retrieving attribute: " +
              "[" +
              attString +
              "] " +
              "from component: [" +
              compName +
              "]: " +
              (ex.message ?: "Unknown error")
    }

    // The entity's string form is appended only when either debug flag is set; otherwise nothing
    // is added.
    val entDebugInfo =
        if (EntityDebugInfo.captureCreationCallstack || EntityDebugInfo.includeComponentsInToString)
            "\nEntity debug info:\n" + e
        else ""

    return baseMessage + ". " + errorDetails + entDebugInfo
  }

  fun setPool(pool: ComponentPool<*>, entID: Long) {
    this.pool = pool
    this.entID = entID
  }

  fun recycle() {
    // Does nothing until setPool has supplied a pool.
    pool?.recycle(this, entID)
  }

  open fun reset() {}

  fun hasComponentData(key: Int): Boolean {
    // keyToIndex signals an unknown key with a negative index.
    return (companion().keyToIndex(key) >= 0)
  }

  fun hasComponentData(keyString: String): Boolean {
    val keyInt = companion().keyStringToKeyIntMap(keyString)
    return keyInt != null
  }

  fun getComponentDataAttributeType(key: Int): AttributePrimitive? {
    val cI = companion()
    val index = cI.keyToIndex(key)
    if (index >= 0) {
      return AttributePrimitive.fromIndex(cI.attributeTypes()[index])
    }
    return null
  }

  fun getComponentDataAttributeType(keyString: String): AttributePrimitive? {
    // Unlike the Int overload, an unknown string key throws IllegalArgumentException instead of
    // returning null.
    val key =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {" + keyString + "}")
    return getComponentDataAttributeType(key)
  }

  fun getComponentDataValue(key: Int): Any? {
    val index = companion().keyToIndex(key)
    if (index >= 0) {
      // The !! throws if the slot for a known key was never filled by its attribute's constructor.
      return attributeSlots[index]!!.get()
    }
    return null
  }

  fun getComponentDataValue(keyString: String): Any? {
    val key =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {" + keyString + "}")
    return getComponentDataValue(key)
  }

  fun setComponentDataValue(key: Int, value: Any): Boolean {
    val index = companion().keyToIndex(key)
    if (index >= 0) {
      attributeSlots[index]!!.set(value)
      return true
    }
    return false
  }

  /**
   * An unknown string key returns false rather than throwing, unlike the string-key getters.
   */
  fun setComponentDataValue(keyString: String, value: Any): Boolean {
    val key = companion().keyStringToKeyIntMap(keyString)
    if (key != null) {
      return setComponentDataValue(key, value)
    }
    return false
  }

  fun getComponentDataKey(key: String): Int? {
    return companion().keyStringToKeyIntMap(key)
  }

  fun getEnumClass(key: String): Class<out Enum<*>>? {
    val intKey = companion().keyStringToKeyIntMap(key)
    if (intKey != null) {
      return companion().enumClassesMap().get(intKey)
    }
    return null
  }

  abstract fun typeID(): Int

  /**
   * Returns null unless overridden, whereas companion() throws.
   */
  open fun companionUnsafe(): ComponentCompanion? {
    return null
  }

  open fun companion(): ComponentCompanion {
    throw RuntimeException("companion not implemented")
  }

  override fun toString(): String {
    val companion = companion()
    val attributeNames = companion.attributeNames()
    val attributesText =
        (0..<attributeNames.size).joinToString(", ") {
          // Entity values print only their id, for example Entity(id=42).
          val data = attributeSlots[it]!!.get()
          val dataStr = if (data is Entity) "Entity(id=" + data.id + ")" else "" + data
          attributeNames[it] + "=" + dataStr
        }
    return ("Component{name: " + javaClass.simpleName + ", id: " + typeID() + ", {" + attributesText + "}}")
  }
}
