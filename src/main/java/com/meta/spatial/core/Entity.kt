/*
 * Wraps a numeric entity id together with the DataModel that stores its data, and gives typed
 * access to that entity's components, key-value maps and events. Creation goes through the
 * companion factories, which allocate an id from the model before wrapping it. Component reads
 * borrow a pooled instance for the component class and fill it from the model. Writes, removals
 * and type checks use the ComponentManager and DataModel taken from EntityContext, so the
 * single-id constructors and most component methods need that context to be set.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * Represents an Entity in the spatial system.
 */
@DoNotStrip
class Entity(val dataModel: DataModel, val id: Long) {
  // Creation-time debugging info, captured only when entity debug info is enabled
  val creationDebugInfo: EntityCreationDebugInfo? = EntityDebugInfo.captureDebugInfoIfEnabled()

  /**
   * Widens the Int id to Long, so Entity(dm, 5) and Entity(dm, 5L) refer to the same entity and
   * compare equal.
   */
  constructor(dataModel: DataModel, id: Int) : this(dataModel, id.toLong())

  /**
   * requireNotNull throws IllegalArgumentException when EntityContext has no DataModel, so this
   * constructor only works after a context model is set.
   */
  constructor(id: Long) : this(requireNotNull(EntityContext.getDataModel()), id)

  constructor(id: Int) : this(requireNotNull(EntityContext.getDataModel()), id.toLong())

  /**
   * The primary constructor runs first, so dataModel and id are set and creationDebugInfo is
   * captured before any component is written.
   */
  constructor(
      dataModel: DataModel,
      id: Long,
      components: List<ComponentBase>,
  ) : this(dataModel, id) {
    setComponents(components)
  }

  constructor(dataModel: DataModel, id: Long, vararg components: ComponentBase) : this(
      dataModel,
      id,
      components.toList(),
  )

  // Returns true if the entity's ID is from the local range
  fun isLocal(): Boolean = dataModel.isLocalEntity(id)

  // Returns true if the entity's ID is from the global range
  @SpatialSDKExperimentalAPI
  fun isGlobal(): Boolean = dataModel.isGlobalEntity(id)

  // Returns true if the entity's ID is from the non-networked range
  @SpatialSDKExperimentalAPI
  fun isNonNetworked(): Boolean = dataModel.isNonNetworkedEntity(id)

  /**
   * Delegates to the data model under this entity's id and returns the model's Long result
   * unchanged.
   */
  fun setComponentData(component: ComponentBase, componentID: Int): Long =
      dataModel.setKeyValueComponentData(id, component, componentID)

  fun getComponentData(
      component: ComponentBase,
      componentID: Int,
      timeStamp: Long,
      cachable: Boolean,
  ): Long = dataModel.getKeyValueComponentData(id, component, componentID, timeStamp, cachable)

  /**
   * Unlike addToMap below, this goes through setKeyValueMap rather than addToKeyValueMap; both
   * pass the map straight to the data model under this id.
   */
  fun setMap(attribute: Int, value: HashMap<*, *>) {
    dataModel.setKeyValueMap(id, attribute, value)
  }

  fun addToMap(attribute: Int, value: HashMap<*, *>) {
    dataModel.addToKeyValueMap(id, attribute, value)
  }

  /**
   * Writes the components in list order through setComponent, so if several share a class the last
   * one's values win. An empty list writes nothing. Returns this for chaining.
   */
  fun setComponents(components: List<ComponentBase>): Entity {
    components.forEach { c -> setComponent(c) }
    return this
  }

  fun setComponents(vararg components: ComponentBase): Entity {
    return setComponents(components.toList())
  }

  /**
   * The component class is checked with assertComponent before the component writes itself into
   * this entity, so an unchecked type never reaches the data model.
   */
  fun setComponent(c: ComponentBase): Entity {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    componentManager.assertComponent(c::class)
    c.write(this)
    return this
  }

  @SpatialSDKExperimentalAPI
  inline fun <reified T : ComponentBase> markComponentChanged(): Entity {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (!dataModel.hasKey(id, componentTypeID)) {
      throw RuntimeException("Component ${T::class.java} does not exist for entity ${this.id}")
    }

    dataModel.bumpComponentVersion(id, componentTypeID)
    return this
  }

