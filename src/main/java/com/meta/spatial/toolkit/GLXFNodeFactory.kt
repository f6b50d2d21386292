/*
 * Turns the "nodes" array of a glXF into entities and a node tree. Nodes no other node lists as a
 * child are the roots and hang under the glXF's root entity; each node's entity is made with its
 * components by the entity manager, below its parent, before its children. Every node is recorded
 * by entity, by name and by its index (the id entity attributes refer to), and once all entities
 * exist the pending entity attribute references are resolved.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import org.json.JSONArray
import org.json.JSONObject

internal class GLXFNodeFactory(private val entityManager: GLXFEntityManager) {

  suspend fun parseNodes(
      nodes: JSONArray,
      uri: Uri,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      nodeMap: MutableMap<Entity, GLXFNode>,
      nodesByName: MutableMap<String, GLXFNode>,
      idToEntityMap: MutableMap<String, Entity>,
      overrideCreateEntity: (JSONObject) -> Entity,
  ): List<GLXFNode> {
    val childIndices = (0 until nodes.length()).flatMap { childrenOf(nodes.getJSONObject(it)) }.toSet()
    val built = Built(nodes, assets, rootEntity, nodeMap, nodesByName, idToEntityMap, overrideCreateEntity)
    val roots = (0 until nodes.length()).filter { it !in childIndices }.map { built.node(it, rootEntity, true) }
    entityManager.setupEntityAttributeReferences(idToEntityMap)
    return roots
  }

  private fun childrenOf(nodeJson: JSONObject): List<Int> {
    val children = nodeJson.optJSONArray("children") ?: return emptyList()
    return (0 until children.length()).map { children.getInt(it) }
  }

  private inner class Built(
      val nodes: JSONArray,
      val assets: List<GLXFAsset>,
      val rootEntity: Entity,
      val nodeMap: MutableMap<Entity, GLXFNode>,
      val nodesByName: MutableMap<String, GLXFNode>,
      val idToEntityMap: MutableMap<String, Entity>,
      val overrideCreateEntity: (JSONObject) -> Entity,
  ) {
    suspend fun node(index: Int, parent: Entity, isRoot: Boolean): GLXFNode {
      val nodeJson = nodes.getJSONObject(index)
      val entity =
          entityManager.createEntityWithComponents(
              nodeJson, parent, assets, rootEntity, overrideCreateEntity)
      val transform = GLXFManagerTransformUtils.createGLXFNodeTransform(nodeJson)
      val name = nodeJson.optString("name").ifEmpty { null }
      val asset = if (nodeJson.has("asset")) assets[nodeJson.getInt("asset")] else GLXFAsset.nullGLXFAsset()
      val childIndices = childrenOf(nodeJson)
      val node =
          if (childIndices.isEmpty()) {
            GLXFLeafNode(entity, transform, name, asset)
          } else {
            GLXFInternalNode(
                entity,
                transform,
                name,
                asset,
                childIndices.map { node(it, entity, false) },
                childIndices.toMutableSet(),
                isRoot,
            )
          }
      nodeMap[entity] = node
      name?.let { nodesByName[it] = node }
      idToEntityMap[index.toString()] = entity
      return node
    }
  }
}
