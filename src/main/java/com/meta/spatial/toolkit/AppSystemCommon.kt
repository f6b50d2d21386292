/*
 * Gives activities and services one shared way to register mesh creators for URL patterns. Every
 * method looks up MeshCreationSystem in systemManager and forwards the call to its meshManager, so
 * an implementer only has to supply systemManager. Synchronous and suspending creators are
 * registered separately, and each kind has its own unregister call.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemManager
import com.meta.spatial.runtime.SceneMesh

/** Holds common methods available to both activities and services. */
public interface AppSystemCommon {
  /**
   * Must contain a MeshCreationSystem before any method below is called.
   */
  public val systemManager: SystemManager

  /**
   * Registers a callback that will be used to generate a mesh from a URL pattern. The callback
   * also receives the URI of the mesh.
   *
   * @param baseUrl The base URL pattern to register a mesh creator for. i.e. `example://mesh`
   * @param creator The callback that will be used to generate a mesh if a registered URL matches
   *   this base.
   */
  public fun registerMeshCreator(baseUrl: String, creator: (Entity, Uri) -> SceneMesh) {
    // The creator receives the owning entity and the full mesh URI that matched baseUrl.
    systemManager.findSystem<MeshCreationSystem>().meshManager.registerMeshCreator(baseUrl, creator)
  }

  /**
   * Registers a callback that will be used to generate a mesh from a URL pattern.
   *
   * @param meshURL The mesh URL to register a callback for. i.e. "example://mesh"
   * @param creator The callback that will be used to generate a mesh if a registered URL matches
   *   `meshURL`
   */
  public fun registerMeshCreator(meshURL: String, creator: (Entity) -> SceneMesh) {
    // Wraps the entity-only creator in a lambda that ignores the Uri, so it is stored as an
    // ordinary synchronous creator under meshURL.
    registerMeshCreator(meshURL, { e, _ -> creator(e) })
  }

  /**
   * Unregisters a URL pattern from the mesh creator system.
   *
   * @param baseUrl The base URL pattern to unregister. i.e. `example://mesh`
   */
  public fun unregisterMeshCreator(baseUrl: String) {
    // Removes only the synchronous creator; an async creator under the same base URL remains.
    systemManager.findSystem<MeshCreationSystem>().meshManager.unregisterMeshCreator(baseUrl)
  }

  /**
   * Registers a suspending callback that will be used to generate a mesh from a URL pattern. For
   * synchronous creation use the normal [registerMeshCreator].
   *
   * @param baseUrl The base URL pattern to register a mesh creator for. i.e. `example://mesh`
   * @param creator The callback that will be used to generate a mesh if a registered URL matches
   *   this base.
   */
  public fun registerAsyncMeshCreator(
      baseUrl: String,
      creator: suspend (Entity, Uri) -> SceneMesh
  ) {
    // Stored separately from the synchronous creators and removed only by
    // unregisterAsyncMeshCreator.
    systemManager
        .findSystem<MeshCreationSystem>()
        .meshManager
        .registerAsyncMeshCreator(baseUrl, creator)
  }

  /**
   * Unregisters a URL pattern from the async mesh creator system.
   *
   * @param baseUrl The base URL pattern to unregister. i.e. `example://mesh`
   */
  public fun unregisterAsyncMeshCreator(baseUrl: String) {
    systemManager.findSystem<MeshCreationSystem>().meshManager.unregisterAsyncMeshCreator(baseUrl)
  }
}
