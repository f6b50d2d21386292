/*
 * Wraps a native entity and attribute store behind a Long handle and moves component data between
 * Kotlin attribute objects and that store over JNI. Writes pack the changed attributes into
 * per-thread float, int, long and object scratch arrays in attribute order. Reads unpack them in
 * that same order, so both directions must agree on how many slots each primitive type takes.
 * Shared version tables, reached through one reader per attribute or component id, let reads and
 * writes skip JNI when the component's cached versions already match. The class also keeps
 * Kotlin-side registries for attribute, component, event and delete listeners, driven by
 * processListeners, sendEvent and the native delete callback. Instances should come from create or
 * createWithClientId so the delete callback gets registered, and destroy zeroes the handle after
 * releasing native state.
 */
package com.meta.spatial.core

import android.net.Uri
import android.os.Looper
import com.meta.spatial.introspection.Handle
import dalvik.annotation.optimization.FastNative
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Every native call passes dataModel_ as the first argument; destroy sets it to 0, so any call
 * made after destroy passes 0.
 */
@DoNotStripNative
class DataModel(private var dataModel_: Long) {

  @DoNotStripNative
  companion object {
    private const val TAG = "DataModel"
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, TAG)
    /**
     * Size of every per-thread scratch array. Counts strictly below 50 reuse the scratch arrays; a
     * count of 50 or more allocates an exact-size array instead, e.g. a component needing 60
     * floats gets a new FloatArray(60).
     */
    private val CONSTANT_ARRAY_COUNT = 50

