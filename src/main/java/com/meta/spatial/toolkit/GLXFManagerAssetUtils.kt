/*
 * Turns the "assets" array of a glXF JSON document into GLXFAsset objects. Each entry's URI is
 * resolved against the URI of the glXF that contains it, and the scene, node and transform rules
 * are checked as each asset is built. Other helpers choose a Mesh or GLXF component from an
 * asset's URI, find which asset indices changed between two lists, and check that an asset index
 * lies inside the list.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.PakManager
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject

object GLXFManagerAssetUtils {
  /**
   * Every element must be a JSON object, because getJSONObject throws otherwise. One invalid asset
   * throws and stops the whole parse. The loop index becomes each asset's position.
   */
  fun parseAssets(jsonAssets: JSONArray, currentUri: Uri): MutableList<GLXFAsset> {
    val assets = mutableListOf<GLXFAsset>()
    val length = jsonAssets.length()
    for (index in 0 until length) {
      val jsonObj = jsonAssets.getJSONObject(index)
      assets.add(createGLXFAssetFromJSONObject(jsonObj, index, currentUri))
    }
    return assets
  }

  /**
   * Returns a glXF component from a GLXFAsset. This can be a [Mesh] or [GLXF] depending on the
   * extension.
   *
   * @param asset The GLXFAsset to convert to a glXF component.
   * @return A [ComponentBase] that can be either a [Mesh] or [GLXF].
   */
  fun getComponentFromGLXFAsset(asset: GLXFAsset): ComponentBase {
    // The extension check runs on the full URI string. Any URI the manager does not accept as a
    // glXF becomes a Mesh, and every other URI becomes a nested GLXF.
    return if (!GLXFManager.isSupportedGLXFExtension(asset.uri.toString())) Mesh(asset.uri)
    else GLXF(asset.uri)
  }

  /**
   * A helper method that calculates the indices of the assets that have changed in the new
   * [newAssets] list in comparison to the old [oldAssets] list. It compares asset by asset in each
   * list, index by index and if the assets are different or the asset list sizes differ, it adds the
   * GLXFAsset index in the list of changed assets.
   */
  fun getChangedAssetsSet(
      oldAssets: List<GLXFAsset>,
      newAssets: List<GLXFAsset>,
  ): MutableSet<Int> {
    // Only indices of newAssets are ever reported, so dropped trailing assets are not listed. For
    // example, old [A,B,C] and new [A,D] give {1}.
    val changedAssetsIndices = mutableSetOf<Int>()
    for ((index, newAsset) in newAssets.withIndex()) {
      // Assets are compared with !=, which calls GLXFAsset.equals. An index past the end of the
      // old list always counts as changed.
      if (index >= oldAssets.size || oldAssets[index] != newAsset) {
        changedAssetsIndices.add(index)
      }
    }
    return changedAssetsIndices
  }

  /**
   * A null index means no asset and always passes. Otherwise the valid range is 0 to size minus 1,
   * so index 3 with a size of 3 throws.
   */
  fun verifyAssetProperty(assetIndex: Int?, assetListSize: Int) {
    if (assetIndex != null && (assetIndex < 0 || assetIndex >= assetListSize)) {
      throw IllegalArgumentException(
          "Asset index $assetIndex is out of bounds for asset list size: $assetListSize")
    }
  }

  private fun createGLXFAssetFromJSONObject(
      jsonObj: JSONObject,
      index: Int,
      currentUri: Uri,
  ): GLXFAsset {
    // With a null fallback, a missing "name" or "scene" gives null rather than a string.
    val name = jsonObj.optString("name", null)
    // "uri" is required, because getString throws when it is missing, and it is resolved relative
    // to the glXF being parsed.
    val uri = getAbsPathFromRelPath(currentUri, jsonObj.getString("uri"))

    val scene = jsonObj.optString("scene", null)
    val assetNodes = getAssetNodesAsStringList(jsonObj)
    val transform = getGLXFTransformType(jsonObj)

    val asset = GLXFAsset(uri, index, name, scene, assetNodes, transform)
    checkGLXFAssetIsValid(asset)
    return asset
  }

  private fun getAssetNodesAsStringList(jsonObj: JSONObject): MutableList<String>? {
    // A missing "nodes" array gives null, not an empty list. The validity checks rely on null to
    // mean no nodes.
    val assetNodesJSONArray = jsonObj.optJSONArray("nodes") ?: return null
    val assetNodes: MutableList<String> = mutableListOf()
    val numOfAssetNodes = assetNodesJSONArray.length()
    for (nodeIndex in 0 until numOfAssetNodes) {
      assetNodes.add(assetNodesJSONArray.getString(nodeIndex))
    }
    return assetNodes
  }

  private fun getGLXFTransformType(jsonObj: JSONObject): GLTFTransformType {
    // Default to GLOBAL if transform type is not specified but the "nodes" field is defined.
    val transformTypeStr =
        jsonObj.optString("transform", if (jsonObj.has("nodes")) "GLOBAL" else "UNDEFINED")
    // The value is uppercased, so "global" matches GLOBAL. valueOf throws IllegalArgumentException
    // for any name that is not in GLTFTransformType.
    return GLTFTransformType.valueOf(transformTypeStr.uppercase())
  }

  /**
   * This function performs necessary checks to determine if a GLXFAsset is valid and throws an
   * exception if not.
   */
  private fun checkGLXFAssetIsValid(asset: GLXFAsset) {
    // "scene" and "nodes" cannot both be set on one asset. Either one alone, or neither, is
    // accepted.
    require(!(asset.scene != null && asset.assetNodes != null)) {
      "An asset in the \"assets\" list of a glXF cannot have both \"scene\" and \"nodes\" properties defined"
    }
    // Any transform other than UNDEFINED needs a "nodes" list, so an asset with a transform but no
    // nodes is rejected.
    require(!(asset.transform != GLTFTransformType.UNDEFINED && asset.assetNodes == null)) {
      "A \"transform\" property value can only be defined in an asset that has a \"nodes\" property defined"
    }
  }

  /**
   * Returns the absolute path of the current glxf scene's asset. It does so by passing in this
   * glxf's uri and the glxf asset's relative path.
   */
  private fun getAbsPathFromRelPath(baseUri: Uri, relPath: String): Uri {
    // Absolute uris are unchanged.
    if (relPath.startsWith("mesh://")) {
      return Uri.parse(relPath)
    }
    if (relPath.startsWith("pak://./") && baseUri.scheme == "pak") {
      val parentPakRelPkg = baseUri.host
      if (!parentPakRelPkg.isNullOrEmpty()) {
        return Uri.parse(PakManager.qualify(parentPakRelPkg, relPath))
      }
    }

    // TODO: Come up with a more canonical way to create Uris?
    val baseTemplate =
        baseUri.scheme?.let { "${it}://" }.orEmpty() + baseUri.authority.orEmpty() + "/"

    // Paths starting with "/" are resolved directly against the scheme and authority of the base
    // uri.
    if (relPath.startsWith("/")) {
      return Uri.parse(baseTemplate + relPath.removePrefix("/"))
    }

    // Otherwise we need to resolve the path against the base uri. This finds the "directory part",
    // the name of the directory that contains this file.
    val basePath = baseUri.path?.substringBeforeLast("/", "").orEmpty()
    if (basePath.isEmpty()) {
      // With no directory part, the relative path is joined straight onto the scheme and
      // authority.
      return Uri.parse(baseTemplate + relPath)
    }

    // normalize collapses "." and ".." segments, so "/d/sub" with "../m.glb" gives "/d/m.glb", and
    // the leading "/" is then removed before joining.
    val resolvedPath = Paths.get(basePath).resolve(Paths.get(relPath)).normalize().toString()
    return Uri.parse(
        baseTemplate + if (resolvedPath.startsWith("/")) resolvedPath.substring(1) else resolvedPath)
  }
}
