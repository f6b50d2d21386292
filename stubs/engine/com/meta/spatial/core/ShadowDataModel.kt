/*
 * Stand-in for the native data model of the engine (libMetaSpatialSDK): Robolectric shadows of
 * DataModel's and its companion's natives. Each handle names a DataModelStore, which does the
 * work; compiled filter programs live under their own handles. The read and write counters are
 * not shadowed and stay 0, attribute latency metadata is not used.
 */
package com.meta.spatial.core

import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DataModel::class)
class ShadowDataModel {
  @RealObject private lateinit var real: DataModel

  companion object {
    internal val stores = HashMap<Long, DataModelStore>()
    internal val filters = HashMap<Long, (Long, DataModelStore.Record) -> Boolean>()
    internal var nextHandle = 1L

    fun store(handle: Long): DataModelStore =
        stores[handle] ?: throw IllegalStateException("No data model with handle $handle")
  }

  @Implementation
  fun nativeRegisterDeleteCallback(dataModel: Long) {
    store(dataModel).owner = real
  }

  @Implementation fun nativeCreateEntity(dataModel: Long): Long = store(dataModel).allocate(0)

  @Implementation fun nativeCreateGlobalEntity(dataModel: Long): Long = store(dataModel).allocate(1)

  @Implementation fun nativeCreateNonNetworkedEntity(dataModel: Long): Long = store(dataModel).allocate(2)

  @Implementation fun nativeGetClientID(dataModel: Long): Long = store(dataModel).clientId

  @Implementation fun nativeIsLocalEntity(dataModel: Long, id: Long) = store(dataModel).isLocal(id)

  @Implementation fun nativeIsGlobalEntity(dataModel: Long, id: Long) = store(dataModel).isGlobal(id)

  @Implementation
  fun nativeIsNonNetworkedEntity(dataModel: Long, id: Long) = store(dataModel).isNonNetworked(id)

  @Implementation fun nativeDeleteEntity(dataModel: Long, id: Long) = store(dataModel).delete(id)

  @Implementation fun nativeWillBeDeleted(dataModel: Long, id: Long) = store(dataModel).willBeDeleted(id)

  @Implementation fun nativeGetDeletedEntities(dataModel: Long): LongArray = store(dataModel).deleted()

  @Implementation
  fun nativeRemoveKeyValue(dataModel: Long, id: Long, attribute: Int) =
      store(dataModel).remove(id, listOf(attribute))

  @Implementation
  fun nativeRemoveComponent(dataModel: Long, id: Long, componentId: Int, attributeKeys: IntArray) =
      store(dataModel).remove(id, listOf(componentId) + attributeKeys.toList())

  @Implementation
  fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean =
      store(dataModel).entities[id]?.keys?.contains(attribute) == true

  @Implementation
  fun nativeGetExistingKeys(dataModel: Long, id: Long, keysToCheck: IntArray): IntArray {
    val keys = store(dataModel).entities[id]?.keys ?: return IntArray(0)
    return keysToCheck.filter { it in keys }.toIntArray()
  }

  @Implementation
  fun nativeHasAllKeys(dataModel: Long, id: Long, componentIds: IntArray): Boolean =
      store(dataModel).entities[id]?.keys?.containsAll(componentIds.toList()) == true

  @Implementation
  fun nativeSetKeyValueComponentData(
      dataModel: Long, id: Long, count: Int, attributes: IntArray, types: IntArray,
      floatValues: FloatArray, intValues: IntArray, longValues: LongArray, objValues: Array<Any?>,
      component: Int, versions: LongArray, changeMask: Long,
  ): Long =
      store(dataModel).writeComponent(
          id, count, attributes, types, floatValues, intValues, longValues, objValues, component, versions, changeMask)

  @Implementation
  fun nativeGetKeyValueComponentData(
      dataModel: Long, id: Long, count: Int, attributes: IntArray, types: IntArray,
      floatValues: FloatArray, intValues: IntArray, longValues: LongArray, objValues: Array<Any?>,
      componentID: Int, timeStamp: Long, versions: LongArray, changedMask: LongArray,
  ): Long =
      store(dataModel).readComponent(
          id, count, attributes, types, floatValues, intValues, longValues, objValues, componentID, versions, changedMask)