    /**
     * Builds the instance around a fresh native handle and then registers the delete callback for
     * that handle; a DataModel constructed directly from a handle skips this registration.
     */
    fun create(): DataModel {
      val dm = DataModel(nativeCreateDataModel())
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    @com.meta.spatial.core.SpatialSDKExperimentalAPI
    fun createWithClientId(clientId: Long): DataModel {
      // Same two steps as create, with the native model created for the given client id.
      val dm = DataModel(nativeCreateDataModelWithClientId(clientId))
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    /**
     * Takes no data-model handle, so it can be called without an instance.
     */
    fun getLocalDataModelTime(): Long = nativeGetLocalDataModelTime()

    @com.meta.spatial.core.SpatialSDKExperimentalAPI
    fun destroyFilterHandle(filterHandle: Long) = nativeDestroyFilterHandle(filterHandle)

    private external fun nativeCreateDataModel(): Long
    private external fun nativeCreateDataModelWithClientId(clientId: Long): Long
    private external fun nativeGetLocalDataModelTime(): Long
    private external fun nativeDestroyFilterHandle(filterHandle: Long)
  }

  /**
   * Per-entity event table mapping an event type to an ordered list of listeners. Each listener is
   * paired with an optional re-enable time in epoch milliseconds, which sendEvent sets when
   * throttling.
   */
  private class EventGroup {
    val listeners_ = HashMap<String, ArrayList<Pair<(Entity, EventArgs) -> Unit, Long?>>>()
  }

  // per-thread scratch buffers sized to CONSTANT_ARRAY_COUNT
  private val attributes_ = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val types_ = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val floatValues_ = ThreadLocal.withInitial { FloatArray(CONSTANT_ARRAY_COUNT) }
  private val intValues_ = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val longValues_ = ThreadLocal.withInitial { LongArray(CONSTANT_ARRAY_COUNT) }
  private val objValues_ = ThreadLocal.withInitial { arrayOfNulls<Any>(CONSTANT_ARRAY_COUNT) }
  /**
   * Single-element holder for the 64-bit changed mask exchanged with the native read, where bit i
   * marks attribute i. One Long limits the mask to 64 attributes.
   */
  private val changedMask_ = ThreadLocal.withInitial { LongArray(1) }
  /**
   * Holds one ComponentPool per component class. Pools are created lazily by getOrCreatePool,
   * emptied by clearPools, and cleared for a single entity by clearEntityFromPools.
   */
  private val componentPools = mutableMapOf<KClass<*>, ComponentPool<*>>()

  // Shared-memory version tables
  private val versionTableReaders_ = HashMap<Int, SharedVersionTableReader>()
  /**
   * Per-thread array reused by resolveReaders, so resolving readers for a component with fewer
   * than 50 attributes allocates nothing. Slots past the current count may still hold readers from
   * an earlier call.
   */
  private val readersCache_ =
      ThreadLocal.withInitial { arrayOfNulls<SharedVersionTableReader>(CONSTANT_ARRAY_COUNT) }

  /**
   * Exposes the native buffer backing one attribute's version table; the result may be null.
   */
  internal fun getVersionTableBuffer(attributeID: Int): ByteBuffer? =
      nativeGetVersionTableBuffer(dataModel_, attributeID)

  internal fun getGenerationBuffer(attributeID: Int): ByteBuffer? =
      nativeGetGenerationBuffer(dataModel_, attributeID)

  /**
   * Creates at most one reader per id and keeps it for the life of the model. Component ids are
   * looked up here too, so attribute and component ids share this map.
   */
  private fun getVersionTableReader(attributeID: Int): SharedVersionTableReader {
    return versionTableReaders_.getOrPut(attributeID) {
      SharedVersionTableReader(this, attributeID)
    }
  }

  /**
   * Fills the first count slots so that readers[i] corresponds to attributes[i]. Below 50 the
   * per-thread array itself is returned, so the result stays valid only until the next
   * resolveReaders call on the same thread.
   */
  private fun resolveReaders(
      attributes: IntArray,
      count: Int,
  ): Array<SharedVersionTableReader?> {
    val arr = if (count < CONSTANT_ARRAY_COUNT) readersCache_.get()!! else arrayOfNulls(count)
    for (i in 0 until count) {
      arr[i] = getVersionTableReader(attributes[i])
    }
    return arr
  }

  /**
   * Builds the write change mask. After every reader is refreshed once, bit i is set when the
   * Kotlin version for attribute i differs from the shared table entry for entity id. For example,
   * versions [5, 7, 9] against table values [5, 8, 9] give mask 0b010 = 2. A Long mask has one bit
   * per attribute, so it covers at most 64 attributes.
   */
  internal fun checkWriteVersionsLocal(
      id: Long,
      attrCount: Int,
      attributes: IntArray,
      versions: ULongArray,
  ): Long {
    val readers = resolveReaders(attributes, attrCount)
    // Refresh all readers once upfront
    for (i in 0 until attrCount) {
      val reader = readers[i]!!
      reader.refreshIfNeeded()
    }

    var mask = 0L
    for (i in 0 until attrCount) {
      val reader = readers[i]!!
      // Table entries come back as Long and are converted to unsigned, so they compare against the
      // ULongArray of versions bit for bit.
      val cppTs = reader.lookupInTable(id).toULong()
      val kotlinVer = versions[i]
      if (kotlinVer != cppTs) {
        mask = mask or (1L shl i)
      } else {
        versions[i] = cppTs
      }
    }
    return mask
  }

  /**
   * On first use per class, looks up the factory and name through the global component manager.
   * The unchecked cast relies on the caller asking for the T that clazz actually produces, and the
   * !! throws NullPointerException when no component manager is available.
   */
  fun <T : ComponentBase> getOrCreatePool(clazz: KClass<out T>): ComponentPool<T> {
    @Suppress("UNCHECKED_CAST")
    return componentPools.getOrPut(clazz) {
          val info = EntityContext.getComponentManager()!!.getComponentInfo(clazz)
          ComponentPool(info.factory as () -> T, info.name)
        }
        as ComponentPool<T>
  }

  inline fun <reified T : ComponentBase> getOrCreatePool(): ComponentPool<T> = getOrCreatePool(T::class)

  fun clearPools() {
    componentPools.values.forEach { it.clear() }
  }

  /**
   * Drops entID's entries from every pool that exists at the time of the call.
   */
  internal fun clearEntityFromPools(entID: Long) {
    componentPools.values.forEach { it.clearEnt(entID) }
  }

  // listener registries
  private val attributeListeners_ = HashMap<Int, (Entity, DataModel, Int, Any?) -> Unit>()
  /**
   * Keyed by component id, so a second registration for the same id replaces the first. The stored
   * class is what processListeners uses to fetch the component instance handed to the listener.
   */
  private val componentListeners_ =
      HashMap<Int, Pair<(Entity, DataModel, Int, ComponentBase, Any?) -> Unit, KClass<*>>>()
  /**
   * Keyed by entity id; deleteEntity drops an entity's whole group at once.
   */
  private val eventListeners_ = HashMap<Long, EventGroup>()
  /**
   * Report registry sizes. eventListenerEntityCount counts entities that have event listeners, not
   * individual listeners.
   */
  internal fun attributeListenerCount(): Long = attributeListeners_.size.toLong()
  internal fun componentListenerCount(): Long = componentListeners_.size.toLong()
  internal fun eventListenerEntityCount(): Long = eventListeners_.size.toLong()
  internal fun deleteListenerCount(): Long = deleteListeners_.size.toLong()

  /** Create a new unique entity with the given ID. */
  fun createUniqueEntity(id: Long): Entity {
    // Only wraps the given id and makes no native allocation, unlike createEntity, which asks
    // native for a new id.
    return Entity(this, id)
  }

  /**
   * Produces alternating key and value entries in the map's iteration order, e.g. {a=1, b=2}
   * becomes [a, 1, b, 2]. This is the layout the native map calls and unflattenArrForJNI expect.
   */
  private fun flattenMapForJNI(map: HashMap<*, *>): Array<Any?> {
    var arr = arrayOf<Any?>()
    for ((k, v) in map) {
      arr += k
      arr += v
    }
    return arr
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified T, reified V> unflattenArrForJNI(arr: Array<Any?>): HashMap<T, V> {
    val map = HashMap<T, V>()
    for (i in 0..(arr.size - 1) step (2)) {
      val k = arr[i]
      val v = arr[i + 1]
      if (k is T && v is V) {
        map[k] = v
      } else {
        throw RuntimeException(
            "Your getMap types dont match component Map types. \n Your getMap types :: <${T::class.java.toString()}, ${V::class.java.toString()}> \n the component Map types :: <${k!!::class.java.name}, ${v!!::class.java.name}> ")
      }
    }
    return map
  }

  /**
   * Returns only the new native id with no Entity wrapper; createEntity uses the same native call.
   */
  fun allocateEntity(): Long = nativeCreateEntity(dataModel_)

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    nativeRegisterLinkedEntityAttribute(dataModel_, attributeID)
  }

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun allocateGlobalEntity(): Long = nativeCreateGlobalEntity(dataModel_)

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun allocateNonNetworkedEntity(): Long = nativeCreateNonNetworkedEntity(dataModel_)

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun getClientID(): Long = nativeGetClientID(dataModel_)

  fun createEntity(): Entity = Entity(this, nativeCreateEntity(dataModel_))

  fun getDataModelId(): Long = dataModel_

  /**
   * The entity is allocated natively before setComponents runs, so if setting the components
   * throws, the id is still allocated.
   */
  fun createEntity(components: List<ComponentBase>): Entity {
    val entity = Entity(this, nativeCreateEntity(dataModel_))
    entity.setComponents(components)
    return entity
  }

  fun createEntity(vararg components: ComponentBase): Entity {
    val entity = Entity(this, nativeCreateEntity(dataModel_))
    entity.setComponents(*components)
    return entity
  }

  fun willBeDeleted(eid: Long): Boolean = nativeWillBeDeleted(dataModel_, eid)

  /**
   * Also drops the entity's event listener group, so listeners added with registerEventListener do
   * not outlive the entity. Attribute and component listeners are keyed by attribute or component
   * id and are left untouched.
   */
  fun deleteEntity(eid: Long) {
    nativeDeleteEntity(dataModel_, eid)
    eventListeners_.remove(eid)
  }

  /**
   * Holds only weak references. A DeleteListenerHolder that no longer has a strong reference can
   * be collected and is then pruned on the next callback, so callers must keep the holder returned
   * by registerDeleteListener.
   */
  private val deleteListeners_ = mutableListOf<WeakReference<DeleteListenerHolder>>()

  /**
   * Registered with this instance during construction, and destroy closes each handle. Property
   * initializers run in declaration order, so the listener registries declared above already exist
   * when this runs.
   */
  private val introspectionHandles: List<Handle> = registerDataModelListenerIntrospection(this)

  /**
   * Invoked from native code with the id of a deleted entity. It calls each live holder in
   * registration order and removes entries whose holder was collected, using the iterator so
   * removal during the walk is allowed.
   */
  @DoNotStrip
  private fun nativeDeleteCallback(entityId: Long) {
    val iter = deleteListeners_.iterator()
    while (iter.hasNext()) {
      val weakRef = iter.next()
      val holder = weakRef.get()
      if (holder != null) {
        holder.invoke(entityId)
      } else {
        iter.remove()
      }
    }
  }

  /**
   * Returns the holder that the caller must keep strongly referenced for the listener to keep
   * firing; that same holder is the key for removeDeleteListener.
   */
  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun registerDeleteListener(listener: (Long) -> Unit): DeleteListenerHolder {
    val holder = DeleteListenerHolder(listener)
    deleteListeners_.add(WeakReference(holder))
    return holder
  }

  /**
   * Matches by identity against the referent of each weak reference, removes the first match and
   * stops; an unknown holder leaves the list unchanged.
   */
  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun removeDeleteListener(holder: DeleteListenerHolder) {
    val iter = deleteListeners_.iterator()
    while (iter.hasNext()) {
      val weakRef = iter.next()
      if (weakRef.get() === holder) {
        iter.remove()
        return
      }
    }
  }

  fun isLocalEntity(ent: Long): Boolean = nativeIsLocalEntity(dataModel_, ent)

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun isGlobalEntity(ent: Long): Boolean = nativeIsGlobalEntity(dataModel_, ent)

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun isNonNetworkedEntity(ent: Long): Boolean = nativeIsNonNetworkedEntity(dataModel_, ent)

  fun removeKeyValue(id: Long, attribute: Int) = nativeRemoveKeyValue(dataModel_, id, attribute)

  fun removeComponent(id: Long, componentId: Int, attributeKeys: IntArray) =
      nativeRemoveComponent(dataModel_, id, componentId, attributeKeys)

  /**
   * Writes a component's changed attributes to the native store and returns the resulting
   * timestamp. It builds a change mask from the shared version tables and returns
   * component.timeStamp without a native call when nothing changed. Otherwise it counts the value
   * slots each changed attribute needs per primitive type, packs those values into scratch arrays
   * in attribute order, and passes the mask so the native side can match values to attributes.
   */
  fun setKeyValueComponentData(id: Long, component: ComponentBase, componentID: Int): Long {
    if (!Looper.getMainLooper().isCurrentThread) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "setKeyValueComponentData called off main thread - this will crash in future releases",
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name,
            ),
        )
      }
      // Only debug builds throw here; release builds log the warning and continue with the write.
      if (BuildConfig.DEBUG) {
        throw RuntimeException("setKeyValueComponentData must be called on the main thread")
      }
    }

    // Attribute i of the component corresponds to keys[i], types[i], attributeSlots[i] and
    // attributeVersions[i]; every loop below depends on this shared indexing.
    val co = component.companion()
    val attributes = co.attributeKeys()
    val types = co.attributeTypes()
    val attrCount = attributes.size

    // Compare the component's attribute versions with the shared version tables; set bits mark
    // attributes that need to be written.
    val changeMask =
        if (attrCount > 0) {
          checkWriteVersionsLocal(id, attrCount, attributes, component.attributeVersions)
        } else 0L

    // The skip applies only to components that have attributes; a component with no attributes
    // always reaches the native call.
    if (changeMask == 0L && attrCount > 0) {
      DM_Stats_ComponentSetSkips++
      return component.timeStamp
    }

    // Mask with one bit per attribute, e.g. 5 attributes give 0b11111 = 31. At 64 or more it is
    // all ones, since shifting a Long by 64 would wrap around to a shift of 0.
    val allBits = if (attrCount >= 64) -1L else (1L shl attrCount) - 1L

    val intCount: Int
    val floatCount: Int
    val longCount: Int
    val objCount: Int

    // When only some attributes changed, the slot counts are summed over the changed attributes
    // alone. When every attribute changed, the precomputed totals are used instead. For example, a
    // changed POSE plus a changed INT give floatCount 7 and intCount 1.
    if (attrCount <= 0 || changeMask != allBits) {
      var fc = 0
      var ic = 0
      var lc = 0
      var oc = 0
      for (i in 0 until attrCount) {
        if ((changeMask and (1L shl i)) != 0L) {
          // These widths must match the packing loop below: FLOAT takes 1 float and VECTOR2,
          // VECTOR3, VECTOR4 and POSE take 2, 3, 4 and 7. INT takes 1 int, LONG, ENTITY and TIME
          // take 1 long, UUID takes 2 longs, and STRING, MAP, TUPLE and URI take one object each.
          when (AttributePrimitive.fromIndex(types[i])) {
            AttributePrimitive.FLOAT -> {
              fc++
            }
            AttributePrimitive.VECTOR2 -> {
              fc += 2
            }
            AttributePrimitive.VECTOR3 -> {
              fc += 3
            }
            AttributePrimitive.VECTOR4 -> {
              fc += 4
            }
            AttributePrimitive.POSE -> {
              fc += 7
            }
            AttributePrimitive.INT -> {
              ic++
            }
            AttributePrimitive.LONG,
            AttributePrimitive.ENTITY,
            AttributePrimitive.TIME -> {
              lc++
            }
            AttributePrimitive.UUID -> {
              lc += 2
            }
            AttributePrimitive.STRING,
            AttributePrimitive.MAP,
            AttributePrimitive.TUPLE,
            AttributePrimitive.URI -> {
              oc++
            }
            else -> {}
          }
        }
      }
      floatCount = fc
      intCount = ic
      longCount = lc
      objCount = oc
    } else {
      // attributeTypeCounts is read in int, long, float, object order, which differs from the
      // order of the local declarations above.
      val counts = co.attributeTypeCounts()
      intCount = counts[0]
      longCount = counts[1]
      floatCount = counts[2]
      objCount = counts[3]
    }

    // Counts below 50 reuse the per-thread arrays, which may still hold stale values beyond the
    // used length; larger counts allocate exact-size arrays.
    val floatArr = if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get()!! else FloatArray(floatCount)
    val intArr = if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get()!! else IntArray(intCount)
    val longArr = if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get()!! else LongArray(longCount)
    val objArr = if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get()!! else Array<Any?>(objCount) { null }

    var floatIdx = 0
    var intIdx = 0
    var longIdx = 0
    var objIdx = 0

    // Packing walks attributes in index order and advances one cursor per value type, so the
    // native side must read each array back in that same order.
    val slots = component.attributeSlots
    for (i in 0 until attrCount) {
      if ((changeMask and (1L shl i)) != 0L) {
        val attr = slots[i]
        when (AttributePrimitive.fromIndex(types[i])) {
          AttributePrimitive.FLOAT -> floatArr[floatIdx++] = (attr as FloatAttribute).value
          AttributePrimitive.VECTOR2 -> {
            val v = (attr as Vector2Attribute).value
            floatArr[floatIdx++] = v.x
            floatArr[floatIdx++] = v.y
          }
          AttributePrimitive.VECTOR3 -> {
            val v = (attr as Vector3Attribute).value
            floatArr[floatIdx++] = v.x
            floatArr[floatIdx++] = v.y
            floatArr[floatIdx++] = v.z
          }
          AttributePrimitive.VECTOR4 -> {
            // A VECTOR4 slot may hold a color or a vector. Both pack four floats, with colors
            // packed as red, green, blue, alpha.
            if (attr is Color4Attribute) {
              val v = attr.value
              floatArr[floatIdx++] = v.red
              floatArr[floatIdx++] = v.green
              floatArr[floatIdx++] = v.blue
              floatArr[floatIdx++] = v.alpha
            } else {
              val v = (attr as Vector4Attribute).value
              floatArr[floatIdx++] = v.x
              floatArr[floatIdx++] = v.y
              floatArr[floatIdx++] = v.z
              floatArr[floatIdx++] = v.w
            }
          }
          // Packs translation x, y, z first and then quaternion w, x, y, z; the read path unpacks
          // in exactly this order.
          AttributePrimitive.POSE -> {
            val v = (attr as PoseAttribute).value
            floatArr[floatIdx++] = v.t.x
            floatArr[floatIdx++] = v.t.y
            floatArr[floatIdx++] = v.t.z
            floatArr[floatIdx++] = v.q.w
            floatArr[floatIdx++] = v.q.x
            floatArr[floatIdx++] = v.q.y
            floatArr[floatIdx++] = v.q.z
          }
          AttributePrimitive.INT -> {
            // Booleans are stored as 1 or 0 and enums as their ordinal; any other INT slot must
            // return an Int from get(), or the cast throws.
            val value = when (attr) {
                is IntAttribute -> attr.value
                is BooleanAttribute -> if (attr.value) 1 else 0
                is EnumAttribute<*> -> attr.value.ordinal
                else -> attr!!.get() as Int
            }
            intArr[intIdx++] = value
          }
          AttributePrimitive.TIME -> longArr[longIdx++] = (attr as TimeAttribute).value
          AttributePrimitive.LONG -> longArr[longIdx++] = (attr as LongAttribute).value
          AttributePrimitive.ENTITY -> {
            val entID = (attr as EntityAttribute).value
            // Throws before the native write if a networked owner would reference a non-networked
            // entity.
            validateEntityAttribute(id, entID.id)
            longArr[longIdx++] = entID.id
          }
          AttributePrimitive.UUID -> {
            val u = (attr as UUIDAttribute).value
            // Least significant bits go first and most significant bits second; the read path
            // rebuilds the UUID from that order.
            longArr[longIdx++] = u.leastSignificantBits
            longArr[longIdx++] = u.mostSignificantBits
          }
          // TUPLE values are packed like STRING values, from a StringAttribute.
          AttributePrimitive.STRING, AttributePrimitive.TUPLE -> objArr[objIdx++] = (attr as StringAttribute).value
          // URIs travel as their string form and are parsed back with Uri.parse on read.
          AttributePrimitive.URI -> objArr[objIdx++] = (attr as URIAttribute).value.toString()
          AttributePrimitive.MAP -> {
            val m = (attr as ExperimentalMapAttribute<*, *>).map
            // Sent as the alternating key and value array from flattenMapForJNI, occupying one
            // object slot.
            objArr[objIdx++] = flattenMapForJNI(m as HashMap<*, *>)
          }
          else -> {}
        }
      }
    }

    // Counts only writes that reach native code; skipped writes were counted separately above.
    DM_Stats_ComponentSets++

        return nativeSetKeyValueComponentData(
            dataModel_,
            id,
            attrCount,
            attributes,
            types,
            floatArr,
            intArr,
            longArr,
            objArr,
            componentID,
            component.attributeVersions.asLongArray(),
            changeMask,
        )
  }

  internal fun childrenOfAttrId(entityID: Long, typeID: Int): LongArray =
      nativeChildrenOfAttrId(dataModel_, entityID, typeID)

  fun findByPath(
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>,
  ): Long = nativeFindByPath(dataModel_, startID, parentEdgeAttrID, nameAttrID, segments)

  fun getAttributeValueAt(id: Long, attribute: Int, key: Any): Any? =
      nativeGetAttributeValueAt(dataModel_, id, attribute, key)

  fun setKeyValueTuple(id: Long, attribute: Int, values: Array<Any?>) =
      nativeSetKeyValueTuple(dataModel_, id, attribute, values)

  /**
   * Sends the whole map in its flattened key and value form.
   */
  internal fun setKeyValueMap(id: Long, attribute: Int, values: HashMap<*, *>) {
    val arr = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, arr)
  }

  fun setKeyValueMapValueAt(id: Long, attribute: Int, key: Any, value: Any): Boolean =
      nativeSetKeyValueMapValueAt(dataModel_, id, attribute, key, value)

  /**
   * Calls nativeSetKeyValueMap, the same native call as setKeyValueMap, whereas addToKeyValueMap
   * calls nativeAddToKeyValueMap.
   */
  internal fun addToKeyValueMapDeprecated(id: Long, attribute: Int, values: HashMap<*, *>) {
    val arr = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, arr)
  }

  fun addToKeyValueMap(id: Long, attribute: Int, values: HashMap<*, *>) {
    val arr = flattenMapForJNI(values)
    nativeAddToKeyValueMap(dataModel_, id, attribute, arr)
  }

  /**
   * Behaves identically to hasKey; both call nativeHasKey.
   */
  @Deprecated("Use hasKey instead")
  fun hasKeyDeprecated(id: Long, attribute: Int): Boolean = nativeHasKey(dataModel_, id, attribute)

  fun hasKey(id: Long, attribute: Int): Boolean = nativeHasKey(dataModel_, id, attribute)

  fun hasAllKeys(id: Long, componentIds: IntArray): Boolean =
      nativeHasAllKeys(dataModel_, id, componentIds)

  /**
   * The unsigned version is passed as its Long bit pattern, so values above Long.MAX_VALUE arrive
   * at native as negative numbers.
   */
  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithRemoval(sinceVersion: ULong, componentIds: IntArray): LongArray =
      nativeGetChangedEntitiesSinceWithRemoval(dataModel_, sinceVersion.toLong(), componentIds)

  /**
   * Any of the filter arrays may be null. The returned handle is what
   * getChangedEntitiesSinceWithFilterAndRemoval takes, and it is released with the companion's
   * destroyFilterHandle.
   */
  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun createFilterHandle(
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): Long =
      nativeCreateFilterHandle(
          dataModel_,
          filterCode,
          filterIntCode,
          filterLongCode,
          filterFloatCode,
          filterStringCode,
      )

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithFilterAndRemoval(
      sinceVersion: ULong,
      componentIds: IntArray,
      filterHandle: Long,
  ): LongArray =
      nativeGetChangedEntitiesSinceWithFilterAndRemoval(
          dataModel_,
          sinceVersion.toLong(),
          componentIds,
          filterHandle,
      )

  /**
   * Reads a component's attributes from the native store into its slots and returns a timestamp. A
   * fast path compares the component-level table version with inTimeStamp and each attribute's
   * table version with the cached versions, and returns without a native call when all of them
   * match. Otherwise the native read fills the scratch arrays and the changed mask, and only the
   * attributes whose bit is set are unpacked. Calls off the main thread get the same check as
   * setKeyValueComponentData.
   */
  fun getKeyValueComponentData(
      id: Long,
      component: ComponentBase,
      componentID: Int,
      inTimeStamp: Long,
      cachable: Boolean,
  ): Long {
    if (!Looper.getMainLooper().isCurrentThread) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "getKeyValueComponentData called off main thread - this will crash in future releases",
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name,
            ),
        )
      }
      if (BuildConfig.DEBUG) {
        throw RuntimeException("getKeyValueComponentData must be called on the main thread")
      }
    }
    val co = component.companion()
    val attributes = co.attributeKeys()

    val types = co.attributeTypes()
    val attrCount = attributes.size

    val intCount: Int
    val floatCount: Int
    val longCount: Int
    val objCount: Int

    // A component with no attributes reads zero values of every type and never takes the fast
    // path.
    if (attrCount > 0) {
      val counts = co.attributeTypeCounts()
      intCount = counts[0]
      longCount = counts[1]
      floatCount = counts[2]
      objCount = counts[3]
    } else {
      intCount = 0
      floatCount = 0
      longCount = 0
      objCount = 0
    }

    val floatArr = if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get()!! else FloatArray(floatCount)
    val intArr = if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get()!! else IntArray(intCount)
    val longArr = if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get()!! else LongArray(longCount)
    val objArr = if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get()!! else Array<Any?>(objCount) { null }

    // The caller's timestamp is passed to native only when COMPONENTCACHE_LEVEL is 2 or more;
    // otherwise 0 is sent.
    val checkTimestamp =
        if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) {
          inTimeStamp
        } else 0L

    // Track which attributes have changed (bit i = 1 means attribute i is dirty).
    val changedArr = changedMask_.get()!!

    // Fast path: when the component-level version in the shared version table equals inTimeStamp
    // and every attribute version matches the component's cached versions, the native read is
    // skipped entirely.
    //
    // The inTimeStamp != 0 check ensures the first call for a given component always goes
    // through the native read.
    if (attrCount > 0) {

      // The component id also indexes a version table, which holds the component-level version for
      // each entity.
      val compReader = getVersionTableReader(componentID)
      compReader.refreshIfNeeded()
      val compTs = compReader.lookupInTable(id)

      if (inTimeStamp != 0L && compTs == inTimeStamp) {
        val readers = resolveReaders(attributes, attrCount)
        for (i in 0 until attrCount) {
          readers[i]!!.refreshIfNeeded()
        }

        var allMatch = true
        // maxTs tracks the newest version seen, starting from the component's own version. It is
        // returned instead of inTimeStamp only when inTimeStamp is not positive.
        var maxTs = compTs

        for (i in 0 until attrCount) {
          val cppTs = readers[i]!!.lookupInTable(id)
          // Stops at the first attribute whose table version differs from the cached one, e.g.
          // cached [3, 4] against table [3, 6] fails at index 1 and falls through to the native
          // read.
          if (cppTs.toULong() != component.attributeVersions[i]) {
            allMatch = false
            break
          }
          if (cppTs > maxTs) maxTs = cppTs
        }

        if (allMatch) {
          DM_Stats_ComponentGets++
          directMemoryReadVersionSkips_ += attrCount
          if (cachable) {
            DM_Stats_ComponentCacheChecks++
            DM_Stats_ComponentCacheSuccess++
          }
          // Clears the per-thread mask so it carries no dirty bits over from an earlier read on
          // this thread.
          java.util.Arrays.fill(changedArr, 0L)
          return if (inTimeStamp > 0) inTimeStamp else maxTs
        }
      }
    }
    // Slow path: call JNI to prime cache or handle cache miss
    val ts =
        nativeGetKeyValueComponentData(
            dataModel_,
            id,
            attrCount,
            attributes,
            types,
            floatArr,
            intArr,
            longArr,
            objArr,
            componentID,
            checkTimestamp,
            component.attributeVersions.asLongArray(),
            changedArr,
        )

    // With cachable set, a native timestamp equal to inTimeStamp counts as a cache hit. At
    // COMPONENTCACHE_LEVEL 2 or more such a hit returns before unpacking; at lower levels the
    // changed attributes are still unpacked.
    DM_Stats_ComponentGets++

    if (cachable) {
      DM_Stats_ComponentCacheChecks++
      if (ts == inTimeStamp) {
        DM_Stats_ComponentCacheSuccess++
        if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) {
          return inTimeStamp
        }
      }
    }

    var floatIdx = 0
    var intIdx = 0
    var longIdx = 0
    var objIdx = 0

    // Only process attributes whose bit is set in the changed mask.
    val slots = component.attributeSlots
    // Cursors advance only for attributes whose bit is set, so the arrays must hold values for the
    // changed attributes only, packed in attribute order.
    val changed = changedArr[0]
    for (i in 0 until attrCount) {
      if ((changed and (1L shl i)) != 0L) {
        val type = AttributePrimitive.fromIndex(types[i])
        when (type) {
          AttributePrimitive.FLOAT -> (slots[i] as FloatAttribute).value = floatArr[floatIdx++]
          AttributePrimitive.VECTOR2 -> {
            val x = floatArr[floatIdx++]
            val y = floatArr[floatIdx++]
            val attr = slots[i] as Vector2Attribute
            val v = attr.value
            // Vector, color and pose slots receive a new Watched wrapper only when some component
            // differs, so an unchanged value keeps its existing object.
            if (v.x != x || v.y != y) attr.value = WatchedVector2(attr, Vector2(x, y))
          }
          AttributePrimitive.VECTOR3 -> {
            val x = floatArr[floatIdx++]
            val y = floatArr[floatIdx++]
            val z = floatArr[floatIdx++]
            val attr = slots[i] as Vector3Attribute
            val v = attr.value
            if (v.x != x || v.y != y || v.z != z) attr.value = WatchedVector3(attr, Vector3(x, y, z))
          }
          AttributePrimitive.VECTOR4 -> {
            val x = floatArr[floatIdx++]
            val y = floatArr[floatIdx++]
            val z = floatArr[floatIdx++]
            val w = floatArr[floatIdx++]
            val slot = slots[i]
            if (slot is Color4Attribute) {
              val c = slot.value
              if (c.red != x || c.green != y || c.blue != z || c.alpha != w) {
                slot.value = WatchedColor4(slot, Color4(x, y, z, w))
              }
            } else {
              val attr = slot as Vector4Attribute
              val v = attr.value
              if (v.x != x || v.y != y || v.z != z || v.w != w) attr.value = WatchedVector4(attr, Vector4(x, y, z, w))
            }
          }
          AttributePrimitive.POSE -> {
            val tx = floatArr[floatIdx++]
            val ty = floatArr[floatIdx++]
            val tz = floatArr[floatIdx++]
            val qw = floatArr[floatIdx++]
            val qx = floatArr[floatIdx++]
            val qy = floatArr[floatIdx++]
            val qz = floatArr[floatIdx++]
            val attr = slots[i] as PoseAttribute
            val p = attr.value
            // Compares field by field in packing order, translation first and then quaternion w,
            // x, y, z.
            if (p.t.x != tx || p.t.y != ty || p.t.z != tz || p.q.w != qw || p.q.x != qx || p.q.y != qy || p.q.z != qz) {
              attr.value = WatchedPose(attr, Vector3(tx, ty, tz), Quaternion(qw, qx, qy, qz))
            }
          }
          // IntAttribute slots take the value directly and BooleanAttribute treats any nonzero
          // value as true; any other slot type receives the raw int through set().
          AttributePrimitive.INT -> {
              val slot = slots[i]
              if (slot is IntAttribute) {
                  slot.value = intArr[intIdx++]
              } else if (slot is BooleanAttribute) {
                  slot.value = intArr[intIdx++] != 0
              } else {
                  slot!!.set(intArr[intIdx++])
              }
          }
          AttributePrimitive.TIME -> (slots[i] as TimeAttribute).value = longArr[longIdx++]
          AttributePrimitive.LONG -> (slots[i] as LongAttribute).value = longArr[longIdx++]
          AttributePrimitive.ENTITY -> {
            val entId = longArr[longIdx++]
            val attr = slots[i] as EntityAttribute
            // A new Entity is built only when the stored id differs from the current one.
            if (attr.value.id != entId) attr.value = Entity(entId)
          }
          AttributePrimitive.UUID -> {
            val lsb = longArr[longIdx++]
            val msb = longArr[longIdx++]
            val attr = slots[i] as UUIDAttribute
            val existing = attr.value
            if (existing.leastSignificantBits != lsb || existing.mostSignificantBits != msb) {
              // The arrays carry the least significant bits first, so they are swapped into the
              // UUID(msb, lsb) argument order here.
              attr.value = UUID(msb, lsb)
            }
          }
          AttributePrimitive.STRING,
          AttributePrimitive.TUPLE -> {
            val s = objArr[objIdx++] as String
            val attr = slots[i] as StringAttribute
            if (attr.value != s) attr.value = s
          }
          AttributePrimitive.URI -> {
            val uriStr = objArr[objIdx++] as String
            val attr = slots[i] as URIAttribute
            // Compared as strings and reparsed only when the string changed.
            if (attr.value.toString() != uriStr) attr.value = Uri.parse(uriStr)
          }
          AttributePrimitive.MAP -> {
            @Suppress("UNCHECKED_CAST")
            val mapAttr = slots[i] as ExperimentalMapAttribute<Any, Any>
            // Always replaced with a fresh HashMap built from the flattened pairs; a null key or
            // value throws.
            mapAttr.map = HashMap<Any, Any>().apply {
              @Suppress("UNCHECKED_CAST")
              val arr = objArr[objIdx++] as Array<Any?>
              for (j in 0..(arr.size - 1) step (2)) {
                val k = arr[j]
                val v = arr[j + 1]
                if (k is Any && v is Any) {
                  put(k, v)
                } else {
                  throw RuntimeException(
                      "Your getMap types dont match component Map types. \n Your getMap types :: <${Any::class.java.toString()}, ${Any::class.java.toString()}> \n the component Map types :: <${k!!::class.java.name}, ${v!!::class.java.name}> ")
                }
              }
            }
          }
          else -> {}
        }
      }
    }

    // Callers that pass this value back as inTimeStamp on the next read have it compared against
    // the component-level table version for the fast path.
    return ts
  }

  /**
   * Reads the flattened map natively and rebuilds it with the reified types, throwing on any entry
   * that does not match T and V.
   */
  inline fun <reified T, reified V> getKeyValueMap(id: Long, attribute: Int): HashMap<T, V> {
    return unflattenArrForJNI(nativeGetKeyValueMap(getDataModelId(), id, attribute))
  }

  /**
   * The type is sent as its enum ordinal, so the native side depends on the declaration order of
   * AttributePrimitive.
   */
  internal fun setAttributeMetadata(attribute: Int, maxLatency: Int, attributeType: AttributePrimitive) =
      nativeSetAttributeMetadata(dataModel_, attribute, maxLatency, attributeType.ordinal)

  /**
   * Validates that an EntityAttribute value is compatible with the entity that owns it. Throws
   * IllegalArgumentException if a networked entity is trying to point to a non-networked entity.
   */
  private fun validateEntityAttribute(entID: Long, entAttrValue: Long) {
    // Only a non-networked value on a networked owner fails; every other combination passes
    // without throwing.
    val attrIsNonNetworked = isNonNetworkedEntity(entAttrValue)
    if (attrIsNonNetworked && !isNonNetworkedEntity(entID)) {
      throw IllegalArgumentException(
          "An EntityAttribute with non-networked entity value:$entAttrValue cannot be assigned to a networked entity id:$entID. " +
              "You can use the Entity.isNonNetworked() method to check if an entity is networked or not."
      )
    }
  }

  /**
   * Component and attribute lookups share one id space here; both go through
   * nativeGetAllEntitiesWithAttribute.
   */
  internal fun component(componentName: Int): LongArray? = nativeGetAllEntitiesWithAttribute(dataModel_, componentName)

  /**
   * A null result from native becomes an empty list.
   */
  fun attribute(attribute: Int): List<Entity> {
    val entities = nativeGetAllEntitiesWithAttribute(dataModel_, attribute) ?: return emptyList()
    return entities.map { Entity(this, it) }
  }

  internal fun componentChanged(componentName: Int): LongArray? =
      nativeGetChangedEntitiesWithAttribute(dataModel_, componentName)

  internal fun attributeChanged(attribute: Int): LongArray? =
      nativeGetChangedEntitiesWithAttribute(dataModel_, attribute)

  /**
   * The id array is fetched once, when deleted() is called. Entity wrappers are created lazily as
   * the sequence is consumed.
   */
  fun deleted(): Sequence<Entity> {
    val entities = nativeGetDeletedEntities(dataModel_) ?: return emptySequence()
    return entities.asSequence().map { Entity(this, it) }
  }

  fun queryChanged(anyChanged: IntArray, required: IntArray): LongArray =
      nativeQueryChanged(dataModel_, anyChanged, required)

  fun queryAll(any: IntArray, required: IntArray): LongArray =
      nativeQueryAll(dataModel_, any, required)

  fun queryDSL(
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntValues: IntArray?,
      filterLongValues: LongArray?,
      filterFloatValues: FloatArray?,
      filterStringValues: Array<String>?,
  ): LongArray =
      nativeQueryDSL(
          dataModel_,
          code,
          sortCode,
          filterCode,
          filterIntValues,
          filterLongValues,
          filterFloatValues,
          filterStringValues,
      )

  /**
   * Stores one listener per attribute id; registering again for the same id replaces the earlier
   * listener.
   */
  fun registerAttributeListener(attribute: Int, listener: (Entity, DataModel, Int, Any?) -> Unit) {
    attributeListeners_[attribute] = listener
  }

  fun registerComponentListener(
      componentID: Int,
      componentClass: KClass<*>,
      listener: (Entity, DataModel, Int, ComponentBase, Any?) -> Unit,
  ) {
    componentListeners_[componentID] = Pair(listener, componentClass)
  }

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun bumpComponentVersion(entityId: Long, componentId: Int) =
      nativeBumpComponentVersion(dataModel_, entityId, componentId)

  fun getAttributeWriteCount(): Int = nativeGetAttributeWriteCount(dataModel_)

  fun getAttributeWriteSkipCount(): Int = nativeGetAttributeWriteSkipCount(dataModel_)

  fun getAttributeReadCount(): Int = nativeGetAttributeReadCount(dataModel_)

  /**
   * Adds the skips counted on the Kotlin fast path, which are kept in
   * directMemoryReadVersionSkips_.
   */
  fun getAttributeReadSkipCount(): Int =
      nativeGetAttributeReadSkipCount(dataModel_) + directMemoryReadVersionSkips_

  fun getAttributeWriteVersionSkipCount(): Int = nativeGetAttributeWriteVersionSkipCount(dataModel_)

  /**
   * The same Kotlin fast-path count is added here as well as in getAttributeReadSkipCount.
   */
  fun getAttributeReadVersionSkipCount(): Int =
      nativeGetAttributeReadVersionSkipCount(dataModel_) + directMemoryReadVersionSkips_

  fun getComponentWriteSkipCount(): Int = nativeGetComponentWriteSkipCount(dataModel_)

  /**
   * Resets the native counters and the Kotlin fast-path counter together, so both skip totals
   * start from zero.
   */
  fun resetAttributeCounters() {
    nativeResetAttributeCounters(dataModel_)
    directMemoryReadVersionSkips_ = 0
  }

  /**
   * Grows by the attribute count on each fast-path read, e.g. by 3 for a component with three
   * attributes.
   */
  internal var directMemoryReadVersionSkips_: Int = 0

  fun removeComponentListener(componentID: Int) {
    componentListeners_.remove(componentID)
  }

  /**
   * Appends rather than replaces, so the same lambda registered twice is called twice. A new
   * listener starts with no throttle, and listeners run in registration order in sendEvent.
   */
  fun registerEventListener(
      entity: Entity,
      eventType: String,
      listener: (Entity, EventArgs) -> Unit,
  ) {
    eventListeners_.getOrPut(entity.id) { EventGroup() }.listeners_.getOrPut(eventType) { arrayListOf() }.add(Pair(listener, null))
  }

  /**
   * Builds a new Entity for every pair, so changes to the returned set do not touch the registry.
   */
  fun getEventListenerForEvent(eventType: String): Set<Pair<Entity, (Entity, EventArgs) -> Unit>> {
    val result = mutableSetOf<Pair<Entity, (Entity, EventArgs) -> Unit>>()
    for ((entityId, group) in eventListeners_) {
      val listenersForType = group.listeners_[eventType]
      if (listenersForType != null) {
        for (listener in listenersForType) {
          result.add(Pair(Entity(this, entityId), listener.first))
        }
      }
    }
    return result
  }

  /**
   * Calls the entity's listeners for eventType in order and then rebuilds the list. Each called
   * listener gets a re-enable time when eventArgs.throttleTime is set. Listeners still inside
   * their throttle window are kept but not called, and once handled becomes true the remaining
   * listeners are kept without being called. For example, throttleTime 100 at 1000 ms skips that
   * listener until 1100 ms.
   */
  fun sendEvent(entity: Entity, eventType: String, eventArgs: EventArgs) {
    val group = eventListeners_[entity.id] ?: return
    val listeners = group.listeners_[eventType] ?: return
    val newListeners = arrayListOf<Pair<(Entity, EventArgs) -> Unit, Long?>>()
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Dispatching event to listeners",
          mapOf(
              "entityId" to entity.id,
              "eventType" to eventType,
              "listenerCount" to listeners.size,
          ),
      )
    }
    var handled = false
    for (listenerPairs in listeners) {
      // once the event is handled, the remaining listeners are kept unchanged
      if (handled) {
        newListeners.add(listenerPairs)
        continue
      }
      // if there is a timeout active on this listener, do not use the listener this frame
      if (listenerPairs.second != null && System.currentTimeMillis() < listenerPairs.second!!) {
        newListeners.add(listenerPairs)
        continue
      }
      // Call the listener with the entity and eventArgs
      listenerPairs.first.invoke(entity, eventArgs)

      // Register timeout if applicable
      val timeout = eventArgs.throttleTime
      if (timeout != null) {
        // if not null, then milliseconds until it will be used again
        newListeners.add(Pair(listenerPairs.first, timeout.toLong() + System.currentTimeMillis()))
      } else {
        newListeners.add(Pair(listenerPairs.first, null))
      }

      // Every listener receives the same eventArgs, so handled set by one listener stops all later
      // ones.
      if (eventArgs.handled) {
        handled = true
      }
    }
    // Update the group's listeners with valid timeout info for listeners until the
    // next event is fired
    group.listeners_[eventType] = newListeners
  }

  /**
   * Fetches the changed entity ids for each registered attribute and component from native, then
   * calls the matching listener once per entity. Component listeners also receive the component,
   * read through the stored class. A null change list skips that id.
   */
  fun processListeners() {
    for ((attributeID, listener) in attributeListeners_) {
      val changed = this.attributeChanged(attributeID) ?: continue
      for (entID in changed) {
        val entity = Entity(this, entID)
        listener.invoke(entity, this, attributeID, null)
      }
    }

    for ((componentID, pair) in componentListeners_) {
      val (listener, componentClass) = pair
      val changed = this.componentChanged(componentID) ?: continue
      for (entID in changed) {
        val entity = Entity(this, entID)
        val comp = entity.getComponentFromKClass(componentClass)
        listener.invoke(entity, this, componentID, comp, null)
      }
    }
  }

  fun registerComponentDependent(changingComponent: Int, dependent: Int) =
      nativeRegisterComponentDependent(dataModel_, changingComponent, dependent)

  /**
   * Returns the same value as getDataModelId, which is 0 after destroy.
   */
  fun getHandle(): Long = dataModel_

  /**
   * Resets native state only; the Kotlin pools and listener registries are left as they are.
   */
  fun reset() {
    nativeReset(dataModel_)
    DM_Stats_Reset_Count += 1
  }

  /**
   * Closes the introspection handles, empties the pools, then destroys the native model and zeroes
   * the handle. Listener registries are not cleared.
   */
  fun destroy() {
    // Clean up introspection listeners
    for (handle in introspectionHandles) {
      handle.close()
    }
    clearPools()
    nativeDestroy(dataModel_)
    dataModel_ = 0
  }

  @com.meta.spatial.core.SpatialSDKExperimentalAPI
  fun getLastUpdateVersion(): ULong = GlobalLastUpdate.get()

  /**
   * Treats the attributes whose info has a componentId equal to their own id as component ids,
   * then asks native which of those the entity has. A null result becomes an empty array.
   */
  fun getComponentIdsForEntity(entityId: Long, componentManager: ComponentManager): IntArray {
    val attrComponentIds =
        componentManager
            .attributeInfoMap
            .map
            .filter { (attrId, attrInfo) -> attrInfo.componentId == attrId }
            .keys
            .toIntArray()

    return nativeGetExistingKeys(dataModel_, entityId, attrComponentIds) ?: intArrayOf()
  }

  /**
   * Public, unlike the other natives, because the public inline getKeyValueMap calls it from the
   * caller's code.
   */
  external fun nativeGetKeyValueMap(dataModel: Long, id: Long, attribute: Int): Array<Any?>

  private external fun nativeCreateEntity(dataModel: Long): Long
  private external fun nativeRegisterLinkedEntityAttribute(dataModel: Long, attributeID: Int)
  private external fun nativeCreateGlobalEntity(dataModel: Long): Long
  private external fun nativeCreateNonNetworkedEntity(dataModel: Long): Long
  private external fun nativeGetClientID(dataModel: Long): Long
  private external fun nativeWillBeDeleted(dataModel: Long, id: Long): Boolean
  private external fun nativeRegisterDeleteCallback(dataModel: Long)
  private external fun nativeDeleteEntity(dataModel: Long, id: Long)
  private external fun nativeIsLocalEntity(dataModel: Long, id: Long): Boolean
  private external fun nativeIsGlobalEntity(dataModel: Long, id: Long): Boolean
  private external fun nativeIsNonNetworkedEntity(dataModel: Long, id: Long): Boolean
  private external fun nativeRemoveKeyValue(dataModel: Long, id: Long, attribute: Int)
  private external fun nativeRemoveComponent(
      dataModel: Long,
      id: Long,
      componentId: Int,
      attributeKeys: IntArray,
  )
  private external fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean
  private external fun nativeGetExistingKeys(
      dataModel: Long,
      id: Long,
      keysToCheck: IntArray,
  ): IntArray?
  private external fun nativeHasAllKeys(dataModel: Long, id: Long, componentIds: IntArray): Boolean
  @FastNative
  private external fun nativeGetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      floatValues: FloatArray,
      intValues: IntArray,
      longValues: LongArray,
      objValues: Array<Any?>,
      componentID: Int,
      timeStamp: Long,
      versions: LongArray,
      changedMask: LongArray,
  ): Long

  /**
   * Receives the packed values together with changeMask, so the native side can tell which
   * attributes the arrays cover.
   */
  @FastNative
  private external fun nativeSetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      floatValues: FloatArray,
      intValues: IntArray,
      longValues: LongArray,
      objValues: Array<Any?>,
      component: Int,
      versions: LongArray,
      changeMask: Long,
  ): Long

  private external fun nativeGetAttributeValueAt(
      dataModel_: Long,
      id: Long,
      attribute: Int,
      k: Any,
  ): Any?
  private external fun nativeSetKeyValueTuple(
      dataModel: Long,
      id: Long,
      attribute: Int,
      v: Array<Any?>,
  )
  private external fun nativeAddToKeyValueMap(
      dataModel: Long,
      id: Long,
      attribute: Int,
      v: Array<Any?>,
  )
  private external fun nativeSetKeyValueMap(
      dataModel: Long,
      id: Long,
      attribute: Int,
      v: Array<Any?>,
  )
  private external fun nativeSetKeyValueMapValueAt(
      dataModel: Long,
      id: Long,
      attribute: Int,
      key: Any,
      value: Any,
  ): Boolean
  private external fun nativeGetKeyValueTuple(
      dataModel: Long,
      id: Long,
      attribute: Int,
  ): Array<Any?>
  private external fun nativeSetAttributeMetadata(
      dataModel: Long,
      attribute: Int,
      maxLatency: Int,
      attributeType: Int,
  )
  private external fun nativeGetAllEntitiesWithAttribute(
      dataModel: Long,
      attribute: Int,
  ): LongArray?
  private external fun nativeGetChangedEntitiesWithAttribute(
      dataModel: Long,
      attribute: Int,
  ): LongArray?
  private external fun nativeGetChangedEntitiesSinceWithRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray,
  ): LongArray
  private external fun nativeGetChangedEntitiesSinceWithFilterAndRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray,
      filterHandle: Long,
  ): LongArray
  private external fun nativeCreateFilterHandle(
      dataModel: Long,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): Long
  private external fun nativeQueryChanged(
      dataModel: Long,
      anyChanged: IntArray,
      required: IntArray,
  ): LongArray
  private external fun nativeQueryAll(
      dataModel: Long,
      anyChanged: IntArray,
      required: IntArray,
  ): LongArray
  private external fun nativeQueryDSL(
      dataModel: Long,
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): LongArray
  private external fun nativeRegisterComponentDependent(
      dataModel: Long,
      changingComponent: Int,
      dependent: Int,
  )
  private external fun nativeChildrenOfAttrId(
      dataModel: Long,
      entityID: Long,
      typeID: Int,
  ): LongArray
  private external fun nativeFindByPath(
      dataModel: Long,
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>,
  ): Long
  private external fun nativeGetDeletedEntities(dataModel: Long): LongArray?
  private external fun nativeDestroy(dataModel: Long)

  private external fun nativeReset(dataModel: Long)

  @FastNative
  private external fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer?

  @FastNative
  private external fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer?

  @FastNative
  private external fun nativeCheckWriteVersions(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      versions: LongArray,
  ): Long

  private external fun nativeBumpComponentVersion(
      dataModel: Long,
      entityId: Long,
      componentId: Int,
  )

  private external fun nativeGetAttributeWriteCount(dataModel: Long): Int
  private external fun nativeGetAttributeWriteSkipCount(dataModel: Long): Int
  private external fun nativeGetAttributeReadCount(dataModel: Long): Int
  private external fun nativeGetAttributeReadSkipCount(dataModel: Long): Int
  private external fun nativeGetAttributeWriteVersionSkipCount(dataModel: Long): Int
  private external fun nativeGetAttributeReadVersionSkipCount(dataModel: Long): Int
  private external fun nativeGetComponentWriteSkipCount(dataModel: Long): Int
  private external fun nativeResetAttributeCounters(dataModel: Long)
}
