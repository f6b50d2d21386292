/*
 * Holds an entity component with twelve surface attributes: UV repeat and offset, base color,
 * metallic, roughness, unlit, alpha mode, shader, texture resource id and texture scale. Each
 * attribute is stored in a numbered slot through a property delegate. The companion describes this
 * schema to the component system with parallel arrays and maps keyed by resource ids, and it keeps
 * a texture cache that every instance shares. generateSceneMaterial takes one snapshot of the
 * attributes, picks a texture, and configures the resulting SceneMaterial. Slot numbers must agree
 * across keyToIndex, the arrays and the delegates.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Color
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Color4Attribute
import com.meta.spatial.core.Color4AttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture

class Material @JvmOverloads constructor(
    repeatU: Float = 1f,
    repeatV: Float = 1f,
    offsetU: Float = 0f,
    offsetV: Float = 0f,
    baseColor: Color4 = Color4(0.5f, 0.5f, 0.5f, 1f),
    metallicInternal: Float = 0f,
    roughnessInternal: Float = 0.3f,
    unlit: Boolean = false,
    alphaMode: Int = AlphaMode.OPAQUE.ordinal,
    shader: String = "",
    baseTextureAndroidResourceId: Int = 0,
    baseTextureScale: Float = 1f,
) : ComponentBase() {

  companion object : ComponentCompanion {
    override val id: Int = R.id.material_class

    /**
     * Must equal the number of delegated attributes and the size passed to initLayout.
     */
    public override fun attributeCount(): Int {
      return 12
    }

    public override fun attributeNames(): Array<String> {
      return attributeNames_
    }

    /**
     * Maps an attribute id to its slot, 0 to 11, in the same order as attributeKeys_,
     * attributeTypes_, attributeNames_ and the delegate indices; any other id yields -1.
     */
    public override fun keyToIndex(key: Int): Int {
      when (key) {
        R.id.material_repeat_u -> return 0
        R.id.material_repeat_v -> return 1
        R.id.material_offset_u -> return 2
        R.id.material_offset_v -> return 3
        R.id.material_base_color -> return 4
        R.id.material_metallic_internal -> return 5
        R.id.material_roughness_internal -> return 6
        R.id.material_unlit -> return 7
        R.id.material_alpha_mode -> return 8
        R.id.material_shader -> return 9
        R.id.material_base_texture_android_resource_id -> return 10
        R.id.material_base_texture_scale -> return 11
        else -> return -1
        }
    }

    public override fun attributeTypeCounts(): IntArray {
      return attributeTypeCounts_
    }

    public override fun attributeKeys(): IntArray {
      return attributeKeys_
    }

    public override fun attributeTypes(): IntArray {
      return attributeTypes_
    }

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return attrMetaData_
    }

    public override fun dependents(): Array<Int> {
      return arrayOf(Mesh.id)
    }

    /**
     * Looks up the camelCase property name, such as "baseColor", and returns null for a name that
     * is not listed.
     */
    public override fun keyStringToKeyIntMap(keyString: String): Int? {
      return keyStringToKeyIntMap_[keyString]
    }

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return enumClassesMap_
    }

    /**
     * Builds an instance with every constructor default, for example gray base color (0.5, 0.5,
     * 0.5, 1), roughness 0.3 and no texture.
     */
    override val createDefaultInstance: () -> Material = { Material() }
    val attributeTypeCounts_ = intArrayOf(3, 0, 11, 1)
    /**
     * The position of each id here is its slot, so reordering this array without also reordering
     * keyToIndex and the delegates would mismatch types and names.
     */
    val attributeKeys_ = intArrayOf(R.id.material_repeat_u, R.id.material_repeat_v, R.id.material_offset_u, R.id.material_offset_v, R.id.material_base_color, R.id.material_metallic_internal, R.id.material_roughness_internal, R.id.material_unlit, R.id.material_alpha_mode, R.id.material_shader, R.id.material_base_texture_android_resource_id, R.id.material_base_texture_scale)
    val attributeTypes_ = intArrayOf(AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.VECTOR4.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.STRING.ordinal, AttributePrimitive.INT.ordinal, AttributePrimitive.FLOAT.ordinal)
    val enumClassesMap_ = emptyMap<Int, Class<out Enum<*>>>()
    val keyStringToKeyIntMap_ = mapOf<String, Int>("repeatU" to R.id.material_repeat_u, "repeatV" to R.id.material_repeat_v, "offsetU" to R.id.material_offset_u, "offsetV" to R.id.material_offset_v, "baseColor" to R.id.material_base_color, "metallicInternal" to R.id.material_metallic_internal, "roughnessInternal" to R.id.material_roughness_internal, "unlit" to R.id.material_unlit, "alphaMode" to R.id.material_alpha_mode, "shader" to R.id.material_shader, "baseTextureAndroidResourceId" to R.id.material_base_texture_android_resource_id, "baseTextureScale" to R.id.material_base_texture_scale)
    val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(R.id.material_repeat_u to Pair(RegisteredAttributeType.FLOAT, "repeatU"), R.id.material_repeat_v to Pair(RegisteredAttributeType.FLOAT, "repeatV"), R.id.material_offset_u to Pair(RegisteredAttributeType.FLOAT, "offsetU"), R.id.material_offset_v to Pair(RegisteredAttributeType.FLOAT, "offsetV"), R.id.material_base_color to Pair(RegisteredAttributeType.COLOR4, "baseColor"), R.id.material_metallic_internal to Pair(RegisteredAttributeType.FLOAT, "metallicInternal"), R.id.material_roughness_internal to Pair(RegisteredAttributeType.FLOAT, "roughnessInternal"), R.id.material_unlit to Pair(RegisteredAttributeType.BOOLEAN, "unlit"), R.id.material_alpha_mode to Pair(RegisteredAttributeType.INT, "alphaMode"), R.id.material_shader to Pair(RegisteredAttributeType.STRING, "shader"), R.id.material_base_texture_android_resource_id to Pair(RegisteredAttributeType.INT, "baseTextureAndroidResourceId"), R.id.material_base_texture_scale to Pair(RegisteredAttributeType.FLOAT, "baseTextureScale"))
    val attributeNames_ = arrayOf("repeatU", "repeatV", "offsetU", "offsetV", "baseColor", "metallicInternal", "roughnessInternal", "unlit", "alphaMode", "shader", "baseTextureAndroidResourceId", "baseTextureScale")

    /**
     * Lives in the companion, so one map serves every Material; it holds both raw resource-id keys
     * and combined id-and-scale keys.
     */
    private val sceneTextureCache = HashMap<Int, SceneTexture>()
    
    // Generate prototype attribute data:
    val repeatUId = R.id.material_repeat_u
    val repeatVId = R.id.material_repeat_v
    val offsetUId = R.id.material_offset_u
    val offsetVId = R.id.material_offset_v
    val baseColorId = R.id.material_base_color
    val metallicInternalId = R.id.material_metallic_internal
    val roughnessInternalId = R.id.material_roughness_internal
    val unlitId = R.id.material_unlit
    val alphaModeId = R.id.material_alpha_mode
    val shaderId = R.id.material_shader
    val baseTextureAndroidResourceIdId = R.id.material_base_texture_android_resource_id
    val baseTextureScaleId = R.id.material_base_texture_scale
    
    val repeatUData = FloatAttributeData(repeatUId)
    val repeatVData = FloatAttributeData(repeatVId)
    val offsetUData = FloatAttributeData(offsetUId)
    val offsetVData = FloatAttributeData(offsetVId)
    val baseColorData = Color4AttributeData(baseColorId)
    val metallicInternalData = FloatAttributeData(metallicInternalId)
    val roughnessInternalData = FloatAttributeData(roughnessInternalId)
    val unlitData = BooleanAttributeData(unlitId)
    val alphaModeData = IntAttributeData(alphaModeId)
    val shaderData = StringAttributeData(shaderId)
    val baseTextureAndroidResourceIdData = IntAttributeData(baseTextureAndroidResourceIdId)
    val baseTextureScaleData = FloatAttributeData(baseTextureScaleId)

    /**
     * Because generateSceneMaterial checks the raw resource id first, a texture registered here
     * wins for that id whatever baseTextureScale is set.
     */
    fun registerSceneTexture(key: Int, texture: SceneTexture) {
      sceneTextureCache[key] = texture
    }

    /**
     * After clearing, the next generateSceneMaterial call for a resource id loads the texture
     * again.
     */
    internal fun clearSceneTextureCache() {
      sceneTextureCache.clear()
    }
  }

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Kotlin runs initializers in declaration order, so the 12-slot layout is set up before the
   * attribute delegates below are created.
   */
  init {
    initLayout(12)
  }

  // Per instance attribute data:
  var repeatU: Float by FloatAttribute(repeatUId, this, 0, repeatU)
  /**
   * Each delegate pairs an attribute id with its slot index and takes the constructor argument of
   * the same name as its starting value.
   */
  var repeatV: Float by FloatAttribute(repeatVId, this, 1, repeatV)
  var offsetU: Float by FloatAttribute(offsetUId, this, 2, offsetU)
  var offsetV: Float by FloatAttribute(offsetVId, this, 3, offsetV)
  var baseColor: Color4 by Color4Attribute(baseColorId, this, 4, baseColor)
  var metallicInternal: Float by FloatAttribute(metallicInternalId, this, 5, metallicInternal)
  var roughnessInternal: Float by FloatAttribute(roughnessInternalId, this, 6, roughnessInternal)
  var unlit: Boolean by BooleanAttribute(unlitId, this, 7, unlit)
  var alphaMode: Int by IntAttribute(alphaModeId, this, 8, alphaMode)
  var shader: String by StringAttribute(shaderId, this, 9, shader)
  var baseTextureAndroidResourceId: Int by IntAttribute(baseTextureAndroidResourceIdId, this, 10, baseTextureAndroidResourceId)
  var baseTextureScale: Float by FloatAttribute(baseTextureScaleId, this, 11, baseTextureScale)

  override fun typeID(): Int {
    return id
  }

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  /**
   * The getter clamps and the setter stores the raw value, so setting 1.4 keeps 1.4 in
   * metallicInternal while metallic reads 1.0.
   */
  var metallic: Float
     get() = metallicInternal.coerceIn(0f, 1f)
     set(value) {
       metallicInternal = value
     }

  /**
   * Clamped the same way as metallic, so a stored -0.2 reads as 0.0.
   */
  var roughness: Float
     get() = roughnessInternal.coerceIn(0f, 1f)
     set(value) {
       roughnessInternal = value
     }

  // Textures are looked up first by resource id (registered textures), then by
  // resource id combined with the texture scale; a miss loads the resource.
  // ctx is only required for the from loaded tex resource
  fun generateSceneMaterial(entity: Entity, ctx: Context) : SceneMaterial {
      // stash all the values locally
      val baseTextureAndroidResId = baseTextureAndroidResourceId
      // Every attribute is read once through its delegate, so the rest of the method works from a
      // single set of values.
      val baseTextureScaleCache = baseTextureScale
      val baseColorCache = baseColor
      val repeatUCache = repeatU
      val repeatVCache = repeatV
      val offsetUCache = offsetU
      val offsetVCache = offsetV
      val roughnessCache = roughness
      val metallicCache = metallic
      val unlitCache = unlit
      val shaderCache = shader
      val alphaModeCache = alphaMode
      var mat : SceneMaterial
      // A nonzero resource id takes the texture path and never uses baseColor; the default 0
      // builds a solid-color texture instead.
      if(baseTextureAndroidResId != 0) {
          var sceneTexture = sceneTextureCache.get(baseTextureAndroidResId)
              ?: run {
                  // Int arithmetic wraps on overflow. With resource id 5 and scale 1f, whose
                  // hashCode is its float bits 1065353216, the key is 5 * 31 + 1065353216 =
                  // 1065353371.
                  val key = baseTextureAndroidResId * 31 + baseTextureScaleCache.hashCode()
                  sceneTextureCache.get(key)
                      ?: run {
                          // A scale of exactly 1.0 uses the short overload, and any other scale is
                          // passed through together with two null arguments.
                          val newTexture = if (baseTextureScaleCache != 1.0f)
                              SceneTexture.fromResource(
                                  ctx,
                                  baseTextureAndroidResId,
                                  null,
                                  null,
                                  baseTextureScaleCache
                              )
                          else
                              SceneTexture.fromResource(ctx, baseTextureAndroidResId)
                          // Stored only under the combined key, so the raw-id slot is filled only
                          // by registerSceneTexture.
                          sceneTextureCache.put(key, newTexture)
                          return@run newTexture
                      }
              }
          // alphaMode holds an AlphaMode ordinal; a value outside the enum's range makes this
          // indexing throw.
          mat = SceneMaterial(sceneTexture, AlphaMode.values()[alphaModeCache], shaderCache)
      }
      else {
          // Color.valueOf takes float components, so the Color4 channels pass straight through in
          // RGBA order.
          val sceneTexture = SceneTexture(
              Color.valueOf(
                  baseColorCache.red,
                  baseColorCache.green,
                  baseColorCache.blue,
                  baseColorCache.alpha
              )
          )
          mat = SceneMaterial(sceneTexture, AlphaMode.values()[alphaMode], shader)
      }
      // Applied after construction on both paths, so the texture and non-texture materials get the
      // same UV settings.
      mat.setRepeat(repeatUCache, repeatVCache, offsetUCache, offsetVCache)
      // Uses the clamped roughness and metallic values, so the material always receives numbers in
      // the range 0 to 1.
      mat.setRoughnessMetallicness(roughnessCache, metallicCache)
      // setUnlit is called only for true; when unlit is false, the material keeps whatever it had
      // at construction.
      if (unlitCache) {
          mat.unlit = true
      }
      return mat
  }
}
