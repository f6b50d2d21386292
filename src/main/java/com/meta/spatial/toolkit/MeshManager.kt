/*
 * Loads meshes for entities and attaches them through new scene objects, choosing how to load by
 * the URI scheme. setMeshForEntity gets a scene object future from SceneObjectSystem and destroys
 * the entity's previous render object and directly attached mesh. It then either polls the scene
 * for `gfx` models, calls a registered creator for `mesh` URIs, or loads a file (apk, pak, file,
 * or a downloaded http/https asset) through a future shared in requestedMeshes_ under a token of
 * URI, shader override and scene override. Async results are attached on the main dispatcher only
 * if the entity's Mesh component still names the requested URI. Hot-reload mappings redirect URIs
 * before the token is built, sweepUnusedMeshes evicts tokens no live entity computes, and destroy
 * cancels the coroutine scope before releasing everything held.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.ButtonClickEventArgs
import com.meta.spatial.runtime.ButtonDownEventArgs
import com.meta.spatial.runtime.ButtonHoverEventArgs
import com.meta.spatial.runtime.ButtonHoverMoveEventArgs
import com.meta.spatial.runtime.ButtonReleaseEventArgs
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.io.relativeTo
import kotlin.io.resolve
import kotlin.io.startsWith
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates meshes for entities, caches loaded meshes by load token and attaches them to the
 * entities' scene objects.
 */
