/*
 * Keeps the registry of component classes. registerComponent stores each class's ComponentInfo by
 * class and by numeric type ID, records AttributeInfo for every attribute in a versioned map, and
 * pushes latency metadata and dependents into the DataModel taken from EntityContext. Lookups go
 * from class to info, or from type ID to class to info, and the non-null lookups throw
 * IllegalArgumentException for unregistered classes. The DataModel must exist before any
 * registration call.
 */
package com.meta.spatial.core

import android.util.Log
import kotlin.reflect.KClass

public class ComponentManager {
  @DoNotStripAny internal val components = mutableMapOf<KClass<*>, ComponentInfo>()

  /**
   * Reverse index of components; two classes with the same ID leave only the later one here.
   */
  @DoNotStripAny private val typeIdToClass: MutableMap<Int, KClass<*>> = mutableMapOf()

  /**
   * Keyed by attribute key and by component type ID; version rises by one per registerComponent,
   * so readers can tell the map changed.
   */
  @DoNotStripAny
  private val mutableAttributeInfoMap: MutableAttributeInfoMap =
      MutableAttributeInfoMap(mutableMapOf(), 0)

  /**
   * Returns a read-only view of the attribute info map. This provides access to all registered
   * attribute types and their metadata without allowing mutation.
   */
  public val attributeInfoMap: AttributeInfoMap
    get() = AttributeInfoMap(mutableAttributeInfoMap.map, mutableAttributeInfoMap.version)

  /**
   * Both lookup maps are filled before any check below, so a throw from the DataModel check, the
   * size check or the enum check leaves the class registered but its attribute info unrecorded.
   */
  public fun registerComponent(
      clazz: KClass<*>,
      name: String,
      sendRate: SendRate,
      companionObjectInstance: ComponentCompanion,
  ) {
    val typeID = companionObjectInstance.id
    val instanceCreator = companionObjectInstance.createDefaultInstance
    components[clazz] = ComponentInfo(instanceCreator, name, typeID, companionObjectInstance)
    typeIdToClass[typeID] = clazz
    val dataModel = EntityContext.getDataModel()
    if (dataModel == null) {
      throw IllegalArgumentException("Attempt to register component before DataModel is set up.")
    }
    val attrKeys = companionObjectInstance.attributeKeys()
    val attrTypes = companionObjectInstance.attributeTypes()
    val attrMetaData = companionObjectInstance.attributeMetaData()
    val attributeEnumClasses = companionObjectInstance.enumClassesMap()

    // The limit comes from the 64-bit change mask: 63 keys pass, and 64 or more throw.
    if (attrKeys.size >= 64) {
      throw IllegalArgumentException(
          "Component '$name' has ${attrKeys.size} attributes, which exceeds the maximum of 63. " +
              "Components are limited to 63 attributes because change tracking uses a 64-bit bitmask."
      )
    }

    // Validate that all enum classes are not minimized by checking for enum constants
    attributeEnumClasses.forEach { (attr, enumClass) ->
      try {
        // Reading the first enum constant checks that the enum class still exposes its constants;
        // a failure is logged with the attribute's name and rethrown.
        val enumConstants = enumClass.enumConstants
        if (enumConstants != null) {
          // Try to access the first enum constant to ensure the class is not minimized
          val firstConstant = enumConstants[0]
        }
      } catch (e: Exception) {
        val attrNames = companionObjectInstance.attributeNames()
        // Names are found by the key's position in attrKeys, so attributeNames must line up with
        // attributeKeys; a key absent from attrKeys reports "unknown".
        val attrIndex = attrKeys.indexOf(attr)
        val attrName = if (attrIndex >= 0) attrNames[attrIndex] else "unknown"
        val errormessage =
            "Enum class ${enumClass.name} attribute $attrName is likely minimized, mark @com.meta.spatial.core.DoNotStrip"
        Log.e("ComponentManager", errormessage)
        throw e
      }
    }

    for (i in attrKeys.indices) {
      val attrKey = attrKeys[i]
      val attributeType = AttributePrimitive.fromIndex(attrTypes[i])
      val metaData = attrMetaData[attrKey]
      // Missing metadata falls back to an INT container and the element class name "null".
      mutableAttributeInfoMap.map[attrKey] =
          AttributeInfo(
              type = metaData?.first ?: RegisteredAttributeType.INT,
              name = metaData?.second ?: "null",
              componentId = typeID,
              enumClass = attributeEnumClasses[attrKey],
          )
      // ENTITY and TIME attributes get their latency recorded even at SendRate.DEFAULT.
      if ((attributeType == AttributePrimitive.ENTITY) || (attributeType == AttributePrimitive.TIME)) {
        dataModel.setAttributeMetadata(attrKey, sendRate.latency, attributeType)
      }
    }
    // The type ID is entered as a key too, with an INT container and the component name.
    mutableAttributeInfoMap.map[typeID] = AttributeInfo(RegisteredAttributeType.INT, name, typeID)
    mutableAttributeInfoMap.version++

    if (sendRate != SendRate.DEFAULT) {
      // A non-default rate goes to every non-ENTITY attribute and to the type ID; ENTITY
      // attributes already got it in the loop above.
      for (i in attrKeys.indices) {
        val attr = AttributePrimitive.fromIndex(attrTypes[i])
        if (attr != AttributePrimitive.ENTITY) {
          dataModel.setAttributeMetadata(attrKeys[i], sendRate.latency, attr)
        }
      }
      dataModel.setAttributeMetadata(typeID, sendRate.latency, AttributePrimitive.DEFAULT)
    }

    val dependents = companionObjectInstance.dependents()

    for (dependent in dependents) {
      dataModel.registerComponentDependent(typeID, dependent)
    }
  }

