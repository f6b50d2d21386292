/*
 * Loads GLXF composition JSON, turns its nodes into an entity tree under a root entity, and keeps
 * lookup tables from key name, root entity and source URI to the resulting GLXFInfo. Every load
 * goes through createGLXFInfo: it reroutes the URI through the reload map, reads the JSON, then
 * createGLXFInfoWithContents parses the nodes on the main dispatcher and registers the result. The
 * entity, reload and node helpers receive these same maps and callbacks that lead back into
 * createGLXFInfo, so nested and reloaded compositions are registered the same way. Deletion can
 * collect mesh cache tokens first and then schedule a sweep once an info has really been removed.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.runtime.NativeHandleCleaner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manager for loading and maintaining information about active GLXF compositions. It handles
 * loading GLXF json, associating it with a unique key, and then building out an Entity tree into
 * the current scene. Nested GLXFs are supported.
 *
 * @param context to load assets with
 */
class GLXFManager(val context: Context) {
  /**
   * Only infos inflated with a non-null key land here; an unkeyed inflation is still tracked by
   * root entity and URI.
   */
  private val glxfInfoMap = mutableMapOf<String, GLXFInfo>()
  /**
   * Every created GLXFInfo is stored under its root entity, which is how nested compositions are
   * found from a parent node's entity.
   */
  internal val rootEntityToGLXFInfoMap = mutableMapOf<Entity, GLXFInfo>()
  /**
   * One URI can map to several infos when the same file is inflated more than once; reloading
   * walks the whole list.
   */
  internal val uriToGLXFInfosMap = mutableMapOf<Uri, MutableList<GLXFInfo>>()
  /**
   * Maps an original URI, or its path without the leading slash, to the on-disk file URI to read
   * instead; filled by addReloadedGLXFUris and read in createGLXFInfo.
   */
  private val reloadedGLXFUrisMap = mutableMapOf<Uri, Uri>()
  private var reloadType = GLXFReloadType.DELETE_AND_RECREATE_ENTITIES
  /**
   * Used when callers give no factory; setDefaultCreateEntity replaces it, and only calls made
   * after that pick up the new function.
   */
  private var defaultCreateEntity: (glxfNode: JSONObject?) -> Entity = { Entity.createGlobal() }

  private val fileLoader = GLXFFileLoader(context)
  /**
   * The maps are passed by reference, so additions and removals made by the entity manager show up
   * in this class's lookups.
   */
  private val entityManager =
      GLXFEntityManager(
          context,
          glxfInfoMap,
          rootEntityToGLXFInfoMap,
          uriToGLXFInfosMap,
          { uri, rootEntity, nodeName, overrideCreateEntity ->
            createGLXFInfo(uri, rootEntity, nodeName, overrideCreateEntity)
          },
      )
  internal val nodeFactory = GLXFNodeFactory(entityManager)
  /**
   * Gets two ways to rebuild an info: one that reads the URI again and one that takes JSON already
   * parsed.
   */
  private val reloadManager =
      GLXFReloadManager(
          fileLoader,
          entityManager,
          nodeFactory,
          { uri, rootEntity, keyName, overrideCreateEntity ->
            createGLXFInfo(uri, rootEntity, keyName, overrideCreateEntity)
          },
          { json, uri, rootEntity, keyName, overrideCreateEntity ->
            createGLXFInfoWithContents(json, uri, rootEntity, keyName, overrideCreateEntity)
          },
      )

  /** Retrieves the GLXFInfo associated with the given key name. */
  fun getGLXFInfo(keyName: String): GLXFInfo {
    // getValue throws NoSuchElementException when no info was registered under the key.
    return glxfInfoMap.getValue(keyName)
  }

  /** Tries to retrieve the GLXFInfo associated with the given key name. Returns null if not found. */
  fun tryGetGLXFInfo(keyName: String): GLXFInfo? {
    return glxfInfoMap.getOrElse(keyName) { null }
  }