class MeshManager(
    val scene: Scene,
    val meshCreators: HashMap<String, (Entity) -> SceneMesh>,
    val sceneObjectSystem: SceneObjectSystem,
) {
    /**
     * Tracks the scene object future created for each entity.
     */
    private val createdRenderObjects_ = ConcurrentHashMap<Entity, CompletableFuture<SceneObject>>()

    /**
     * Tracks mesh futures that have been requested, keyed by their load token.
     */
    private val requestedMeshes_: ConcurrentMap<String, CompletableFuture<SceneMesh>> = ConcurrentHashMap()

    /**
     * Tracks meshes that were attached directly to an entity, either through [setMeshForEntityDirectly]
     * or created for the `mesh://` scheme.
     */
    internal val otherMeshes_ = ConcurrentHashMap<Entity, SceneMesh>()

    private val reloadedMeshes_ = ConcurrentHashMap<Uri, Uri>()

    /**
     * Registered mesh creators keyed by their base URL (query and fragment stripped). Requests for
     * `mesh://` URIs are routed to the creator registered for their base URL.
     *
     * @see registerMeshCreator
     */
    private val uriMeshCreators_ = ConcurrentHashMap<String, (Entity, Uri) -> SceneMesh>()

    /**
     * Asynchronous variant of [uriMeshCreators_]. Entries here take precedence over [uriMeshCreators_] for the
     * same base URL and are invoked inside a suspending coroutine, which is useful when mesh generation needs
     * to `await` before returning a [SceneMesh].
     */
    private val asyncUriMeshCreators_ = ConcurrentHashMap<String, suspend (Entity, Uri) -> SceneMesh>()

    /**
     * Runs every background load and every main-thread attach started here. destroy cancels it,
     * which stops pending loads, gfx polling loops and queued attaches together.
     */
    internal val scope = MainScope()

    // Single-threaded IO dispatcher used to poll loadRenderModelMesh sequentially.
    private val gfxDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Handles for the introspection gauges that registration accepted. destroy closes them so the
     * gauges stop reading this instance's maps.
     */
    private val introspectionHandles: List<Handle>

    /**
     * Each reader is a lambda evaluated when the gauge is read, so it reports the live size of its
     * map rather than the size at construction.
     */
    init {
        val registerList = mutableListOf<Handle>()
        registerIntrospection(
            registerList,
            "/aether/assets/mesh_manager/scene_objects",
            "Scene objects created by MeshManager",
            { Value.LongValue(createdRenderObjects_.size.toLong()) },
        )
        registerIntrospection(
            registerList,
            "/aether/assets/mesh_manager/requested_meshes",
            "Meshes requested and cached by URI",
            { Value.LongValue(requestedMeshes_.size.toLong()) },
        )
        registerIntrospection(
            registerList,
            "/aether/assets/mesh_manager/other_meshes",
            "Directly-attached meshes (mesh:// scheme)",
            { Value.LongValue(otherMeshes_.size.toLong()) },
        )
        registerIntrospection(
            registerList,
            "/aether/assets/mesh_manager/reloaded_uris",
            "Hot-reloaded mesh URI mappings",
            { Value.LongValue(reloadedMeshes_.size.toLong()) },
        )
        // Frozen copy of the accepted handles. A path whose registration threw is absent, so the
        // list can hold fewer than four handles.
        introspectionHandles = registerList.toList()
    }

    /**
     * Registers one debug gauge with unit "count" and appends its handle to registerList.
     */
    private fun registerIntrospection(
        registerList: MutableList<Handle>,
        path: String,
        description: String,
        reader: () -> Value,
    ) {
        // An IllegalStateException from the registry is treated as the path already existing. The
        // node is skipped with a warning, and construction of the manager continues instead of
        // failing.
        try {
            registerList +=
                IntrospectionRegistry.register(
                    Node(
                        path = path,
                        type = NodeType.Gauge,
                        visibility = Visibility.Debug,
                        description = description,
                        reader = reader,
                        unit = "count",
                    ),
                )
        } catch (e: IllegalStateException) {
            Log.w("MeshManager", "Introspection node already registered; skipping $path: ${e.message}")
        }
    }

    /**
     * Registers a mesh creator for a specified base URL.
     * Registered mesh creators relate each request for a mesh URL to them for proper processing.
     *
     * @param baseUrl The base URL; its query and fragment are stripped before registering the mesh creator.
     * @param creator A function that creates and returns a SceneMesh.
     *
     * @see unregisterMeshCreator
     * @see findMeshCreator
     */
    fun registerMeshCreator(
        baseUrl: String,
        creator: (Entity, Uri) -> SceneMesh,
    ) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        uriMeshCreators_[normalizedBaseUrl] = creator
    }

    /**
     * Removes both kinds of registration for the URL: the normalized key from uriMeshCreators_,
     * and the raw string from meshCreators, whose keys are looked up as given.
     */
    fun unregisterMeshCreator(baseUrl: String) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        uriMeshCreators_.remove(normalizedBaseUrl)
        meshCreators.remove(baseUrl)
    }

    /**
     * Registers an async mesh creator for a specified base URL (typically a `mesh://` scheme).
     * Async creators are checked first when resolving requests; if present for the same base URL,
     * they are invoked within a coroutine.
     *
     * @param baseUrl The base URL (e.g. `mesh://texturedphysbox`). Query/fragment parts are ignored during lookup.
     * @param creator A suspending function that receives the requesting [Entity] and the full mesh [Uri].
     */
    fun registerAsyncMeshCreator(
        baseUrl: String,
        creator: suspend (Entity, Uri) -> SceneMesh,
    ) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        asyncUriMeshCreators_[normalizedBaseUrl] = creator
    }

    fun unregisterAsyncMeshCreator(baseUrl: String) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        asyncUriMeshCreators_.remove(normalizedBaseUrl)
    }

    /**
     * Falls back to the raw string when parsing or rebuilding throws, so registration never fails
     * on an odd URL. The key is then simply the URL as written.
     */
    private fun normalizeBaseUrl(url: String): String =
        try {
            val uri = Uri.parse(url)
            uri.buildUpon().clearQuery().fragment(null).build().toString()
        } catch (e: Exception) {
            url
        }

    /**
     * Synchronous mesh creator lookup.
     * The resolution order is:
     * 1. `uriMeshCreators_` by base URL.
     * 2. `meshCreators` by the full URI, then by base URL.
     *
     * @param uri The input URI specifying the mesh location.
     * @return A function that takes an `Entity` and the `Uri` and returns a `SceneMesh` if a creator is found, otherwise null.
     */
    private fun findMeshCreator(uri: Uri): ((Entity, Uri) -> SceneMesh)? {
        // Query and fragment are dropped so that one creator serves every parameter variant of a
        // base URL.
        val baseUrl = uri.buildUpon().clearQuery().fragment(null).build().toString()
        // URI-aware creators win over entries in meshCreators for the same base URL.
        uriMeshCreators_.get(baseUrl)?.let {
            return it
        }
        // The one-argument creators in meshCreators are wrapped to ignore the Uri argument. The
        // exact full URI is tried before the base URL, so a creator registered for one specific
        // query string takes precedence.
        meshCreators.get(uri.toString())?.let { return { e: Entity, _: Uri -> it(e) } }
        meshCreators.get(baseUrl)?.let { return { e: Entity, _: Uri -> it(e) } }
        return null
    }

    /**
     * Finds an asynchronous mesh creator that matches the base URL of the given URI.
     *
     * @param uri The input URI used to locate a matching asynchronous creator.
     * @return A suspending function that produces a [SceneMesh] for the provided entity/URI pair,
     * or `null` if no async creator is registered for the URI's base.
     */
    private fun findAsyncMeshCreator(uri: Uri): (suspend (Entity, Uri) -> SceneMesh)? {
        // Only the stripped base URL is consulted. There is no full-URI lookup for async creators.
        val baseUrl = uri.buildUpon().clearQuery().fragment(null).build().toString()
        return asyncUriMeshCreators_.get(baseUrl)
    }

    /**
     * Eagerly preloads a mesh asset so it is cached before any entity attaches it.
     * Similar to [setMeshForEntity] but does not attach the mesh to a scene object.
     */
    fun preloadMesh(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        useCache: Boolean = true,
    ) {
        CompletableFuture<SceneMesh>()

        // Neither `gfx` nor `mesh` URIs are cached here, so preloading them does nothing.
        when (meshFullPathUri.scheme) {
            "gfx" -> {
                // GFX meshes are not preloaded.
                return
            }
            "mesh" -> {
                // Procedural meshes are not preloaded.
                return
            }
        }

        // A hot-reload mapping replaces the requested full path, so the preloaded entry is keyed
        // by the reloaded file.
        val reloadedMeshFullPathUri =
            resolveReloadedMeshFullPathUri(
                meshSimpleUri,
                meshFullPathUri,
            )
        val loadToken =
            computeLoadToken(
                reloadedMeshFullPathUri,
                defaultShaderOverride,
                defaultSceneOverride,
            )

        // Dropping the entry forces the computeIfAbsent below to start a fresh load. This happens
        // when caching is off or when a reload redirected the URI, so a stale mesh for the same
        // token is not reused.
        if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
            requestedMeshes_.remove(loadToken)
        }

        // The token format matches the one setMeshForEntity builds from the same arguments. A
        // later setMeshForEntity with identical URI and overrides therefore reuses this future
        // instead of loading again.
        requestedMeshes_.computeIfAbsent(loadToken) {
            val meshFuture = CompletableFuture<SceneMesh>()
            when (reloadedMeshFullPathUri.scheme) {
                "apk", "pak" -> {
                    // `apk` and `pak` URIs are passed whole, including the scheme, to
                    // SceneMesh.loadLocalFile.
                    preloadFile(
                        meshSimpleUri,
                        reloadedMeshFullPathUri.toString(),
                        defaultShaderOverride,
                        defaultSceneOverride,
                        meshFuture,
                    )
                }
                "file" -> {
                    preloadFile(
                        meshSimpleUri,
                        reloadedMeshFullPathUri.path,
                        defaultShaderOverride,
                        defaultSceneOverride,
                        meshFuture,
                    )
                }
                "http", "https" -> {
                    // Downloads the asset with extension "glb" first, then loads the local file
                    // named by the download future.
                    val assetFuture = NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")
                    assetFuture.thenAccept { filename ->
                        preloadFile(
                            meshSimpleUri,
                            filename,
                            defaultShaderOverride,
                            defaultSceneOverride,
                            meshFuture,
                        )
                    }
                }
                else ->
                    TODO("Scheme not implemented yet")
            }
            // The returned future is what computeIfAbsent stores under loadToken.
            meshFuture
        }
    }

    /**
     * Associates a mesh with a given entity, creating a new scene object if necessary.
     *
     * This method first ensures that a `SceneObject` exists for the entity and then loads the mesh
     * based on the URI scheme of `meshFullPathUri`. Once an asynchronously loaded mesh is ready, it is
     * attached only if the entity's [Mesh] component still refers to `meshSimpleUri`.
     *
     * @param entity The entity to which the mesh is attached.
     * @param meshSimpleUri The simple URI identifying the mesh to load.
     * @param meshFullPathUri The full path URI pointing to the actual mesh resource.
     * @param defaultShaderOverride Shader override string for rendering the mesh.
     * @param defaultSceneOverride Scene override index, if applicable.
     * @param useCache Whether a cached mesh for the same load token may be reused.
     */
    fun setMeshForEntity(
        entity: Entity,
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        useCache: Boolean = true,
    ) {
        //
        // First, we make sure we have a scene object.
        //
        val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)

        //
        // Destroy a previously created render object.
        //
        createdRenderObjects_[entity]?.getNow(null)?.destroy()
        // The getNow(null) above destroys the previous scene object only if its future had already
        // completed. Recording the new future here lets retrieveAssociatedMeshFilesForEntity,
        // deleteMeshForEntity and destroy find the current object.
        createdRenderObjects_[entity] = sceneObjectFuture

        //
        // Destroy a previously attached mesh.
        //
        otherMeshes_[entity]?.destroy()

        //
        // Now, we load the actual mesh.
        //
        when (meshFullPathUri.scheme) {
            "gfx" -> {
                // The `gfx` path attaches on the main dispatcher without rechecking the entity's
                // Mesh component.
                loadGfx(
                    meshSimpleUri,
                    entity,
                    sceneObjectFuture,
                )
                return
            }
            "mesh" -> {
                // An async creator takes precedence over a synchronous one for the same base URL.
                // It runs on Dispatchers.Default, and its result is handled on Main.
                findAsyncMeshCreator(meshFullPathUri)?.let { asyncCreator ->
                    scope.launch(Dispatchers.Default) {
                        val asyncMesh = asyncCreator(entity, meshFullPathUri)
                        withContext(Dispatchers.Main) {
                            val currentMeshData = entity.tryGetComponent<Mesh>()
                            // If the entity's Mesh component was changed or removed while the
                            // creator ran, the new mesh is destroyed instead of attached, so it is
                            // not left unowned.
                            if (currentMeshData?.mesh == meshSimpleUri) {
                                attachMeshToEntity(
                                    entity,
                                    asyncMesh,
                                    sceneObjectFuture,
                                )
                                // Recorded so that the next setMeshForEntity,
                                // setMeshForEntityDirectly, deleteMeshForEntity or destroy
                                // releases it.
                                otherMeshes_[entity] = asyncMesh
                            } else {
                                asyncMesh.destroy()
                            }
                        }
                    }
                    return
                }

                // A synchronous creator runs on the calling thread. With no async or sync creator
                // registered for the URI, the call throws.
                val creator =
                    findMeshCreator(meshFullPathUri)
                        ?: throw Exception("No mesh creator found for $meshFullPathUri. Please call registerMeshCreator before.")
                val mesh = creator(entity, meshFullPathUri)
                attachMeshToEntity(
                    entity,
                    mesh,
                    sceneObjectFuture,
                )
                otherMeshes_[entity] = mesh
                return
            }
        }
        // From here on, only schemes other than gfx and mesh are handled, using the same reload
        // and token steps as preloadMesh.
        val reloadedMeshFullPathUri =
            resolveReloadedMeshFullPathUri(
                meshSimpleUri,
                meshFullPathUri,
            )
        val loadToken =
            computeLoadToken(
                reloadedMeshFullPathUri,
                defaultShaderOverride,
                defaultSceneOverride,
            )

        if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
            requestedMeshes_.remove(loadToken)
        }

        // Entities requesting the same token share one future and one loaded SceneMesh. Each
        // entity still gets its own SceneObject in attachMeshToEntity.
        requestedMeshes_
            .computeIfAbsent(loadToken) {
                val meshFuture = CompletableFuture<SceneMesh>()
                when (reloadedMeshFullPathUri.scheme) {
                    "apk" -> {
                        // `apk` and `pak` URIs are passed whole, while `file` URIs pass only their
                        // path.
                        loadFile(
                            meshSimpleUri,
                            reloadedMeshFullPathUri.toString(),
                            entity,
                            meshFuture,
                        )
                    }
                    "pak" -> {
                        loadFile(
                            meshSimpleUri,
                            reloadedMeshFullPathUri.toString(),
                            entity,
                            meshFuture,
                        )
                    }
                    "file" -> {
                        loadFile(
                            meshSimpleUri,
                            reloadedMeshFullPathUri.path,
                            entity,
                            meshFuture,
                        )
                    }
                    "http", "https" -> {
                        val assetFuture = NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")
                        // loadFile runs only after the download future completes, receiving the
                        // local filename.
                        assetFuture.thenAccept { filename -> loadFile(meshSimpleUri, filename, entity, meshFuture) }
                    }
                    else ->
                        TODO("Scheme not implemented yet")
                }

                // thenAccept below runs once for every caller, including cache hits. On an already
                // completed future it runs immediately on the calling thread, and the launch then
                // moves the attach onto Main. If loadFile cancelled the future, the callback is
                // skipped.
                meshFuture
            }.thenAccept { loadedMesh ->
                scope.launch(Dispatchers.Main) {
                    val newMeshData = entity.tryGetComponent<Mesh>()
                    // Repeats the staleness check at attach time, because a shared cached mesh may
                    // complete long after this particular request was made.
                    if (newMeshData?.mesh == meshSimpleUri) {
                        attachMeshToEntity(entity, loadedMesh, sceneObjectFuture)
                    }
                }
            }
    }

    /**
     * Sets a mesh directly for a specified entity by associating it with a scene object.
     *
     * This function bypasses lazy loading or delayed mesh assignment and attaches the given
     * mesh to the specified entity. It ensures the entity's `SceneObject` exists, and the mesh
     * is directly bound to it. If a scene object future already exists for the entity, it is
     * reused. The function also tracks the mesh assignment for the entity.
     *
     * @param entity The entity to which the mesh will be attached.
     * @param mesh The mesh to be attached to the entity.
     */
    fun setMeshForEntityDirectly(
        entity: Entity,
        mesh: SceneMesh,
    ) {
        //
        // First, we make sure we have a scene object.
        //
        val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)

        //
        // Destroy a previously created render object.
        //
        createdRenderObjects_[entity]?.getNow(null)?.destroy()
        // Same bookkeeping as setMeshForEntity, so a direct mesh and a loaded mesh replace each
        // other consistently.
        createdRenderObjects_[entity] = sceneObjectFuture

        //
        // Destroy a previously attached mesh.
        //
        otherMeshes_[entity]?.destroy()
        //
        // Now, we attach the actual mesh.
        //
        attachMeshToEntity(
            entity,
            mesh,
            sceneObjectFuture,
        )

        // The caller's mesh becomes tracked here, so later replacement, deletion or destroy will
        // destroy it.
        this.otherMeshes_[entity] = mesh
    }

    /**
     * The path argument is the simple URI. Both its path and the load token come from it, not from
     * the full-path URI.
     */
    private fun loadGfx(
        path: Uri,
        entity: Entity,
        sceneObjectFuture: CompletableFuture<SceneObject>,
    ) {
        // A URI without a path part returns without attaching anything or touching the cache.
        val modelPath = path.path ?: return

        // Built with computeGfxLoadToken, so computeLoadTokenFor produces the same key for
        // sweeping.
        val loadToken = computeGfxLoadToken(path)
        fun initGfxMesh(): CompletableFuture<SceneMesh> {
            val meshFuture = CompletableFuture<SceneMesh>()

            // gfxDispatcher allows one task at a time, so polling loops for different models run
            // sequentially rather than in parallel.
            scope.launch(gfxDispatcher) {
                // Checking isDone also ends the loop when the future is cancelled, for example by
                // sweepUnusedMeshes or destroy. Cancelling the scope stops it at the delay.
                while (!meshFuture.isDone()) {
                    val mesh = scene.loadRenderModelMesh(modelPath)

                    // Retry every second until the render model mesh is available.
                    if (mesh != null) {
                        meshFuture.complete(mesh)
                    } else {
                        delay(1000L)
                    }
                }
            }

            return meshFuture
        }
        // Concurrent requests for the same gfx path share one polling loop.
        val future = requestedMeshes_.computeIfAbsent(loadToken) { initGfxMesh() }

        // Every requester attaches the shared mesh to its own scene object future once polling
        // succeeds.
        future.thenAccept { mesh: SceneMesh ->
            scope.launch(Dispatchers.Main) {
                attachMeshToEntity(entity, mesh, sceneObjectFuture)
            }
        }
    }

    /**
     * Loads a local mesh for setMeshForEntity, completing meshFuture on success or cancelling it
     * if the entity's Mesh component no longer names loadingMeshUri.
     */
    private fun loadFile(
        loadingMeshUri: Uri,
        filename: String?,
        entity: Entity,
        meshFuture: CompletableFuture<SceneMesh>,
    ) {
        // Component reads happen on Main before and after the background load.
        scope.launch(Dispatchers.Main) {
            val localFilename = filename ?: TODO("handle malformed URL")
            // The overrides come from the entity's current Mesh component, not from the arguments
            // that built the load token. They agree only while the component is unchanged, which
            // the URI check below confirms.
            val meshData = entity.tryGetComponent<Mesh>()
            // The mesh may have changed from the one this callback is based on.
            if (meshData == null || meshData.mesh != loadingMeshUri) {
                requestedMeshes_.values.remove(meshFuture)
                meshFuture.cancel(false)
                return@launch
            }
            val defaultShaderOverride = meshData.defaultShaderOverride
            val defaultSceneOverride = meshData.defaultSceneOverride

            // The file is parsed on Dispatchers.Default, keeping the main thread free.
            scope.launch(Dispatchers.Default) {
                val mesh = SceneMesh.loadLocalFile(localFilename, defaultShaderOverride, defaultSceneOverride)
                scope.launch(Dispatchers.Main) {
                    // The mesh may have changed while the mesh was being loaded in the background thread.
                    val meshDataComplete = entity.tryGetComponent<Mesh>()
                    // Cancelling instead of completing means the thenAccept in setMeshForEntity
                    // never fires, so a stale mesh is not attached.
                    if (meshDataComplete?.mesh == loadingMeshUri) {
                        meshFuture.complete(mesh)
                    } else {
                        requestedMeshes_.values.remove(meshFuture)
                        meshFuture.cancel(false)
                    }
                }
            }
        }
    }

    /**
     * Loads a local mesh for preloadMesh, using the overrides passed in rather than any entity's
     * Mesh component.
     */
    private fun preloadFile(
        loadingMeshUri: Uri,
        filename: String?,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        meshFuture: CompletableFuture<SceneMesh>,
    ) {
        if (filename == null) {
            TODO("handle malformed URL")
        }

        val localFilename = filename
        // There is no entity check here: the future completes with whatever the file load returns.
        scope.launch(Dispatchers.Default) {
            val mesh =
                SceneMesh.loadLocalFile(localFilename, defaultShaderOverride, defaultSceneOverride)
            meshFuture.complete(mesh)
        }
    }

    internal fun attachMeshToEntity(
        entity: Entity,
        mesh: SceneMesh,
        sceneObjectFuture: CompletableFuture<SceneObject>,
    ) {
        // Bail out if no data model is available.
        val dataModel = EntityContext.getDataModel() ?: return
        // Named supplies the scene object's name, with "unknown" used when it is absent.
        val named = entity.tryGetComponent<Named>()
        val visible = entity.tryGetComponent<Visible>()

        // A new SceneObject is built on every attach, even when the SceneMesh is shared through
        // the cache with other entities.
        val so = SceneObject(scene, mesh, named?.name ?: "unknown", entity)
        // Visibility is copied only when a Visible component exists. Otherwise the SceneObject
        // keeps its own default.
        if (visible != null) {
            so.setIsVisible(visible.isVisible)
        }
        so.addInputListener(
            object : InputListener {
                override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {
                    // Hover start and stop both send a "hover" event, and the boolean passed to
                    // ButtonHoverEventArgs tells them apart.
                    dataModel.sendEvent(entity, "hover", ButtonHoverEventArgs.fromHitInfo(true, dataModel))
                }

                override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {
                    dataModel.sendEvent(entity, "hover", ButtonHoverEventArgs.fromHitInfo(false, dataModel))
                }

                override fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {
                    dataModel.sendEvent(entity, "buttonclick", ButtonClickEventArgs.fromHitInfo(hitInfo, dataModel))
                }

                override fun onInput(
                    receiver: SceneObject,
                    hitInfo: HitInfo,
                    sourceOfInput: Entity,
                    changed: Int, // which ButtonBits changed
                    clicked: Int, // mask of currently-pressed ButtonBits
                    downTime: Long,
                ): Boolean {
                    var bits: Int
                    // send every “button down”
                    bits = changed and clicked
                    // `bits and -bits` isolates the lowest set bit, so each changed button gets
                    // its own event. For example, with changed=0b0110 and clicked=0b0100, the down
                    // mask is 0b0100, giving one "buttondown" with b=4.
                    while (bits != 0) {
                        val b = bits and -bits
                        dataModel.sendEvent(entity, "buttondown", ButtonDownEventArgs.fromHitInfo(hitInfo, dataModel, b))
                        // Clears the bit just reported, so the loop ends after one pass per set
                        // bit.
                        bits = bits and b.inv()
                    }
                    // send every “button up”
                    bits = clicked.inv() and changed
                    // The release mask comes from changed bits that are no longer pressed. In the
                    // example above, clicked.inv() and 0b0110 is 0b0010, giving one
                    // "buttonrelease" with b=2.
                    while (bits != 0) {
                        val b = bits and -bits
                        dataModel.sendEvent(entity, "buttonrelease", ButtonReleaseEventArgs.fromHitInfo(hitInfo, dataModel, b))
                        bits = bits and b.inv()
                    }

                    dataModel.sendEvent(entity, "hover_move", ButtonHoverMoveEventArgs.fromHitInfo(hitInfo, dataModel)) // Always sent, even if no buttons got input
                    return false
                }
            },
        )
        // CompletableFuture.complete has no effect on a future that is already completed or
        // cancelled. A SceneObject built for such a future is not stored there, so whichever
        // attach completes it first is the one later lookups see.
        sceneObjectFuture.complete(so)

        val meshData = entity.tryGetComponent<Mesh>()
        if (meshData != null) {
            // Ends the timing whose key is "Generating Mesh: " followed by the component's current
            // mesh URI.
            PerfLogger.endTiming("Generating Mesh: ${meshData.mesh}")
        }
    }

    /**
     * Retrieves the associated mesh files for a given entity.
     *
     * If the entity does not have an associated mesh or if it doesn't exist,
     * this function returns null.
     *
     * @param entity The entity for which to retrieve associated mesh files.
     * @return An array of `Uri` representing the associated mesh files, or null if none are found.
     */
    fun retrieveAssociatedMeshFilesForEntity(entity: Entity): Array<Uri>? {
        // Returns null both when no scene object future is recorded for the entity and when the
        // recorded one has not completed yet.
        val sceneObject = createdRenderObjects_[entity]?.getNow(null) ?: return null
        return sceneObject.mesh?.associatedFiles
    }

    /**
     * Records reloaded mesh files so that later requests for these meshes resolve to the reloaded
     * files under [basePath].
     *
     * @param toReloadUris A set of URIs representing the meshes to be reloaded.
     * @param basePath The directory the reloaded files are resolved against.
     */
    fun addReloadedMeshes(
        toReloadUris: Set<Uri>,
        basePath: File,
    ) {
        for (uri in toReloadUris) {
            val uriFilePath = File(uri.path)
            val oldUri =
                if (uriFilePath.startsWith(basePath)) {
                    Uri.parse(uriFilePath.relativeTo(basePath).path)
                } else {
                    uri
                }

            // File.resolve returns an absolute argument unchanged, so the reloaded file's absolute
            // path is kept as is. A relative path is placed under basePath.
            val newUri = Uri.parse("file://" + basePath.resolve(uriFilePath).path)
            // A later entry for the same key overwrites the earlier one, so the most recent reload
            // wins.
            reloadedMeshes_[oldUri] = newUri
            Log.d(
                "MeshManager",
                "Adding reloaded mesh: $oldUri -> $newUri",
            )
        }
    }

    /**
     * Removes the mesh and its associated resources for the specified entity.
     */
    fun deleteMeshForEntity(entity: Entity) {
        // Removes the entity from SceneObjectSystem before destroying the render object that this
        // manager recorded for it.
        this.sceneObjectSystem.removeSceneObject(entity)
        val renderObjectFuture = createdRenderObjects_.remove(entity)
        renderObjectFuture?.getNow(null)?.destroy()
        // Cancelling a still-pending future means a later attach's complete has no effect on it.
        renderObjectFuture?.cancel(false)
        otherMeshes_[entity]?.destroy()
    }

    ////////////////////////////////////////
    ///             CACHING              ///
    ////////////////////////////////////////
    private fun resolveReloadedMeshFullPathUri(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
    ): Uri =
        reloadedMeshes_[meshSimpleUri]
            ?: reloadedMeshes_[Uri.parse(meshSimpleUri.path?.removePrefix("/") ?: "")]
            ?: meshFullPathUri

    /**
     * Builds the cache key for a mesh request. The load token includes any
     * shader or scene overrides so duplicate requests can share the same future.
     */
    private fun computeLoadToken(
        reloadedMeshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): String = "$reloadedMeshFullPathUri|$defaultShaderOverride|$defaultSceneOverride"

    /**
     * Keyed by the simple URI alone, with fixed trailing text, matching the key loadGfx uses for
     * requestedMeshes_.
     */
    private fun computeGfxLoadToken(path: Uri): String = "$path|1.0f|"

    /**
     * Computes the cache key used for a mesh request, or null for `mesh://` URIs,
     * which are not cached.
     */
    fun computeLoadTokenFor(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): String? =
        when (meshFullPathUri.scheme) {
            "gfx" -> computeGfxLoadToken(meshSimpleUri)
            "mesh" -> null
            else -> {
                // Follows the same reload-then-token steps as setMeshForEntity, so the result
                // equals the key that setMeshForEntity inserted for the same inputs.
                val reloadedMeshFullPathUri =
                    resolveReloadedMeshFullPathUri(
                        meshSimpleUri,
                        meshFullPathUri,
                    )
                computeLoadToken(
                    reloadedMeshFullPathUri,
                    defaultShaderOverride,
                    defaultSceneOverride,
                )
            }
        }

    /**
     * Convenience overload that extracts [Mesh] parameters from an [Entity].
     * Returns null when the entity does not have a [Mesh] component or when the
     * request uses the procedural `mesh://` scheme (which is not cached).
     */
    fun computeLoadTokenForEntity(entity: Entity): String? {
        // An entity without a Mesh component yields null, so it contributes no live token in
        // sweepUnusedMeshes.
        val meshData = entity.tryGetComponent<Mesh>() ?: return null
        val meshSimpleUri = meshData.mesh

        if (meshSimpleUri.scheme == "mesh") return null

        val meshFullPathUri = LocalizedAssetResolver.resolve(makeRelativeToBase(Uri.parse("apk:///"), meshSimpleUri))
        return computeLoadTokenFor(
            meshSimpleUri,
            meshFullPathUri,
            meshData.defaultShaderOverride,
            meshData.defaultSceneOverride,
        )
    }

    private fun makeRelativeToBase(
        baseHref: Uri,
        value: Uri,
    ): Uri =
        if (value.scheme != null) {
            value
        } else {
            Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
        }

    /**
     * Walks the entities with a [Mesh] component, gathers the set of cache tokens that are
     * still referenced by some entity, and evicts any [requestedMeshes_] entries
     * among [candidateTokens] whose token is no longer in that set.
     *
     * @param candidateTokens The set of cache keys to inspect. The sweep is bounded to
     *   these tokens so that other cache entries are never touched.
     * @return the number of cache entries that were destroyed.
     */
    fun sweepUnusedMeshes(candidateTokens: Set<String>): Int {
        // An empty candidate set returns 0 without querying any entities.
        if (candidateTokens.isEmpty()) return 0

        // Collect the tokens still referenced by live entities.
        val liveTokens = HashSet<String>()
        // Every entity with a Mesh component contributes the token it would use now, including any
        // hot-reload redirection, so those entries survive the sweep.
        Query
            .where { has(Mesh.id) }
            .eval()
            .forEach { entity ->
                computeLoadTokenForEntity(entity)?.let { liveTokens.add(it) }
            }

        var freed = 0
        for (token in candidateTokens) {
            if (token in liveTokens) continue
            // Tokens that are no longer cached are skipped and not counted as freed.
            val future = requestedMeshes_.remove(token) ?: continue
            // A completed mesh is destroyed. Cancelling a pending future makes the loader's later
            // complete a no-op and ends gfx polling for that token.
            future.getNow(null)?.destroy()
            future.cancel(false)
            freed++
        }

        if (freed > 0) {
            Log.i(
                "MeshManager",
                "sweepUnusedMeshes: freed $freed cached meshes; " +
                    "${requestedMeshes_.size} remain",
            )
        }
        // The count covers entries removed from the cache, including ones still pending that were
        // only cancelled.
        return freed
    }

    /**
     * Returns the set of cache keys currently held by [requestedMeshes_].
     */
    fun cachedMeshTokens(): Set<String> = requestedMeshes_.keys.toSet()

    /**
     * Test-only hook. Inserts a pending future into [requestedMeshes_] under
     * [token] so that a subsequent [sweepUnusedMeshes] call can be exercised
     * without going through the async load path.
     */
    internal fun putRequestedMeshFutureForTest(
        token: String,
        future: CompletableFuture<SceneMesh>,
    ) {
        // Overwrites any existing entry for the token without destroying it.
        requestedMeshes_[token] = future
    }

    /**
     * Clean up all created mesh render models and scene objects
     */
    fun destroy() {
        Log.i("MeshManager", "Destroying MeshManager")
        // Gauges are closed first, so they stop reading maps that are about to be cleared.
        introspectionHandles.forEach { it.close() }
        // Cancelling the scope first keeps pending loaders and attach coroutines from running
        // against objects destroyed below.
        scope.cancel()
        // Each entity is removed from SceneObjectSystem, its scene object is destroyed if built,
        // and a pending future is cancelled.
        createdRenderObjects_.forEach { (entity, renderObjectFuture) ->
            sceneObjectSystem.removeSceneObject(entity)
            renderObjectFuture?.getNow(null)?.destroy()
            renderObjectFuture?.cancel(false)
        }
        createdRenderObjects_.clear()

        // Shared cached meshes are destroyed once each here, regardless of how many scene objects
        // used them.
        requestedMeshes_.forEach { (_, sceneMeshFuture) ->
            sceneMeshFuture?.getNow(null)?.destroy()
            sceneMeshFuture?.cancel(false)
        }
        requestedMeshes_.clear()
        otherMeshes_.forEach { _, mesh -> mesh.destroy() }
        otherMeshes_.clear()
        // Also shuts down NetworkedAssetLoader, which is used through static calls.
        NetworkedAssetLoader.destroy()
    }
}
