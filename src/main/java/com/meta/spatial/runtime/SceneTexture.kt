/*
 * Wraps a texture held by native code behind a Long handle, creating it from a size and optional
 * clear color, an Image, a Bitmap, a BitmapDrawable, a single color, an asset file or an Android
 * resource. Every creation path first obtains a handle from native code and then passes it to
 * adopt. adopt records the handle in a NativeState and registers a cleaner that frees it when the
 * wrapper becomes unreachable or destroy is called. Pixel uploads and clears then go through that
 * handle, so adopt must run before any of them. Resource loading decodes or renders to a Bitmap,
 * resizes it when asked, and then reuses the Bitmap constructor.
 */
package com.meta.spatial.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.Image
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Wrapper for a Texture that can be used within the scene.
 *
 * @see loadFile
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneTexture {
  /** @hide */
  private lateinit var state: NativeHandleCleaner.NativeState
  /** @hide */
  private lateinit var cleanupToken: NativeHandleCleaner.Token

  /** Scene texture native handle */
  public val handle: Long
    get() = state.handle

  /**
   * Create a SceneTexture from an existing JNI handle. Used by the static factory methods.
   *
   * @param nativeHandle The native handle to the SceneTexture.
   */
  @Suppress("ImpliedNullableNotNullAssertion")
  private constructor(nativeHandle: Long) {
    // Factory path: the handle already exists in native code, so only ownership and cleanup
    // registration are needed here.
    adopt(nativeHandle)
  }

  /**
   * Creates a scene texture that can be used in a materialHandle.
   *
   * @param width The width of the new texture.
   * @param height The height of the new texture.
   * @param numberOfMips Number of mips.
   * @param samplerConfig SamplerConfig describing filtering and address mode parameters
   * @param color Optional color the new texture is cleared to.
   */
  public constructor(
      width: Int,
      height: Int,
      numberOfMips: Int,
      samplerConfig: SamplerConfig = SamplerConfig(),
      color: Color? = null
  ) {
    // The sampler settings are flattened into their integer filter and mode codes plus the LOD
    // bias, because the native call takes only primitives.
    val nativeHandle =
        nativeCreateTexture(
            width,
            height,
            numberOfMips,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    // Adopting right after creation puts the handle under cleanup before any later step of this
    // constructor runs.
    adopt(nativeHandle)
    // Without a color, the texture keeps whatever contents native creation gives it. With one, the
    // components go through the same native clear that clear() uses.
    if (color != null) {
      nativeClear(
          nativeHandle,
          color.red(),
          color.green(),
          color.blue(),
          color.alpha())
    }
  }

  /**
   * Creates a SceneTexture from an [Image]. The pixels of the first plane are uploaded.
   *
   * @param image The image to create the texture from.
   * @param samplerConfig SamplerConfig describing filtering and address mode parameters
   */
  @Suppress("IgnoringReturnValue")
  public constructor(image: Image, samplerConfig: SamplerConfig = SamplerConfig()) {
    // Only plane 0 is read, so the texture receives the layout of the Image's first plane and the
    // other planes are ignored.
    val planes = image.planes
    val width = image.width
    val height = image.height
    // Row stride can exceed width times bytes per pixel when rows are padded, so it is forwarded
    // instead of being recomputed from width.
    val rowStride = planes[0].rowStride
    val buf = planes[0].buffer
    // The mip count is derived from the image size, so a 256 by 64 image gets 9 levels.
    val nativeHandle =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(nativeHandle)
    // The upload comes after adopt because it needs the handle that adopt has already registered
    // for cleanup.
    nativeUpdate(nativeHandle, buf, width, height, rowStride)
  }

  /**
   * Creates a SceneTexture using a bitmap.
   *
   * @param bitmap The bitmap to update the texture.
   * @param samplerConfig SamplerConfig describing filtering and address mode parameters
   */
  @Suppress("IgnoringReturnValue")
  public constructor(bitmap: Bitmap, samplerConfig: SamplerConfig = SamplerConfig()) {
    val width = bitmap.width
    val height = bitmap.height
    // getRowBytes includes any per-row padding, so height times rowStride is exactly the size
    // copyPixelsToBuffer writes; 100 rows of 400 bytes need 40000 bytes.
    val rowStride = bitmap.getRowBytes()
    // A direct buffer keeps the pixels outside the Java heap, where native code can address them.
    // Because it is a separate copy, the caller may recycle the Bitmap after construction, as
    // fromBitmapWithScaling and fromResource do.
    val byteBuffer = ByteBuffer.allocateDirect(height * rowStride)
    bitmap.copyPixelsToBuffer(byteBuffer)
    val nativeHandle =
        nativeCreateTexture(
            width,
            height,
            calculateMips(width, height),
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(nativeHandle)
    // The stride passed here is the Bitmap's row byte count, which matches the layout
    // copyPixelsToBuffer produced.
    nativeUpdate(nativeHandle, byteBuffer, width, height, rowStride)
  }

  /**
   * Creates a SceneTexture using a drawable.
   *
   * @param drawable The drawable to update the texture. Must be a [BitmapDrawable].
   */
  public constructor(drawable: Drawable?) : this((drawable!! as BitmapDrawable).bitmap)

  /**
   * Creates a SceneTexture using a color.
   *
   * @param color The color value to update the texture.
   * @param samplerConfig SamplerConfig describing filtering and address mode parameters
   */
  @Suppress("IgnoringReturnValue")
  public constructor(color: Color, samplerConfig: SamplerConfig = SamplerConfig()) {
    // A 1 by 1 texture with a single mip level is enough to hold one flat color.
    val nativeHandle =
        nativeCreateTexture(
            1,
            1,
            // A single pixel needs only one mip level.
            1,
            samplerConfig.magFilter.filter,
            samplerConfig.minFilter.filter,
            samplerConfig.mipmapMode.filter,
            samplerConfig.addressModeU.mode,
            samplerConfig.addressModeV.mode,
            samplerConfig.lodBias)
    adopt(nativeHandle)
    // toArgb packs the color into one 32-bit ARGB int for the single pixel.
    nativeUpdateARGB(nativeHandle, color.toArgb())
  }

  /** @hide */
  @Suppress("ImpliedNullableNotNullAssertion")
  private fun adopt(nativeHandle: Long) {
    // Runs once per instance, from each constructor. The NativeState holds the value that the
    // handle property reads, so handle must not be read before this runs.
    this.state = NativeHandleCleaner.NativeState(nativeHandle)
    // The cleanup lambda calls the static nativeDestroyStatic with the handle it is given and
    // never refers to this instance, so registering it does not keep the texture reachable.
    this.cleanupToken =
        NativeHandleCleaner.register(this, this.state, "SceneTexture") { handle ->
          nativeDestroyStatic(handle)
        }
  }

  /**
   * Reads the average color of the texture synchronously.
   *
   * @param outColor FloatArray to store the average color (RGB).
   * @param sampleMipLevel Optional mip level to sample from.
   * @param jitterX Horizontal sampling jitter (0.0 = left edge, 1.0 = right edge).
   * @param jitterY Vertical sampling jitter (0.0 = top edge, 1.0 = bottom edge).
   * @return True if successful, false otherwise.
   */
  public fun readAverageColor(
      outColor: FloatArray,
      sampleMipLevel: Int = -1,
      jitterX: Float = 0.5f,
      jitterY: Float = 0.5f
  ): Boolean {
    // Returns false without a native call when the handle is 0 or the array cannot hold three RGB
    // components; otherwise it returns the native result as is. The defaults sample at the centre
    // (0.5, 0.5), and -1 is passed as the mip level when none is chosen.
    if (handle == 0L || outColor.size < 3) return false
    return nativeReadAverageColor(handle, sampleMipLevel, jitterX, jitterY, outColor)
  }

  /**
   * Updates the SceneTexture using an [ByteBuffer].
   *
   * @param buffer The buffer to update the texture. Read-Only.
   * @param width The width of the buffer.
   * @param height The height of the buffer.
   * @param strideInBytes The stride of the buffer in bytes.
   */
  public fun update(buffer: ByteBuffer, width: Int, height: Int, strideInBytes: Int) {
    // The buffer, size and stride are forwarded unchanged. A stride larger than the packed row
    // length lets padded rows be passed without repacking.
    nativeUpdate(handle, buffer, width, height, strideInBytes)
  }

  /**
   * Clear the SceneTexture with the specified color
   *
   * @param r float value from 0.0 to 1.0 for the Red value
   * @param g float value from 0.0 to 1.0 for the Green value
   * @param b float value from 0.0 to 1.0 for the Blue value
   * @param a float value from 0.0 to 1.0 for the Alpha value
   */
  public fun clear(r: Float, g: Float, b: Float, a: Float) {
    // The components are forwarded without clamping, so callers must keep them within 0.0 to 1.0
    // themselves.
    nativeClear(handle, r, g, b, a)
  }

  /**
   * Destroy the native resource of the [SceneTexture]. Usually handled through the garbage
   * collector.
   */
  public fun destroy() {
    // The isInitialized check covers an instance whose constructor stopped before adopt ran.
    // cleanNow triggers the cleanup registered in adopt, which calls nativeDestroyStatic.
    if (::cleanupToken.isInitialized) {
      cleanupToken.cleanNow()
    }
  }

  /** Scene texture native handle */
  public fun nativeHandle(): Long = handle

  /**
   * Instance native methods receive the handle explicitly as their first argument rather than
   * reading it from the object.
   */
  private external fun nativeUpdate(
      texture: Long,
      buf: ByteBuffer,
      width: Int,
      height: Int,
      stride: Int
  )

  private external fun nativeUpdateARGB(texture: Long, color: Int)

  private external fun nativeClear(
      texture: Long,
      clearRed: Float,
      clearGreen: Float,
      clearBlue: Float,
      clearAlpha: Float
  )

  private external fun nativeReadAverageColor(
      texture: Long,
      sampleMipLevel: Int,
      jitterX: Float,
      jitterY: Float,
      outColor: FloatArray
  ): Boolean

  @Suppress("LongParameterList")
  private external fun nativeCreateTexture(
      w: Int,
      h: Int,
      mips: Int,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float
  ): Long

  companion object {

    /**
     * Fallback edge length used when a Drawable or Bitmap reports no positive size.
     */
    public const val DEFAULT_TEXTURE_SIZE: Int = 256

    /**
     * It is static so the cleaner lambda in adopt can call it without holding a reference to a
     * SceneTexture.
     */
    @JvmStatic
    @DoNotStripNative
    public external fun nativeDestroyStatic(handle: Long)

    /**
     * Counts mip levels by halving each side, clamped at 1, until both reach 1. A 1 by 1 texture
     * gives 1, 256 by 256 gives 9, and 300 by 1 gives 9 (300, 150, 75, 37, 18, 9, 4, 2, 1). A size
     * of 0 is raised to 1 on the first step, so 0 by 0 gives 2.
     */
    public fun calculateMips(w: Int, h: Int): Int {
      var width = w
      var height = h
      var mips = 1
      while (width != 1 || height != 1) {
        width = max(1, width / 2)
        height = max(1, height / 2)
        mips++
      }
      return mips
    }

    @JvmStatic
    private external fun nativeLoadFile(
        assetPath: String,
        magFilter: Int,
        minFilter: Int,
        mipmapMode: Int,
        addressModeU: Int,
        addressModeV: Int,
        lodBias: Float
    ): Long

    /**
     * Creates a scene texture from a file.
     *
     * @param assetPath Relative path to the asset inside of: src/main/assets/.
     * @param samplerConfig Sampler settings. Filtering and address mode. Defaults to
     *   [SamplerConfig].
     */
    @JvmStatic
    @JvmOverloads
    public fun loadFile(
        assetPath: String,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture? {
      // Unlike the constructors, file loading runs entirely in native code, and the asset path is
      // passed as given.
      val handle =
          nativeLoadFile(
              assetPath,
              samplerConfig.magFilter.filter,
              samplerConfig.minFilter.filter,
              samplerConfig.mipmapMode.filter,
              samplerConfig.addressModeU.mode,
              samplerConfig.addressModeV.mode,
              samplerConfig.lodBias)
      // Only a nonzero handle is wrapped, so the private constructor never adopts 0, and a failed
      // load yields null instead of an exception.
      if (handle != 0L) {
        return SceneTexture(handle)
      }
      return null
    }

    /**
     * Creates a scene texture from a resource.
     *
     * @param context The application context.
     * @param resourceId The resource id of the drawable.
     * @param targetWidth Optional target width for scaling. Must be positive if provided.
     * @param targetHeight Optional target height for scaling. Must be positive if provided.
     * @param scale Optional scale factor. Must be positive if provided.
     * @param samplerConfig Sampler settings. Filtering and address mode. Defaults to
     *   [SamplerConfig].
     * @return SceneTexture instance
     * @throws IllegalArgumentException if resource cannot be loaded
     */
    @JvmStatic
    @JvmOverloads
    public fun fromResource(
        context: Context,
        resourceId: Int,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        scale: Float? = null,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture {
      // The size arguments are checked up front, so invalid values fail with
      // IllegalArgumentException before any decoding or drawing starts.
      targetWidth?.let { require(it > 0) { "targetWidth must be positive, got $it" } }
      targetHeight?.let { require(it > 0) { "targetHeight must be positive, got $it" } }
      scale?.let { require(it > 0f) { "scale must be positive, got $it" } }

      // Step 1: Try to load as a bitmap resource directly.
      val options = BitmapFactory.Options().apply { inScaled = false }
      // inScaled = false keeps the encoded pixel size instead of scaling to screen density, so the
      // target sizes and scale apply to real pixel dimensions. decodeResource returns null for
      // resources it cannot decode, such as vector drawables, which then take the Drawable path.
      BitmapFactory.decodeResource(context.resources, resourceId, options)?.let { bitmap ->
        return fromBitmapWithScaling(bitmap, targetWidth, targetHeight, scale, samplerConfig)
      }

      // Step 2: Fall back to the Drawable path for resources that cannot be decoded as a Bitmap.
      val drawable =
          context.getDrawable(resourceId)
              ?: throw IllegalArgumentException(
                  "Failed to load resource $resourceId. Ensure it is a valid drawable resource.")

      // Render the drawable at the computed size
      val bitmap = drawableToBitmap(drawable, targetWidth, targetHeight, scale)
      // The constructor copies the pixels into its own buffer, so the temporary Bitmap can be
      // recycled right away.
      val texture = SceneTexture(bitmap, samplerConfig)
      bitmap.recycle()
      return texture
    }

    /**
     * Helper to convert any Drawable to a Bitmap. Renders at the target size, the scaled intrinsic
     * size or the intrinsic size, using the Drawable's draw method.
     */
    private fun drawableToBitmap(
        drawable: Drawable,
        targetWidth: Int?,
        targetHeight: Int?,
        scale: Float?
    ): Bitmap {
      // Determine base dimensions
      val intrinsicWidth = drawable.intrinsicWidth
      val intrinsicHeight = drawable.intrinsicHeight

      // Drawables without a natural size, such as a plain color, report -1 here, so they fall back
      // to DEFAULT_TEXTURE_SIZE.
      val baseWidth = if (intrinsicWidth > 0) intrinsicWidth else DEFAULT_TEXTURE_SIZE
      val baseHeight = if (intrinsicHeight > 0) intrinsicHeight else DEFAULT_TEXTURE_SIZE

      // Calculate final dimensions
      val finalWidth: Int
      val finalHeight: Int

      // An explicit target size wins only when both sides are given; one side alone is ignored,
      // and scale is tried next. Intrinsic 100 by 50 with scale 0.5 gives 50 by 25, while scale
      // 0.001 gives 0, which is raised to 1 by 1.
      if (targetWidth != null && targetHeight != null) {
        finalWidth = targetWidth
        finalHeight = targetHeight
      } else if (scale != null) {
        finalWidth = (baseWidth * scale).toInt().coerceAtLeast(1)
        finalHeight = (baseHeight * scale).toInt().coerceAtLeast(1)
      } else {
        finalWidth = baseWidth
        finalHeight = baseHeight
      }
      // Render at correct dimensions using Drawable.draw()
      val bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      // Setting the bounds to the whole bitmap makes the drawable stretch to fill it, since draw
      // renders within those bounds.
      drawable.setBounds(0, 0, finalWidth, finalHeight)
      drawable.draw(canvas)
      return bitmap
    }

    /**
     * Creates a scene texture from a bitmap with optional scaling.
     *
     * @param originalBitmap The original bitmap.
     * @param targetWidth Optional target width, used together with targetHeight.
     * @param targetHeight Optional target height, used together with targetWidth.
     * @param scale Optional scale factor.
     * @param samplerConfig Sampler settings. Filtering and address mode.
     * @return SceneTexture instance
     */
    @JvmStatic
    public fun fromBitmapWithScaling(
        originalBitmap: Bitmap,
        targetWidth: Int?,
        targetHeight: Int?,
        scale: Float?,
        samplerConfig: SamplerConfig
    ): SceneTexture {

      // Determine base dimensions
      val baseWidth = if (originalBitmap.width > 0) originalBitmap.width else DEFAULT_TEXTURE_SIZE
      val baseHeight =
          if (originalBitmap.height > 0) originalBitmap.height else DEFAULT_TEXTURE_SIZE

      // Calculate final dimensions
      val finalWidth: Int
      val finalHeight: Int

      // The size rules match drawableToBitmap: both targets first, then scale, then the bitmap's
      // own size. A 512 by 256 bitmap with scale 0.25 becomes 128 by 64.
      if (targetWidth != null && targetHeight != null) {
        finalWidth = targetWidth
        finalHeight = targetHeight
      } else if (scale != null) {
        finalWidth = (baseWidth * scale).toInt().coerceAtLeast(1)
        finalHeight = (baseHeight * scale).toInt().coerceAtLeast(1)
      } else {
        finalWidth = baseWidth
        finalHeight = baseHeight
      }

      // Determine if we need to scale
      val needsScaling =
          originalBitmap.width != finalWidth || originalBitmap.height != finalHeight

      // When the size already matches, the original is used as is and no extra bitmap is
      // allocated.
      val bitmapToUse =
          if (needsScaling) {
            // Passing true for filter smooths the result with bilinear filtering instead of
            // nearest-neighbour sampling.
            Bitmap.createScaledBitmap(originalBitmap, finalWidth, finalHeight, true)
          } else {
            originalBitmap
          }

      // Create scene texture from the bitmap
      val texture = SceneTexture(bitmapToUse, samplerConfig)

      // Clean up scaled bitmap if we created one
      if (bitmapToUse != originalBitmap) {
        // Only the scaled copy made here is recycled; originalBitmap belongs to the caller and
        // stays usable.
        bitmapToUse.recycle()
      }
      return texture
    }

    @Deprecated("Use SceneTexture constructor and SceneTexture.update instead.")
    public fun createFromPlatformImage(
        w: Int,
        h: Int,
        mips: Int,
        platformImage: Long,
        samplerConfig: SamplerConfig = SamplerConfig()
    ): SceneTexture {
      // Always throws, whatever the arguments. Callers must construct a SceneTexture and upload
      // pixels with update instead.
      throw UnsupportedOperationException(
          "createFromPlatformImage is deprecated. Use SceneTexture constructor and SceneTexture.update instead.")
    }
  }
}
