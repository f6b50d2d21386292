/*
 * Holds the runtime state of one loaded glXF: its assets, nodes, root entity and source URI, plus
 * tables that map entities, node names and entity ids to their nodes and entities. Name lookups
 * read the nodesByName table. The resource-id overloads first turn the id into a string through
 * the stored Android context. Deleting this glXF and reaching nested glXF children are handed to
 * the owning GLXFManager, which gets this object as the target or parent. Callers can wait on
 * allMeshesLoaded or react through onLoaded to know when loading has finished.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

/**
 * Class which describes the glXF at runtime. It holds the relevant entities and their hierarchy and
 * is used to drive the nodes at runtime.
 */
class GLXFInfo(
    val glxfManager: GLXFManager,
    val version: String,
    val experience: Boolean,
    internal var assets: List<GLXFAsset>,
    var nodes: List<GLXFNode>,
    /** The root entity of the glXF. */
    val rootEntity: Entity,
    /* Returns the URI of the glXF source. */
    val uri: Uri,
    private val context: Context,
    internal val nodeMap: MutableMap<Entity, GLXFNode> = mutableMapOf(),
    internal val nodesByName: MutableMap<String, GLXFNode> = mutableMapOf(),
    /** The key name of the glXF, or `null` if it has none. */
    val keyName: String? = null,
    internal val entityIdToEntityMap: Map<String, Entity>,
    internal val overrideCreateEntity: (JSONObject) -> Entity,
) {
  /**
   * A [CompletableFuture] that completes when all meshes in the glXF have been loaded. This can be
   * used to check if the glXF is ready for use.
   */
  val allMeshesLoaded = CompletableFuture<Void>()

  /** Callback invoked once the glXF has loaded. Does nothing by default. */
  internal var onLoaded: (GLXFInfo) -> Unit = {}

  /**
   * Hands this instance to the manager that owns it, so removal happens through that manager.
   */
  fun destroy() {
    glxfManager.deleteGLXF(this)
  }

  /**
   * Returns the node with the given name from the glXF, or throws if not found.
   *
   * @param name The name of the node to retrieve.
   * @return The GLXFNode associated with the given name.
   * @throws NoSuchElementException if no node with the given name is found.
   */
  fun getNodeByName(name: String): GLXFNode {
    // Keys are matched exactly with String equality, and the map holds one node per key, so only
    // that node is reachable by a given name.
    return nodesByName.getValue(name)
  }

  /**
   * Returns the node with the given name from the glXF, or `null` if not found.
   *
   * @param name The name of the node to retrieve.
   * @return The GLXFNode associated with the given name, or `null` if no such node exists.
   */
  fun tryGetNodeByName(name: String): GLXFNode? {
    // Same lookup as getNodeByName, but a missing key gives null instead of an exception.
    return nodesByName[name]
  }

  /**
   * Get the node with node name from string resource id. It will throw an exception if the node name
   * is not found in the glXF Nodes.
   */
  fun getNodeByName(resId: Int): GLXFNode {
    // This overload can fail in two ways: getString throws Resources.NotFoundException for an
    // unknown id, and a resolved name that matches no node throws NoSuchElementException.
    val name = context.getString(resId)
    return getNodeByName(name)
  }

  /**
   * Get the node with node name from string resource id. It will return null if the node name is not
   * found in the glXF Nodes.
   */
  fun tryGetNodeByName(resId: Int): GLXFNode? {
    // Catching every Exception turns both an unknown resource id and a missing node name into
    // null.
    return try {
      val name = context.getString(resId)
      getNodeByName(name)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Returns a [GLXFInfo] object from a glXF asset that might be an internal asset of a parent glXF.
   */
  fun getNestedGLXFInfo(childName: String): GLXFInfo {
    // Passes this glXF as the parent so the manager resolves childName against its assets.
    return glxfManager.getNestedGLXFInfo(this, childName)!!
  }

  /**
   * Returns a [GLXFInfo] object from a glXF asset that might be nested deeper within the asset
   * hierarchy of a parent glXF. The [childNamePathList] parameter is a list of names that form a path
   * to the desired child glXF.
   *
   * @param childNamePathList The list of names forming a path to a potential child glXF within the
   * current one.
   */
  fun getNestedGLXFInfo(childNamePathList: List<String>): GLXFInfo {
    // Each name in the list goes one level deeper, starting from this glXF as the parent.
    return glxfManager.getNestedGLXFInfo(this, childNamePathList)!!
  }

  /** Get the mapping of entity names to entities in the GLXF nodes. */
  fun getNodeEntitiesWithNames(): Map<String, Entity> {
    // mapValues builds a new map, so later changes to nodesByName do not show up in a result
    // already returned.
    return nodesByName.mapValues { it.value.entity }
  }
}