  /**
   * Helper to inflate a GLXF to an entity hierarchy and return the GLXFInfo for it if inflation succeeded.
   * Uses the default entity creation function when creating entities.
   *
   * @param uri The URI of the GLXF file to load
   * @param rootEntity The root entity to attach the GLXFInfo component to (default: new entity)
   * @param keyName Optional key to register the GLXFInfo under in the manager
   * @param onLoaded Callback invoked when GLXF loading completes
   * @return GLXFInfo for the loaded GLXF, or null if the keyName was specified and conflicted with an existing GLXFInfo entry
   */
  suspend fun inflateGLXF(
      uri: Uri,
      rootEntity: Entity = defaultCreateEntity(null),
      keyName: String? = null,
      onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    return inflateGLXF(uri, defaultCreateEntity, rootEntity, keyName, onLoaded)
  }

  /**
   * Helper to inflate a GLXF to an entity hierarchy and return the GLXFInfo for it if inflation succeeded.
   *
   * @param uri The URI of the GLXF file to load
   * @param overrideCreateEntity Function to build an entity for a given glxf node
   * @param rootEntity The root entity to attach the GLXFInfo component to (default: new entity)
   * @param keyName Optional key to register the GLXFInfo under in the manager
   * @param onLoaded Callback invoked when GLXF loading completes
   * @return GLXFInfo for the loaded GLXF, or null if the keyName was specified and conflicted with an existing GLXFInfo entry
   */
  suspend fun inflateGLXF(
      uri: Uri,
      overrideCreateEntity: (GLXFNode: JSONObject?) -> Entity = defaultCreateEntity,
      rootEntity: Entity = overrideCreateEntity(null),
      keyName: String? = null,
      onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    // The key check runs before any loading, so a duplicate key never replaces the registered info
    // and reads no file.
    if (keyName != null && glxfInfoMap.containsKey(keyName)) {
      return null
    }
    // The info is registered by root entity and URI inside this call, even when keyName is null.
    val glxfInfo = createGLXFInfo(uri, rootEntity, keyName, overrideCreateEntity)

    if (keyName != null) {
      glxfInfoMap[keyName] = glxfInfo
    }
    // The GLXF component is set only after the node tree is built and the info registered.
    glxfInfo.rootEntity.setComponent(GLXF(uri))
    // The callback runs once now and is also kept on the info, so other code holding the info can
    // run it again.
    onLoaded(glxfInfo)
    glxfInfo.onLoaded = onLoaded
    return glxfInfo
  }

  /**
   * Helper to inflate a GLXF to an entity hierarchy and return the GLXFInfo for it if inflation succeeded.
   * Uses the default entity creation function when creating entities.
   *
   * @param compositionName The name of the composition file (without .glxf extension)
   * @param assetFolderPath The path to the folder containing GLXF composition files within the asset tree (default: "scenes")
   * @param rootEntity The root entity to attach the GLXFInfo component to (default: new entity)
   * @param keyName Optional key to register the GLXFInfo under in the manager
   * @param onLoaded Callback invoked when GLXF loading completes
   * @return GLXFInfo for the loaded composition, or null if the keyName was specified and conflicted with an existing GLXFInfo entry
   */
  suspend fun inflateComposition(
      compositionName: String,
      assetFolderPath: String = "scenes",
      rootEntity: Entity = Entity.createGlobal(),
      keyName: String? = null,
      onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    val uri = Uri.parse("apk:///$assetFolderPath/$compositionName.glxf")

    // Calls the overload that uses defaultCreateEntity; the root default here is
    // Entity.createGlobal(), not the default factory.
    return inflateGLXF(uri, rootEntity, keyName, onLoaded)
  }

