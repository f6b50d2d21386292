/*
 * Texture sampling settings: filtering, mipmap mode, address modes and LOD bias. Textures pass
 * each one to the engine as its integer code (Vulkan numbering).
 */
package com.meta.spatial.runtime

data class SamplerConfig(
    val magFilter: SamplerFilter = SamplerFilter.LINEAR,
    val minFilter: SamplerFilter = SamplerFilter.LINEAR,
    val mipmapMode: SamplerMipmapMode = SamplerMipmapMode.LINEAR,
    val addressModeU: SamplerAddressMode = SamplerAddressMode.REPEAT,
    val addressModeV: SamplerAddressMode = SamplerAddressMode.REPEAT,
    val lodBias: Float = 0f,
)

enum class SamplerFilter(val filter: Int) {
  NEAREST(0),
  LINEAR(1),
}

enum class SamplerMipmapMode(val filter: Int) {
  NEAREST(0),
  LINEAR(1),
}

enum class SamplerAddressMode(val mode: Int) {
  REPEAT(0),
  MIRRORED_REPEAT(1),
  CLAMP_TO_EDGE(2),
}
