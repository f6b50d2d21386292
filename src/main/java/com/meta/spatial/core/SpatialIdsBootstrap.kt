/*
 * Reads an optional JSON asset holding component and attribute ID tables and hands both maps to
 * SpatialIdRegistry. installIfPresent reads the whole asset as text and returns false on any read
 * failure without touching the registry; only after a read succeeds does it parse and install.
 * parse does all the JSON work, turning the two top-level objects into name-to-int maps, so it can
 * run without Android assets.
 */
package com.meta.spatial.core

import android.content.Context
import android.util.Log
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * Runtime installer for the component/attribute ID tables shipped as an APK asset.
 *
 * The asset is optional: when there is no `spatial_ids.json`, [installIfPresent] returns `false`
 * and the registry is left untouched.
 */
object SpatialIdsBootstrap {
    private const val TAG: String = "SpatialIdsBootstrap"

    /** Asset path of the ID tables. */
    const val ASSET_PATH: String = "spatial_ids.json"

    /**
     * Attempt to load [ASSET_PATH] from `context.assets` and install its
     * contents into [SpatialIdRegistry].
     *
     * Returns `true` if the asset was found and the registry was updated,
     * `false` otherwise.
     */
    fun installIfPresent(context: Context): Boolean {
        val raw: String =
            try {
                // `use` closes the reader whether or not readText throws, so a failed read never
                // leaves the asset stream open.
                context.assets.open(ASSET_PATH).bufferedReader().use { it.readText() }
            } catch (e: FileNotFoundException) {
                // A missing asset is not an error.
                return false
            } catch (e: Exception) {
                // Only the exception's class name is logged, not its message or stack trace.
                Log.w(TAG, "installIfPresent skipped (${e.javaClass.simpleName}); asset not loaded")
                return false
            }
        // JSON errors are not caught here, so a malformed asset throws to the caller; since
        // install comes after parse, the registry is still left unchanged in that case.
        val (components, attributes) = parse(raw)
        SpatialIdRegistry.install(components, attributes)
        return true
    }

    /**
     * Parse [json] into the two ID maps the registry expects. Exposed
     * separately from [installIfPresent] so unit tests can feed synthetic
     * inputs without touching Android assets.
     *
     * @throws org.json.JSONException if [json] lacks the `components` or
     *   `attributes` objects or holds non-integer IDs.
     */
    @SpatialSDKInternalTestingAPI
    fun parse(json: String): Pair<Map<String, Int>, Map<String, Int>> {
        val root = JSONObject(json)
        val components = root.getJSONObject("components").toIntMap()
        val attributes = root.getJSONObject("attributes").toIntMap()
        return components to attributes
    }

    private fun JSONObject.toIntMap(): Map<String, Int> {
        // Presized to the object's key count; each key's value must pass getInt, otherwise the
        // whole parse throws.
        val out = HashMap<String, Int>(length())
        val it = keys()
        while (it.hasNext()) {
            val key = it.next()
            out[key] = getInt(key)
        }
        return out
    }
}
