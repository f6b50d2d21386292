/*
 * Reloads a loaded glXF from a changed file, in place: the GLXFInfo keeps its root entity, key
 * and registrations, its node entities are deleted and its assets and nodes are read again from
 * the new file and built anew, and its onLoaded callback runs again.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import org.json.JSONArray
import org.json.JSONObject

internal class GLXFReloadManager(
    private val fileLoader: GLXFFileLoader,
    private val entityManager: GLXFEntityManager,
    private val nodeFactory: GLXFNodeFactory,
    createGLXFInfo: suspend (Uri, Entity, String?, (JSONObject) -> Entity) -> GLXFInfo,
    createGLXFInfoWithContents:
        suspend (JSONObject, Uri, Entity, String?, (JSONObject) -> Entity) -> GLXFInfo,
) {

  suspend fun reloadGLXFInfoFromFile(
      glxfInfo: GLXFInfo,
      reloadType: GLXFReloadType,
      oldFileName: Uri,
      newFileName: Uri,
      meshManager: MeshManager,
  ) {
    when (reloadType) {
      GLXFReloadType.DELETE_AND_RECREATE_ENTITIES -> {
        val json = fileLoader.loadGLXFContent(newFileName)
        for (node in glxfInfo.nodes) {
          entityManager.deleteGLXFEntity(node.entity, glxfInfo)
        }
        glxfInfo.nodeMap.clear()
        glxfInfo.nodesByName.clear()
        glxfInfo.assets =
            GLXFManagerAssetUtils.parseAssets(json.optJSONArray("assets") ?: JSONArray(), glxfInfo.uri)
        glxfInfo.nodes =
            nodeFactory.parseNodes(
                json.optJSONArray("nodes") ?: JSONArray(),
                glxfInfo.uri,
                glxfInfo.assets,
                glxfInfo.rootEntity,
                glxfInfo.nodeMap,
                glxfInfo.nodesByName,
                mutableMapOf(),
                glxfInfo.overrideCreateEntity,
            )
        glxfInfo.onLoaded(glxfInfo)
      }
    }
  }
}
