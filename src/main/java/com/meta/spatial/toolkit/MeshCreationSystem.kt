package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

public class MeshCreationSystem(public val meshManager: MeshManager) : SystemBase() {

    private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
      if (value?.scheme != null) {
          return value
      } else {
          return Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
      }
    }

    override fun execute() {
        val list = Query.where { changed(Mesh.id) }.eval()
        for (entity in list) {
            val component = entity.getComponent<Mesh>()
            val mesh = component.mesh
            val shaderOverride = component.defaultShaderOverride
            val sceneOnLoad = component.defaultSceneOverride
            PerfLogger.startTiming("Generating Mesh: $mesh")
            val meshURL = LocalizedAssetResolver.resolve(makeRelativeToBase(baseHref = Uri.parse("apk:///"), mesh))
            meshManager.setMeshForEntity(entity, mesh, meshURL, shaderOverride, sceneOnLoad)
        }
    }
    public fun preloadMesh(mesh: Uri, defaultShaderOverride: String = "", defaultSceneOverride: Int = 0) {
        val meshURL = LocalizedAssetResolver.resolve(makeRelativeToBase(baseHref = Uri.parse("apk:///"), mesh))
        meshManager.preloadMesh(mesh, meshURL, defaultShaderOverride, defaultSceneOverride)
    }

    override fun delete(entity: Entity) {
        meshManager.deleteMeshForEntity(entity)
    }

    override fun destroy() {
        meshManager.destroy()
        super<SystemBase>.destroy()
    }
}