  /**
   * Unlike tryRemoveComponent, a missing component is an error here rather than a false result.
   */
  inline fun <reified T : ComponentBase> removeComponent(): Entity {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (!dataModel.hasKey(id, componentTypeID)) {
      throw RuntimeException("Component ${T::class.java} does not exist for entity $id")
    }

    removeComponentInternal(T::class, componentTypeID, componentManager)
    return this
  }

  inline fun <reified T : ComponentBase> tryRemoveComponent(): Boolean {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = componentManager.typeID(T::class)
    if (!dataModel.hasKey(id, componentTypeID)) {
      return false
    }

    removeComponentInternal(T::class, componentTypeID, componentManager)
    return true
  }

  /**
   * Takes the attribute keys from the component's companion. With no companion it throws
   * IllegalArgumentException before the model is touched. After removing the data, it calls
   * clearEnt for this id on the class's pool.
   */
  fun removeComponentInternal(
      clazz: KClass<*>,
      componentTypeID: Int,
      componentManager: ComponentManager,
  ) {
    val info = componentManager.getComponentInfo(clazz)
    val attributeKeys =
        info.companion?.attributeKeys()
            ?: throw IllegalArgumentException("Component ${clazz.simpleName} has no companion")

    dataModel.removeComponent(id, componentTypeID, attributeKeys)

    val pool = dataModel.getOrCreatePool(clazz as KClass<ComponentBase>)
    pool.clearEnt(id)
  }

  internal fun hasKey(attribute: Int) = dataModel.hasKey(id, attribute)

  /**
   * The native array holds key-value pairs side by side. For [k1, v1, k2, v2] the loop visits
   * indices 0 and 2. Any pair whose runtime types are not T and V aborts the whole read with a
   * RuntimeException naming both sets of types.
   */
  inline fun <reified T, reified V> getMap(attribute: Int): HashMap<T, V> {
    val arr = dataModel.nativeGetKeyValueMap(dataModel.getDataModelId(), id, attribute)
    val resultMap = HashMap<T, V>()

    // The native array holds keys and values alternately
    for (index in arr.indices step 2) {
      val key: Any? = arr[index]
      val value: Any? = arr[index + 1]

      if (key is T && value is V) {
        resultMap[key] = value
      } else {
        throw RuntimeException(
            """
            Your getMap types dont match component Map types. 
             Your getMap types :: <${T::class.java}, ${V::class.java}> 
             the component Map types :: <${key!!::class.java.name}, ${value!!::class.java.name}> 
          """.trimIndent()
        )
      }
    }

    return resultMap
  }

  /**
   * The key is passed as Any and the result is cast to V?; a null from the model yields null.
   */
  inline fun <T, reified V> tryGetMapValue(attribute: Int, key: T): V? =
      dataModel.getAttributeValueAt(id, attribute, key as Any) as V?

  fun <T, V> trySetMapValue(attribute: Int, key: T, value: V): Boolean =
      dataModel.setKeyValueMapValueAt(id, attribute, key as Any, value as Any)