  @Implementation
  fun nativeSetKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>) =
      store(dataModel).putMap(id, attribute, v, merge = false)

  @Implementation
  fun nativeAddToKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>) =
      store(dataModel).putMap(id, attribute, v, merge = true)

  @Implementation
  fun nativeSetKeyValueMapValueAt(dataModel: Long, id: Long, attribute: Int, key: Any, value: Any) =
      store(dataModel).putMapValue(id, attribute, key, value)

  @Implementation
  fun nativeGetAttributeValueAt(dataModel_: Long, id: Long, attribute: Int, k: Any): Any? =
      (store(dataModel_).entities[id]?.values?.get(attribute) as? Map<*, *>)?.get(k)

  @Implementation
  fun nativeGetKeyValueMap(dataModel: Long, id: Long, attribute: Int): Array<Any?> =
      store(dataModel).flatMap(id, attribute)

  @Implementation
  fun nativeGetAllEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray =
      store(dataModel).withKey(attribute)

  @Implementation
  fun nativeGetChangedEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray? =
      store(dataModel).changedThisFrame(attribute)

  @Implementation
  fun nativeGetChangedEntitiesSinceWithRemoval(dataModel: Long, sinceVersion: Long, componentIds: IntArray) =
      store(dataModel).changedSince(sinceVersion, componentIds, null)

  @Implementation
  fun nativeGetChangedEntitiesSinceWithFilterAndRemoval(
      dataModel: Long, sinceVersion: Long, componentIds: IntArray, filterHandle: Long,
  ) = store(dataModel).changedSince(sinceVersion, componentIds, filters[filterHandle])

  @Implementation
  fun nativeCreateFilterHandle(
      dataModel: Long, filterCode: IntArray?, filterIntCode: IntArray?, filterLongCode: LongArray?,
      filterFloatCode: FloatArray?, filterStringCode: Array<String>?,
  ): Long {
    val handle = nextHandle++
    store(dataModel).filter(filterCode, filterIntCode, filterLongCode, filterFloatCode, filterStringCode)?.let {
      filters[handle] = it
    }
    return handle
  }

  @Implementation
  fun nativeQueryDSL(
      dataModel: Long, code: IntArray, sortCode: IntArray?, filterCode: IntArray?, filterIntCode: IntArray?,
      filterLongCode: LongArray?, filterFloatCode: FloatArray?, filterStringCode: Array<String>?,
  ): LongArray {
    val store = store(dataModel)
    return store.query(
        code, sortCode, store.filter(filterCode, filterIntCode, filterLongCode, filterFloatCode, filterStringCode))
  }

  @Implementation
  fun nativeQueryChanged(dataModel: Long, anyChanged: IntArray, required: IntArray) =
      store(dataModel).queryAll(anyChanged, required, changedOnly = true)

  @Implementation
  fun nativeQueryAll(dataModel: Long, anyChanged: IntArray, required: IntArray) =
      store(dataModel).queryAll(anyChanged, required, changedOnly = false)

  @Implementation
  fun nativeRegisterComponentDependent(dataModel: Long, changingComponent: Int, dependent: Int) =
      store(dataModel).registerDependent(changingComponent, dependent)

  @Implementation
  fun nativeChildrenOfAttrId(dataModel: Long, entityID: Long, typeID: Int): LongArray =
      store(dataModel).childrenOf(entityID, typeID)

  @Implementation
  fun nativeFindByPath(dataModel: Long, startID: Long, parentEdgeAttrID: Int, nameAttrID: Int, segments: Array<String>) =
      store(dataModel).findByPath(startID, parentEdgeAttrID, nameAttrID, segments)

  @Implementation
  fun nativeBumpComponentVersion(dataModel: Long, entityId: Long, componentId: Int) =
      store(dataModel).bump(entityId, componentId)

  @Implementation
  fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer =
      store(dataModel).table(attributeID).buffer

  @Implementation
  fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer =
      store(dataModel).table(attributeID).generation

  @Implementation fun nativeReset(dataModel: Long) = store(dataModel).reset()

  @Implementation
  fun nativeDestroy(dataModel: Long) {
    stores.remove(dataModel)
  }
}

@Implements(className = "com.meta.spatial.core.DataModel\$Companion")
class ShadowDataModelCompanion {
  @Implementation fun nativeCreateDataModel(): Long = nativeCreateDataModelWithClientId(0)

  @Implementation
  fun nativeCreateDataModelWithClientId(clientId: Long): Long {
    val handle = ShadowDataModel.nextHandle++
    ShadowDataModel.stores[handle] = DataModelStore(clientId)
    return handle
  }

  @Implementation fun nativeGetLocalDataModelTime(): Long = System.nanoTime()

  @Implementation
  fun nativeDestroyFilterHandle(filterHandle: Long) {
    ShadowDataModel.filters.remove(filterHandle)
  }
}