  /**
   * Retrieves nested GLXF info from a parent GLXF.
   *
   * @param parentInfo The parent GLXF info to search within
   * @param childName The name of the nested GLXF to find
   * @return The nested GLXF info, or null if not found
   */
  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childName: String): GLXFInfo? {
    // A child name is resolved only among the parent's own named nodes, and the node's entity
    // counts as nested only if it is a registered root entity.
    val node = parentInfo.nodesByName[childName] ?: return null
    return rootEntityToGLXFInfoMap[node.entity]
  }

  /**
   * Retrieves nested GLXF info from multiple levels of nesting.
   *
   * @param parentInfo The parent GLXF info to search within
   * @param childNamePathList The path of names to traverse
   * @return The nested GLXF info at the path, or null if not found
   */
  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childNamePathList: List<String>): GLXFInfo? {
    var current = parentInfo
    // The non-local return ends the whole walk at the first missing name; an empty path returns
    // parentInfo itself.
    childNamePathList.forEach { childName ->
      current = getNestedGLXFInfo(current, childName) ?: return null
    }
    return current
  }

  /**
   * Checks if this GLXFManager has any [GLXFInfo] registered associated with the given URI. A URI
   * without a scheme is also checked as an `apk:///` URI.
   *
   * @param uri The URI to check for registered [GLXFInfo].
   * @return `true` if the [GLXFManager] has any [GLXFInfo] associated with the given URI; `false` otherwise.
   */
  fun hasGLXFInfoForUri(uri: Uri): Boolean =
      uriToGLXFInfosMap.containsKey(uri) ||
          (uri.scheme == null && uriToGLXFInfosMap.containsKey(unschemedUriToAPKUri(uri)))

  private fun unschemedUriToAPKUri(uri: Uri): Uri = Uri.parse("apk:///${uri.path}")

  /**
   * Reloads all GLXFs loaded from a file, using the current reload type.
   *
   * @param oldFileName The original file URI
   * @param newFileName The new file URI to load from
   * @param meshManager The mesh manager
   */
  suspend fun reloadGLXFsFromFile(
      oldFileName: Uri,
      newFileName: Uri,
      meshManager: MeshManager,
  ) {
    // Reads the shared maps and rebuilds entities on the main dispatcher.
    withContext(Dispatchers.Main) {
      // The URI is tried as given and then as an apk URI; if neither is registered, getValue
      // throws NoSuchElementException.
      val glxfInfos =
          if (uriToGLXFInfosMap.containsKey(oldFileName)) {
            uriToGLXFInfosMap.getValue(oldFileName)
          } else {
            uriToGLXFInfosMap.getValue(unschemedUriToAPKUri(oldFileName))
          }
      for (glxfInfo in glxfInfos) {
        reloadManager.reloadGLXFInfoFromFile(
            glxfInfo,
            reloadType,
            oldFileName,
            newFileName,
            meshManager,
        )
      }
    }
  }

  /**
   * Delete entities owned by this GLXF component and its children.
   *
   * @param sweepUnusedMeshes if true, after deleting this subtree, asks [MeshCacheSweepSystem]
   * to sweep the subtree's meshes from cache. Defaults to false. <p> Follows the contract on
   * [GLXFEntityManager.deleteGLXFEntity].
   */
  fun deleteGLXF(glxfInfo: GLXFInfo, sweepUnusedMeshes: Boolean = false) {
    // Tokens are gathered before deletion, because afterwards the subtree's infos are gone from
    // rootEntityToGLXFInfoMap and could no longer be walked.
    val mm = if (sweepUnusedMeshes) findMeshManager() else null
    val candidates: Set<String> = if (mm != null) collectCandidateTokens(glxfInfo, mm) else emptySet()
    // A smaller map after the call is the only sign that deleteGLXFEntity actually removed an
    // info.
    val sizeBefore = rootEntityToGLXFInfoMap.size
    entityManager.deleteGLXFEntity(glxfInfo.rootEntity, glxfInfo)
    if (mm != null && candidates.isNotEmpty() && rootEntityToGLXFInfoMap.size < sizeBefore) {
      // A GLXFInfo was actually removed, so schedule the sweep.
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      // Encourage the JVM to run pending native handle cleaners.
      NativeHandleCleaner.nudgeGc()
    }
  }

  /** Delete entities owned by this GLXF component. Optionally sweeps unused meshes from cache. */
  fun deleteGLXF(entity: Entity, sweepUnusedMeshes: Boolean = false) {
    val mm = if (sweepUnusedMeshes) findMeshManager() else null
    // Snapshot candidate tokens BEFORE the delete: lookup from rootEntityToGLXFInfoMap after
    // removal returns null, and we'd lose what to sweep.
    val candidates: Set<String> = if (mm != null) {
      // An entity that is not a registered root yields no candidates, so no sweep is scheduled.
      rootEntityToGLXFInfoMap[entity]?.let { collectCandidateTokens(it, mm) } ?: emptySet()
    } else {
      emptySet()
    }
    val sizeBefore = rootEntityToGLXFInfoMap.size
    // Passes null as the info, leaving the entity manager to work from the entity alone.
    entityManager.deleteGLXFEntity(entity, null)
    if (mm != null && candidates.isNotEmpty() && rootEntityToGLXFInfoMap.size < sizeBefore) {
      // A GLXFInfo was actually removed, so schedule the sweep.
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      // Asks the JVM to run pending native handle cleaners after the sweep is scheduled.
      NativeHandleCleaner.nudgeGc()
    }
  }

  /** Delete entities owned by this GLXF component, and returns the children that were deleted. <p> Follows the contract on [GLXFEntityManager.deleteGLXFEntity]. */
  fun deleteGLXFEntityAndGetDeletedChildren(
      entity: Entity,
      sweepUnusedMeshes: Boolean = false,
  ): Set<Entity> {
    val mm = if (sweepUnusedMeshes) findMeshManager() else null
    val candidates: Set<String> = if (mm != null) {
      rootEntityToGLXFInfoMap[entity]?.let { collectCandidateTokens(it, mm) } ?: emptySet()
    } else {
      emptySet()
    }
    val sizeBefore = rootEntityToGLXFInfoMap.size
    val retSet = mutableSetOf<Entity>()
    // deleteGLXFEntity fills retSet with the entities it deletes, the given root included.
    entityManager.deleteGLXFEntity(entity, null, retSet)
    retSet.remove(entity) // We remove the root entity, leaving only children
    if (mm != null && candidates.isNotEmpty() && rootEntityToGLXFInfoMap.size < sizeBefore) {
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      NativeHandleCleaner.nudgeGc()
    }
    return retSet
  }

  /**
   * Sets the reload type used when reloading GLXFs from file.
   *
   * @param reloadType The reload strategy to use
   */
  fun setReloadType(reloadType: GLXFReloadType) {
    // Only reloads started after this call use the new strategy.
    this.reloadType = reloadType
  }

  /**
   * Sets the default entity creation function for GLXF loading. Can be overriden by developers to provide custom entity creation logic.
   *
   * @param overrideCreateEntity Function to create entities from GLXF nodes.
   */
  fun setDefaultCreateEntity(overrideCreateEntity: (JSONObject?) -> Entity) {
    defaultCreateEntity = overrideCreateEntity
  }

  /**
   * Adds URIs that need to be reloaded based on a base path. Load them into a map to reroute
   * URIs when creating GLXFs. File URIs should have a relative Uri path that is authority less,
   * followed by the full file path: file://[relativeUri.path]
   *
   * @param toReloadUris Set of URIs to reload
   * @param basePath Base file path for relative URIs
   */
  fun addReloadedGLXFUris(toReloadUris: Set<Uri>, basePath: java.io.File) {
    for (uri in toReloadUris) {
      // A URI without a path throws NullPointerException here.
      val uriFilePath = java.io.File(uri.path!!)
      // wrap URIs that are on disk with file:// scheme
      val oldUri =
          if (uriFilePath.startsWith(basePath)) {
            // With basePath /data/x and path /data/x/scenes/a.glxf the key becomes the relative
            // scenes/a.glxf, which matches the stripped-path lookup in createGLXFInfo.
            Uri.parse(uriFilePath.relativeTo(basePath).path)
          } else {
            uri
          }
      val newUri = Uri.parse("file://${basePath.resolve(uriFilePath).path}")
      reloadedGLXFUrisMap[oldUri] = newUri
    }
  }

  /**
   * The reloadManager and entityManager lambdas call back into this method, so nested and reloaded
   * loads also go through the URI rerouting and registration.
   */
  internal suspend fun createGLXFInfo(
      uri: Uri,
      rootEntity: Entity,
      keyName: String? = null,
      overrideCreateEntity: (JSONObject) -> Entity = defaultCreateEntity,
  ): GLXFInfo {
    return withContext(Dispatchers.Main) {
      val reloadedUri =
          reloadedGLXFUrisMap.getOrElse(uri) {
            reloadedGLXFUrisMap.getOrElse(Uri.parse(uri.path?.removePrefix("/") ?: "")) { uri }
          }

      // Rerouting happens before localization, so a rerouted file URI is what the resolver
      // receives.
      val reloadedGLXFUri = LocalizedAssetResolver.resolve(reloadedUri)

      val json = fileLoader.loadGLXFContent(reloadedGLXFUri)
      // The info is built and registered under the original URI, not the rerouted one, so a reload
      // keeps the same uriToGLXFInfosMap key.
      createGLXFInfoWithContents(json, uri, rootEntity, keyName, overrideCreateEntity)
    }
  }

  internal suspend fun createGLXFInfoWithContents(
      json: JSONObject,
      uri: Uri,
      rootEntity: Entity = Entity.createGlobal(),
      keyName: String? = null,
      overrideCreateEntity: (JSONObject) -> Entity = defaultCreateEntity,
  ): GLXFInfo {
    return withContext(Dispatchers.Main) {
      // asset and its version are required; getJSONObject and getString throw JSONException when
      // they are missing, while assets and nodes default to empty arrays.
      val asset = json.getJSONObject("asset")
      val assets = GLXFManagerAssetUtils.parseAssets(json.optJSONArray("assets") ?: JSONArray(), uri)

      // The root gets a Transform before any node is parsed, and one the caller already set is
      // kept.
      if (!rootEntity.hasComponent<Transform>()) {
        rootEntity.setComponent(Transform())
      }

      // parseNodes fills these four containers, and the GLXFInfo keeps the same instances.
      val nodeMap = mutableMapOf<Entity, GLXFNode>()
      val nodesByName = mutableMapOf<String, GLXFNode>()
      val nodes = json.optJSONArray("nodes") ?: JSONArray()
      val idToEntityMap = mutableMapOf<String, Entity>()
      val version = asset.getString("version")
      val experience = asset.optBoolean("experience", false)

      val rootNodes =
          nodeFactory.parseNodes(
              nodes,
              uri,
              assets,
              rootEntity,
              nodeMap,
              nodesByName,
              idToEntityMap,
              overrideCreateEntity,
          )

      val glxfInfo =
          GLXFInfo(
              this@GLXFManager,
              version,
              experience,
              assets,
              rootNodes,
              rootEntity,
              uri,
              context,
              nodeMap,
              nodesByName,
              keyName,
              idToEntityMap,
              overrideCreateEntity,
          )

      // Registration comes after parsing, so the root is found in rootEntityToGLXFInfoMap only
      // once its nodes exist.
      rootEntityToGLXFInfoMap[rootEntity] = glxfInfo
      uriToGLXFInfosMap.getOrPut(uri) { mutableListOf() }.add(glxfInfo)
      // Must follow registration and node parsing, since the mesh walk reads the info's nodes and
      // the registered nested infos.
      populateAllMeshesLoaded(glxfInfo)
      glxfInfo
    }
  }

  /**
   * Builds and attaches this GLXF tree's [GLXFInfo.allMeshesLoaded] future. <p> Walks the
   * GLXF's nodes for `Mesh` components and looks up their scene objects in
   * [SceneObjectSystem]. For nested `GLXF` entities, adds the nested GLXF's own
   * `allMeshesLoaded` future found via [rootEntityToGLXFInfoMap]. <p> If there are no such
   * futures, the future is completed immediately.
   */
  internal fun populateAllMeshesLoaded(glxfInfo: GLXFInfo) {
    val target = glxfInfo.allMeshesLoaded
    // A completed future cannot be completed again, so an info whose future is already done keeps
    // its earlier result.
    if (target.isDone) return // cached — can't rebuild

    // Without a SceneObjectSystem, Mesh nodes add no futures; if nothing else is gathered, the
    // target completes at once.
    val sos = EntityContext.getSystemManager()?.findSystem<SceneObjectSystem>()
    val futures = ArrayList<java.util.concurrent.CompletableFuture<*>>()
    collectMeshLoadFutures(glxfInfo, sos, futures)

    if (futures.isEmpty()) {
      // Completed with null: the future only signals readiness and carries no value.
      target.complete(null)
      return
    }
    // Combine into a single allOf; errors propagate to the target future.
    java.util.concurrent.CompletableFuture.allOf(*futures.toTypedArray())
        .whenComplete { _, ex ->
          if (ex != null) target.completeExceptionally(ex) else target.complete(null)
        }
  }

  private fun collectMeshLoadFutures(
      glxfInfo: GLXFInfo,
      sos: SceneObjectSystem?,
      out: MutableList<java.util.concurrent.CompletableFuture<*>>,
  ) {
    for (node in glxfInfo.nodes) {
      val entity = node.entity
      // Classic Mesh entities: include their scene-object future in the gating set.
      if (entity.hasComponent<Mesh>()) {
        sos?.getSceneObject(entity)?.let { out.add(it) }
        continue
      }
      // Nested GLXF: add its own future. If the nested info is not registered, skip it.
      else if (entity.hasComponent<GLXF>()) {
        // A nested composition adds its own allMeshesLoaded, so the parent waits on the whole
        // subtree.
        rootEntityToGLXFInfoMap[entity]?.let { out.add(it.allMeshesLoaded) }
      }
    }
  }

  // ── Mesh-cache-sweep helpers ──────────────────────────────────────────────────

  private fun findMeshManager(): MeshManager? =
      com.meta.spatial.core.EntityContext.getSystemManager()
          ?.tryFindSystem<com.meta.spatial.toolkit.MeshCreationSystem>()
          ?.meshManager

  private fun findMeshCacheSweepSystem(): com.meta.spatial.toolkit.MeshCacheSweepSystem? =
      com.meta.spatial.core.EntityContext.getSystemManager()
          ?.tryFindSystem<com.meta.spatial.toolkit.MeshCacheSweepSystem>()

  /**
   * Collects candidate cache tokens for the subtree of [rootInfo]. Walks every node entity of
   * the GLXF and of its nested GLXFs (via [rootEntityToGLXFInfoMap]) and asks
   * [MeshManager.computeLoadTokenForEntity] for a load token. Entities with no token don't
   * contribute.
   */
  private fun collectCandidateTokens(
      rootInfo: GLXFInfo,
      mm: MeshManager,
  ): Set<String> {
    // A set, so a token shared by many nodes or nested compositions is scheduled only once.
    val tokens = HashSet<String>()
    collectCandidateTokensInto(rootInfo, mm, tokens)
    return tokens
  }

  private fun collectCandidateTokensInto(
      info: GLXFInfo,
      mm: MeshManager,
      out: MutableSet<String>,
  ) {
    for (node in info.nodes) {
      val entity = node.entity
      // Each node's own token is added before its nested composition is walked.
      mm.computeLoadTokenForEntity(entity)?.let { out.add(it) }
      val nested = rootEntityToGLXFInfoMap[entity]
      // The identity check skips a node whose entity maps back to the info being walked, so the
      // walk does not call itself on the same info.
      if (nested != null && nested !== info) {
        collectCandidateTokensInto(nested, mm, out)
      }
    }
  }

  companion object {
    /** Whether the file name has a GLXF-composition extension recognized by the toolkit. */
    fun isSupportedGLXFExtension(fileName: String): Boolean {
      // The text after the last dot is compared as is: a.b.glxf gives glxf, and a name with no dot
      // is compared whole.
      val extension = fileName.substringAfterLast('.')
      return extension in SUPPORTED_GLXF_EXTENSIONS
    }
  }
}
