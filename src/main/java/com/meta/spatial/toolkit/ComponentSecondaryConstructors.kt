/*
 * Factory functions build components from simpler arguments: a ClickState enum, an edge length or
 * size centred on the origin, a uniform scale, a color map, or a URI string.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Vector3

fun PanelClickState(clickState: ClickState): PanelClickState {
  return PanelClickState(clickState.ordinal)
}

/**
 * Example: edgeLength 2 gives min (-1,-1,-1) and max (1,1,1).
 */
fun Box(edgeLength: Float = 1f): Box {
  return Box(Vector3(edgeLength) * -0.5f, Vector3(edgeLength) * 0.5f)
}

fun Box(size: Vector3): Box {
  return Box(size * -0.5f, size * 0.5f)
}

fun Scale(scaleValue: Float): Scale {
  return Scale(Vector3(scaleValue))
}

/**
 * Entries are copied in the map's iteration order. The color and material at each index come from
 * the same entry, and size ends equal to the entry count.
 */
fun MeshMaterialOverrides(colors: HashMap<Int, Int>): MeshMaterialOverrides {
  val materialOverrides = MeshMaterialOverrides()
  materialOverrides.size = 0
  colors.entries.toList().forEachIndexed({idx, e ->
    materialOverrides.colors[idx] = e.value
    materialOverrides.materials[idx] = e.key
    materialOverrides.size += 1
  })

  return materialOverrides
}

@Deprecated(message = "Use Audio(Uri, Float, Float) instead",
  ReplaceWith("Audio(Uri.parse(audio), volume, pitch)", "android.net.Uri"))
fun Audio(audio: String, volume: Float = 1.0f, pitch: Float = 1.0f): Audio {
  return Audio(Uri.parse(audio), volume, pitch)
}