  /**
   * Takes the class and its simple name from T; a class with no simple name registers under an
   * empty name.
   */
  inline fun <reified T : ComponentBase> registerComponent(
      companionObjectInstance: ComponentCompanion,
      sendRate: SendRate = SendRate.DEFAULT,
  ) {
    registerComponent(
        T::class,
        T::class.simpleName ?: "",
        sendRate,
        companionObjectInstance,
    )
  }

  /**
   * Needs the DataModel just as registerComponent does, and throws the same error without it.
   */
  @SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    val dataModel = EntityContext.getDataModel()
    if (dataModel == null) {
      throw IllegalArgumentException("Attempt to register component before DataModel is set up.")
    }
    dataModel.registerLinkedEntityAttribute(attributeID)
  }

  public fun getClassByTypeID(typeID: Int): KClass<*>? {
    return typeIdToClass[typeID]
  }

  public fun getComponentInfoByTypeID(typeID: Int): ComponentInfo? {
    val clazz = typeIdToClass[typeID] ?: return null
    return components[clazz]
  }

  public fun getNameByTypeID(typeID: Int): String? {
    return getComponentInfoByTypeID(typeID)?.name
  }

  public fun typeID(clazz: KClass<*>): Int {
    return components[clazz]?.typeID
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
        )
  }

  public inline fun <reified T> typeID(): Int = typeID(T::class)

  public fun getComponentInfo(clazz: KClass<*>): ComponentInfo {
    return components[clazz]
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
        )
  }

  /**
   * Always builds a fresh instance from the registered factory; false is the value
   * ComponentPool.borrow returns for a newly created object.
   */
  public fun <T : ComponentBase> createInstance(clazz: KClass<*>): Pair<T, Boolean> {
    val ci = getComponentInfo(clazz)
    @Suppress("UNCHECKED_CAST")
    return Pair(ci.factory() as T, false)
  }

  public fun assertComponent(clazz: KClass<*>) {
    components[clazz]
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code."
        )
  }

  public fun checkComponent(clazz: KClass<*>): Boolean {
    return components.containsKey(clazz)
  }
}
