/*
 * Builds entities from glXF node JSON and tears them down again, keeping the three shared GLXF
 * maps in step. createEntityWithComponents gathers a node's components, creates the entity through
 * the caller's callback and moves any pending attribute references into a per-entity map. When the
 * new entity carries a GLXF component, it loads the linked document through createGLXFInfoCall.
 * Once a whole load is done, setupEntityAttributeReferences must be called with an id-to-entity
 * map so the references can be written into their components. Deletion works depth-first through
 * node children and also removes a GLXF info's entries from every map.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONObject

internal class GLXFEntityManager(
    private val context: Context,
    private val glxfInfoMap: MutableMap<String, GLXFInfo>,
    private val rootEntityToGLXFInfoMap: MutableMap<Entity, GLXFInfo>,
    private val uriToGLXFInfosMap: MutableMap<Uri, MutableList<GLXFInfo>>,
    private val createGLXFInfoCall: suspend (Uri, Entity, String?, (JSONObject) -> Entity) -> GLXFInfo
) {
  companion object {
    /**
     * Every instance shares this one list. createEntityWithComponents copies and empties it after
     * each entity, so whatever references it holds at that moment are credited to that entity.
     */
    val entityAttributeReferenceList: MutableList<EntityAttributeReference> = mutableListOf()
  }

  /**
   * A pending link: once resolved, the attribute attributeID on component is set to the entity
   * whose id is referencedEntityId.
   */
  data class EntityAttributeReference(
      val component: ComponentBase,
      val attributeID: String,
      val referencedEntityId: String
  )

  // Track all entity attribute references that need to be resolved after all entities are created
  private val entityToEntityAttributeRefListMap: MutableMap<Entity, List<EntityAttributeReference>> =
      mutableMapOf()

  /**
   * Creates an entity with components based on the provided GLXF node JSON
   *
   * @param nodeJson The JSON object representing the node
   * @param parent The parent entity
   * @param assets List of GLXF assets
   * @param rootEntity The root entity for this GLXF, used as a unique identifier to map back to the
   *   GLXF info in rootEntityToGLXFInfoMap
   * @param overrideCreateEntity Callback to create or retrieve an entity
   * @param parentPakName The pak name of the parent GLXF document
   * @return The created entity
   */
  suspend fun createEntityWithComponents(
      nodeJson: JSONObject,
      parent: Entity,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      overrideCreateEntity: (JSONObject) -> Entity,
      parentPakName: String? = null
  ): Entity {
    val listOfComponents = createComponentListFromGLXFNodeJSON(nodeJson, assets, rootEntity, parentPakName)
    /**
     * Only a real parent gets a TransformParent, so top-level nodes created with the null entity
     * stay unparented.
     */
    if (parent != Entity.nullEntity()) {
      listOfComponents.add(TransformParent(parent))
    }

    // Create entity with components
    val entity = overrideCreateEntity(nodeJson.optJSONObject("extras"))
    entity.setComponents(listOfComponents)

    // Perform entity-specific reference update operations
    if (entityAttributeReferenceList.isNotEmpty()) {
      // toList takes a copy, so the stored references survive the clear on the next line.
      entityToEntityAttributeRefListMap[entity] = entityAttributeReferenceList.toList()
      entityAttributeReferenceList.clear()
    }

    // If the entity has a GLXF component, load the linked GLXF
    val componentManager =
        EntityContext.getComponentManager()
            ?: throw IllegalArgumentException("Required value was null.")
    val typeID = componentManager.typeID(GLXF::class)
    /**
     * The asset index is read again here with getInt, which throws if the node has no "asset" key.
     * The linked document is loaded with null as its optional string and with the same creation
     * callback, so its nodes are built the same way.
     */
    if (entity.dataModel.hasKey(entity.id, typeID)) {
      val assetIndex = nodeJson.getInt("asset")
      val asset = assets[assetIndex]
      createGLXFInfoCall(asset.uri, entity, null, overrideCreateEntity)
    }

    return entity
  }

  private fun createComponentListFromGLXFNodeJSON(
      nodeJson: JSONObject,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      parentPakName: String? = null
  ): MutableList<ComponentBase> {
    // Every entity is tagged with GLXFRoot(rootEntity), which is how getGLXFInfoForEntity later
    // finds the info that owns it.
    val listOfComponents: MutableList<ComponentBase> = mutableListOf(GLXFRoot(rootEntity))
    nodeJson.optString("name")?.let { name -> listOfComponents.add(Named(name)) }

    // Add transform component based on available transformation data
    listOfComponents.addAll(GLXFManagerTransformUtils.createTransformComponents(nodeJson))

    // Check for asset property and add the component for the referenced asset
    if (nodeJson.has("asset")) {
      val assetIndex = nodeJson.getInt("asset")
      // The index is checked against the asset count before assets is indexed on the next line.
      GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
      val asset = assets[assetIndex]
      listOfComponents.add(GLXFManagerAssetUtils.getComponentFromGLXFAsset(asset))
    }

    // Add the components defined on the node
    listOfComponents.addAll(GLXFManagerComponentUtils.getComponentsFromGLXFNode(nodeJson, context, parentPakName))
    return listOfComponents
  }

  /**
   * Removes the GLXF info managed by [entity], deletes its nodes and updates the other maps.
   */
  fun removeGLXFInfoFromEntity(entity: Entity, setOfDeletedChildren: MutableSet<Entity>) {
    // An entity that manages no GLXF returns here and nothing is deleted.
    val glxfInfo = rootEntityToGLXFInfoMap.remove(entity) ?: return

    for (node in glxfInfo.nodes) {
      // Each node is passed the known glxfInfo, so its subtree skips the GLXFRoot lookup.
      deleteGLXFEntity(node.entity, glxfInfo, setOfDeletedChildren)
    }

    // Update all other indexes
    glxfInfoMap.remove(glxfInfo.keyName)
    // getValue throws if the URI has no entry, so every registered info must also be listed under
    // its URI. If two infos share a URI, the first removal leaves one; the second removes the key.
    uriToGLXFInfosMap.getValue(glxfInfo.uri).remove(glxfInfo)
    if (uriToGLXFInfosMap.getValue(glxfInfo.uri).isEmpty()) {
      uriToGLXFInfosMap.remove(glxfInfo.uri)
    }
  }

  /**
   * Recursively removes an entity and all of its children.
   *
   * @param entity The entity to remove.
   * @param glxfInfo Optional GLXFInfo that directly manages [entity], so we can remove it from the
   *   nodeMap and recurse on its children. If this is null, we try to find the correct GLXFInfo
   *   for [entity] through its GLXFRoot component. If that is also null, this is a no-op.
   * @param setOfDeletedChildren Used for recursion. This method will pass down the same
   *   setOfDeletedChildren to itself, and at the end will store in this set the entity that it
   *   destroyed (so that the caller of deleteGLXFEntity can see which entities were recursively
   *   deleted from this call).
   */
  fun deleteGLXFEntity(
      entity: Entity,
      glxfInfo: GLXFInfo? = null,
      setOfDeletedChildren: MutableSet<Entity> = mutableSetOf()
  ) {
    // Root entities first have the documents they manage torn down, then fall through to be
    // destroyed like any other entity.
    if (rootEntityToGLXFInfoMap.contains(entity)) {
      // If this entity is managing one or more GLXFs, remove the GLXF info from this entity before destroying it.
      removeGLXFInfoFromEntity(entity, setOfDeletedChildren)
      // The entity may also be a node of a parent GLXF, so remove it and its children there too.
      val parentInfo = glxfInfo ?: getGLXFInfoForEntity(entity)
      val parentNode = parentInfo?.nodeMap?.remove(entity)
      val parentChildren = (parentNode as? GLXFInternalNode)?.children ?: emptyList()
      for (child in parentChildren) {
        deleteGLXFEntity(child.entity, parentInfo, setOfDeletedChildren)
      }
    } else {
      // Without a managing info, the call returns without destroying the entity.
      val glxfInfo = glxfInfo ?: getGLXFInfoForEntity(entity) ?: return
      // The node is taken out of nodeMap before recursing, so a repeat call for the same entity
      // finds nothing and stops.
      val node = glxfInfo.nodeMap?.remove(entity) ?: return

      val children = (node as? GLXFInternalNode)?.children ?: emptyList()
      for (child in children) {
        // Destroy all children recursively.
        deleteGLXFEntity(child.entity, glxfInfo, setOfDeletedChildren)
      }
    }

    // Children are destroyed first, so the set fills leaves before parents.
    entity.destroy()
    setOfDeletedChildren.add(entity)
  }

  // Gets the GLXF Info that directly manages entity, or null
  private fun getGLXFInfoForEntity(entity: Entity): GLXFInfo? {
    val componentManager =
        EntityContext.getComponentManager()
            ?: throw IllegalArgumentException("Required value was null.")
    val typeID = componentManager.typeID(GLXFRoot::class)
    val pool = entity.dataModel.getOrCreatePool(GLXFRoot::class)
    val glxfComponent =
        entity.tryReadIntoComponent(pool.borrow(entity.id), typeID) ?: return null
    // The info is looked up by the root entity stored in the component, not by this entity.
    val glxfInfo = rootEntityToGLXFInfoMap[glxfComponent.rootEntity]
    glxfComponent.recycle()
    return glxfInfo
  }

  /**
   * Resolve EntityAttributeReferences to EntityReferences after all entities have been instantiated.
   * It also clears the [entityToEntityAttributeRefListMap] to avoid duplicate resolution
   */
  fun setupEntityAttributeReferences(entityIdToEntityMap: Map<String, Entity>) {
    // References whose target id is missing from the map are skipped and keep their unset
    // attribute.
    for ((originalEntity, referenceList) in entityToEntityAttributeRefListMap) {
      referenceList.forEach { reference ->
        entityIdToEntityMap[reference.referencedEntityId]?.let { referencedEntity ->
          reference.component.setComponentDataValue(reference.attributeID, referencedEntity)
          originalEntity.setComponent(reference.component)
        }
      }
    }
    // Clear the map and list for future loads
    entityAttributeReferenceList.clear()
    // Both are emptied so a later load doesn't resolve these references again.
    entityToEntityAttributeRefListMap.clear()
  }
}