  /**
   * Adapts the typed listener to the model's untyped callback by casting eventArgs to T when the
   * event fires. A mismatched argument type surfaces only then, not at registration.
   */
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (entity: Entity, eventArgs: T) -> Unit,
  ): Entity {
    @Suppress("UNCHECKED_CAST")
    dataModel.registerEventListener(this, eventName) { entity, eventArgs ->
      listener(entity, eventArgs as T)
    }
    return this
  }

  /**
   * Only checks whether the model has a key for the component's type id; no component instance is
   * borrowed or read.
   */
  inline fun <reified T : ComponentBase> hasComponent(): Boolean {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val typeID = manager.typeID(T::class)
    return dataModel.hasKey(id, typeID)
  }

  inline fun <reified T : ComponentBase> requireComponent(errorMessage: String): T =
      tryGetComponent<T>() ?: throw RuntimeException(errorMessage)

  /**
   * A GetComponentException has its own branch ahead of the generic one, so its attribute id can
   * go into the message. Every other failure is wrapped with the component class and this entity's
   * toString. The recycler is only handed a component that was read successfully.
   */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified T : ComponentBase> getComponent(recycler: ComponentRecyler? = null): T {
    try {
      val component = readIntoComponent<T>(dataModel.getOrCreatePool(T::class).borrow(id))
      recycler?.recycle(component)
      return component
    } catch (e: GetComponentException) {
      // Try to get attribute name from companion if available
      val errorMessage = buildGetComponentExceptionMessage<T>(e)
      throw RuntimeException(errorMessage, e)
    } catch (e: Exception) {
      throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
    }
  }

  /**
   * With attribute id 3 and metadata naming it "color", the message ends with Error retrieving
   * attribute: [Attribute: "color"] from component: [...]. If the name lookup fails, it falls back
   * to Attribute ID: 3.
   */
  inline fun <reified T : ComponentBase> buildGetComponentExceptionMessage(
      e: GetComponentException
  ): String {
    val baseMessage = "Failed to get component ${T::class.java.name} for entity $this"
    val attributeId = e.attributeId

    return if (attributeId != null) {
      // Try to get attribute name using the helper function
      val attrName = getAttributeName<T>(attributeId)

      val attrInfo = if (attrName != null) "Attribute: \"$attrName\"" else "Attribute ID: ${e.attributeId}"
      val detailedError =
          "Error retrieving attribute: [$attrInfo] from component: [${T::class.java.name}]"
      "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
    } else {
      "$baseMessage: ${e.message ?: "Unknown error"}"
    }
  }

  /**
   * Reads the Kotlin companion through its static Companion field and returns the second element
   * of the metadata entry for the id. Any reflection failure, or a companion that is not a
   * ComponentCompanion, gives null.
   */
  inline fun <reified T : ComponentBase> getAttributeName(attributeId: Int): String? =
      try {
        val companionField = T::class.java.getDeclaredField("Companion")
        val companionInstance = companionField.get(null) as? ComponentCompanion
        companionInstance?.attributeMetaData()?.get(attributeId)?.second
      } catch (e: Exception) {
        // Ignore reflection errors
        null
      }

  /**
   * Used where only a KClass is known at runtime, as in toString. Unlike the try variants, it does
   * not check that the entity has the component.
   */
  internal fun getComponentFromKClass(klass: KClass<*>) =
      readIntoComponent(dataModel.getOrCreatePool(klass as KClass<ComponentBase>).borrow(id))

  /**
   * A pooled instance is borrowed before the presence check, but it is only read and returned when
   * the entity has the type id; otherwise the result is null and the recycler is not called.
   */
  inline fun <reified T : ComponentBase> tryGetComponent(recycler: ComponentRecyler? = null): T? {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)
    val created = tryReadIntoComponent<T>(dataModel.getOrCreatePool(T::class).borrow(id), typeID)
    created?.apply { recycler?.recycle(this) }
    return created
  }

  /**
   * Fills the borrowed instance in place and returns that same instance, passing the pair's
   * Boolean through to read.
   */
  fun <T : ComponentBase> readIntoComponent(cls: Pair<T, Boolean>): T {
    cls.first.read(this, cls.second)
    return cls.first
  }

  fun <T : ComponentBase> tryReadIntoComponent(cls: Pair<T, Boolean>, componentTypeID: Int): T? =
      if (this.hasKey(componentTypeID)) {
        readIntoComponent<T>(cls)
      } else {
        null
      }

  fun willBeDeleted() = dataModel.willBeDeleted(id)

  /**
   * A null result from the model becomes an empty sequence. Each child id is wrapped lazily in a
   * new Entity that shares this data model.
   */
  @SpatialSDKExperimentalAPI
  fun childrenOfAttrId(typeID: Int): Sequence<Entity> =
      dataModel.childrenOfAttrId(id, typeID)?.asSequence()?.map { id -> Entity(dataModel, id) }
          ?: sequenceOf()

  /**
   * Clears this entity from the component pools and deletes it from the DataModel.
   */
  fun destroy() {
    // Pools are cleared before the entity is deleted from the model.
    dataModel.clearEntityFromPools(id)
    dataModel.deleteEntity(id)
  }

  /**
   * Equality needs both the same id and the same data model. hashCode uses only id, which stays
   * consistent because equal entities always share an id.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    other as Entity
    return id == other.id && dataModel == other.dataModel
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }

  /**
   * Each component that fails to read is shown as an id and error entry, so one bad component does
   * not break the whole string. Creation info and the component dump are appended only when they
   * exist or are enabled.
   */
  override fun toString(): String {
    val componentManager = EntityContext.getComponentManager() ?: return "Entity(id=$id, components=[])"

    val componentStrings = mutableListOf<String>()

    val componentIds = dataModel.getComponentIdsForEntity(id, componentManager)
    if (componentIds == null) {
      return "Entity(id=$id, components=[])"
    }
    for(componentId in componentIds) {
      // Check if this entity has the component
      if (dataModel.hasKey(id, componentId)) {
        try {
          val klass = componentManager.getClassByTypeID(componentId)
          if (klass != null) {
            // Try to read the component (this might be expensive, but for debug purposes it's fine)
            val component = getComponentFromKClass(klass)
            componentStrings.add(component.toString())
          }
        } catch (e: Exception) {
          // If we can't read a component, just show its ID
          componentStrings.add("Component(id=${componentId}, error=${e.message})")
        }
      }
    }

    val result = buildString {
      if (componentStrings.isEmpty()) {
        append("Entity(id=$id, components=[])")
      } else {
        append("Entity(id=$id, components=[\n  ${componentStrings.joinToString(",\n  ")}\n])")
      }

      // Add creation-time debug info if available
      creationDebugInfo?.let { info ->
        append('\n')
        append("Time alive: ")
        append(info.formatTimeAlive())
        append('\n')
        info.callstack?.let { append(it) }
      }

      // Optionally add current component debug info if enabled
      if (EntityDebugInfo.includeComponentsInToString) {
        append('\n')
        append(getComponentsDebugString())
      }
    }
    return result
  }

  /**
   * Walks every registered component type, not just this entity's. componentCount also counts
   * components whose read threw, so "(none)" appears only when the entity has none of the
   * registered types.
   */
  fun getComponentsDebugString(): String {
    val componentManager = EntityContext.getComponentManager() ?: return "Components: (no manager)"

    val result = buildString {
      append("Components:").append('\n')
      var componentCount = 0

      // Iterate through all known component types
      for ((klass, componentInfo) in componentManager.components) {
        val componentId = componentInfo.typeID

        // Check if this entity has the component
        if (dataModel.hasKey(id, componentId)) {
          componentCount++
          try {
            val pool = dataModel.getOrCreatePool(klass as KClass<ComponentBase>)
            val borrowed = pool.borrow(id)
            val component = tryReadIntoComponent(borrowed, componentId)
            if (component != null) {
              append("  - ")
              append(componentInfo.name)
              append(": ")
              append(component.toString())
              append('\n')
            }
          } catch (e: Exception) {
            append("  - ")
            append(componentInfo.name)
            append(": <error reading: ")
            append(e.message)
            append(">")
            append('\n')
          }
        }
      }

      if (componentCount == 0) {
        append("  (none)").append('\n')
      }
    }

    return result
  }

  /**
   * Each factory allocates a fresh id from the chosen range, then wraps it. Components given to it
   * are written only after allocation, through the list constructor.
   */
  companion object {
    fun create(dm: DataModel): Entity = Entity(dm, dm.allocateEntity())

    fun create(): Entity = create(requireNotNull(EntityContext.getDataModel()))

    /**
     * Resolves the context model once and uses it both to allocate the id and to store the
     * component.
     */
    fun create(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateEntity(), listOf(component))
    }

    fun create(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateEntity(), components)
    }

    fun create(vararg components: ComponentBase): Entity = create(components.toList())

    // Allocates a global entity
    @SpatialSDKExperimentalAPI
    fun createGlobal(dm: DataModel): Entity = Entity(dm, dm.allocateGlobalEntity())

    @SpatialSDKExperimentalAPI
    fun createGlobal(): Entity = createGlobal(requireNotNull(EntityContext.getDataModel()))

    @SpatialSDKExperimentalAPI
    fun createGlobal(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), listOf(component))
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), components)
    }

    @SpatialSDKExperimentalAPI
    fun createGlobal(vararg components: ComponentBase): Entity = createGlobal(components.toList())

    // Allocates a non-networked entity
    @SpatialSDKExperimentalAPI
    fun createNonNetworked(dm: DataModel): Entity = Entity(dm, dm.allocateNonNetworkedEntity())

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(): Entity = createNonNetworked(requireNotNull(EntityContext.getDataModel()))

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), listOf(component))
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), components)
    }

    @SpatialSDKExperimentalAPI
    fun createNonNetworked(vararg components: ComponentBase): Entity =
        createNonNetworked(components.toList())

    /**
     * Wraps id 0L in the context data model; nothing is allocated, and no component is written.
     */
    fun nullEntity(): Entity {
      val model = requireNotNull(EntityContext.getDataModel())
      return Entity(model, 0L)
    }
  }
}
