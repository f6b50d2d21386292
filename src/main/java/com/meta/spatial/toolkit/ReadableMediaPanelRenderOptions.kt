/*
 * Holds render settings for a readable media panel and copies them onto a PanelConfigOptions in
 * applyTo, choosing mesh or layer output by the type of renderMode.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * @param mips [Optional] Desired number of mipmaps to generate. Defaults to 1.
 * @param stereoMode [Optional] Desired stereo mode. Defaults to [StereoMode.None].
 * @param samplerConfig [Optional] Desired sampler config. Defaults to
 *   [PanelConfigOptions.DEFAULT_PANEL_SAMPLER].
 * @param renderMode [Optional] Mesh or Layer. Defaults to [PanelRenderMode.Layer].
 * @param zIndex [Optional] Z-index given to the layer config in Layer mode. Defaults to `0`.
 */
public data class ReadableMediaPanelRenderOptions(
    val mips: Int = 1,
    val stereoMode: StereoMode = StereoMode.None,
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
    val zIndex: Int = 0,
) : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    options.mips = mips
    // Set unconditionally, whatever the stereo or render mode.
    options.forceSceneTexture = true
    options.stereoMode = stereoMode
    options.samplerConfig = samplerConfig

    when (renderMode) {
      is PanelRenderMode.Mesh -> {
        // Mesh mode clears any layer config, so blend type, feathering and zIndex go unused.
        options.layerConfig = null
      }
      is PanelRenderMode.Layer -> {
        options.layerBlendType = renderMode.layerBlendType
        options.enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
        options.layerConfig =
            LayerConfig(
                zIndex = zIndex,
                filters = renderMode.filters ?: 0,
            )
      }
    }
  }
}
