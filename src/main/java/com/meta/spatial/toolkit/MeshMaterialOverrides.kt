/*
 * Defines an ECS component that stores material overrides for a mesh as three attributes: two
 * Int-to-Int maps, colors and materials, and an Int, size. Each instance reserves a three-slot
 * layout in init and then binds each property to an attribute delegate by slot index. The
 * companion supplies the type id, keys, type codes, names and metadata that the component system
 * reads. All of these list the attributes in the same order (colors, materials, size), so a slot
 * index, its key and its type stay aligned.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ExperimentalMapAttribute
import com.meta.spatial.core.ExperimentalMapAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.MapDelegate
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.CB_EnableCaching

public class MeshMaterialOverrides(size: Int = 0) : ComponentBase() {

  /**
   * This is read from the global caching setting when each instance is constructed.
   */
  override var cachable = CB_EnableCaching

  // The layout has to exist before the attribute delegates are created.
  init {
    // The count 3 must match attributeCount and the three delegate slot indices 0 to 2 below.
    initLayout(3)
  }

  private val colorsDelegate =
      ExperimentalMapAttribute<Int, Int>(colorsId, this, 0 /* attributeIndex */)
  public var colors: MapDelegate<Int, Int> by colorsDelegate

  private val materialsDelegate =
      ExperimentalMapAttribute<Int, Int>(materialsId, this, 1 /* attributeIndex */)
  public var materials: MapDelegate<Int, Int> by materialsDelegate

  /**
   * The constructor argument seeds size, which defaults to 0; with 0, the override system's index
   * loop applies nothing.
   */
  private val sizeDelegate = IntAttribute(sizeId, this, 2 /* attributeIndex */, size)
  public var size: Int by sizeDelegate

  override fun typeID(): Int = componentTypeId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  public companion object : ComponentCompanion {
    override val id: Int
      get() = componentTypeId

    override fun attributeCount(): Int = 3

    override fun attributeNames(): Array<String> = attributeNames_

    public val colorsId: Int = R.id.mesh_material_overrides_colors

    public val materialsId: Int = R.id.mesh_material_overrides_materials

    public val sizeId: Int = R.id.mesh_material_overrides_size

    /**
     * Maps an attribute key to the slot index given to its delegate; any other key returns -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.mesh_material_overrides_colors -> 0
          R.id.mesh_material_overrides_materials -> 1
          R.id.mesh_material_overrides_size -> 2
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    /**
     * Builds a default instance through the constructor, so size starts at 0.
     */
    override val createDefaultInstance = { MeshMaterialOverrides() }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    private val componentTypeId: Int = R.id.mesh_material_overrides_class
    public val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 2)
    public val attributeKeys_: IntArray =
        intArrayOf(
            R.id.mesh_material_overrides_colors,
            R.id.mesh_material_overrides_materials,
            R.id.mesh_material_overrides_size,
        )
    /**
     * The type codes are enum ordinals, so reordering AttributePrimitive changes them; entries
     * follow the order of attributeKeys_.
     */
    public val attributeTypes_: IntArray =
        intArrayOf(
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.MAP.ordinal,
            AttributePrimitive.INT.ordinal,
        )

    public val enumClassesMap_: Map<Int, java.lang.Class<out Enum<*>>> = emptyMap()

    /**
     * Resolves attribute names to keys; keyStringToKeyIntMap returns null for a name not listed
     * here.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "colors" to R.id.mesh_material_overrides_colors,
            "materials" to R.id.mesh_material_overrides_materials,
            "size" to R.id.mesh_material_overrides_size,
        )

    public val attributeNames_: Array<String> = arrayOf("colors", "materials", "size")

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.mesh_material_overrides_colors to (RegisteredAttributeType.MAP to "colors"),
            R.id.mesh_material_overrides_materials to (RegisteredAttributeType.MAP to "materials"),
            R.id.mesh_material_overrides_size to (RegisteredAttributeType.INT to "size"),
        )

    /**
     * These attribute data descriptors use the same ids as the instance delegates above.
     */
    public val colorsData = ExperimentalMapAttributeData<Int, Int>(colorsId)

    public val materialsData = ExperimentalMapAttributeData<Int, Int>(materialsId)

    public val sizeData = IntAttributeData(sizeId)
  }
}
