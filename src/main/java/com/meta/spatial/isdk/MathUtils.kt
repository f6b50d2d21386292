/*
 * Provides float and vector helpers: linear interpolation, sRGB-to-linear color conversion and a
 * Resize group for resizing a panel by dragging its corners. The inputs and outputs of the Resize
 * functions line up as a pipeline. A pointer ray becomes a point on a plane, a local drag delta at
 * one corner becomes a wanted size, that size is clamped and then eased frame by frame, and the
 * eased size becomes a scale. All functions are pure, so the caller holds state such as the
 * running smoothed size.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal object MathUtils {
  /**
   * fraction is not clamped: 0 gives start, 1 gives end, and lerp(2, 4, 1.5) extrapolates to 5.
   */
  fun lerp(start: Float, end: Float, fraction: Float): Float {
    return start + fraction * (end - start)
  }

  // for standard/gamma RGB colors, before gamma correction for displays (e.g. sRGB, Adobe RGB)
  fun standardToLinearFloat(standardFloat: Float): Float {
    // Inputs at or below the threshold are divided linearly, so 0.02 gives about 0.00155; above it
    // the power curve applies, and 1.0 maps to exactly 1.0.
    return if (standardFloat <= 0.04045f) (standardFloat / 12.92f)
    else ((standardFloat + 0.055f) / 1.055f).pow(2.4f)
  }

  fun standardToLinearRGBA(standardRGBA: Vector4): Vector4 {
    return Vector4(
        standardToLinearFloat(standardRGBA.x),
        standardToLinearFloat(standardRGBA.y),
        standardToLinearFloat(standardRGBA.z),
        standardRGBA.w)
  }

  internal object Resize {
    /**
     * Lower bound for each smoothing step, so easing reaches the target in a finite number of
     * frames instead of creeping toward it.
     */
    private const val MINIMUM_STEP_SIZE_METERS = 0.001f

    /**
     * Projects a ray onto a plane defined by a point and normal. Calculates the intersection
     * between the ray and the plane. All input vectors are expected to be in the same coordinate
     * space.
     *
     * @param rayOrigin The origin point of the ray in world space.
     * @param rayDirection The direction vector of the ray in world space (should be normalized).
     * @param planePoint A point that lies on the plane in world space.
     * @param planeNormal The normal vector of the plane (should be normalized).
     * @return The intersection point between the ray and plane, or null if:
     * - The ray is parallel to the plane (denominator near zero)
     * - The intersection point lies behind the ray origin (negative parameter t)
     */
    fun projectRayOntoPlane(
        rayOrigin: Vector3,
        rayDirection: Vector3,
        planePoint: Vector3,
        planeNormal: Vector3,
    ): Vector3? {
      val denominator =
          rayDirection.x * planeNormal.x +
              rayDirection.y * planeNormal.y +
              rayDirection.z * planeNormal.z
      // The denominator is the dot product of direction and normal; near zero the ray is parallel
      // or nearly so, and t would be huge.
      if (abs(denominator) < 0.0001f) {
        return null
      }
      val w = Vector3(planePoint.x - rayOrigin.x, planePoint.y - rayOrigin.y, planePoint.z - rayOrigin.z)
      val numerator = w.x * planeNormal.x + w.y * planeNormal.y + w.z * planeNormal.z
      // Example: origin (0,0,0), direction (0,0,1), plane point (0,0,2) and normal (0,0,1) give t
      // = 2 and the hit (0,0,2); flipping the normal negates both dot products, so t does not
      // change.
      val t = numerator / denominator
      if (t < 0) {
        return null
      }
      // Because t divides by the direction's length, a direction that is not normalized still
      // yields the same hit point.
      val intersectionOffset = Vector3(rayDirection.x * t, rayDirection.y * t, rayDirection.z * t)
      return Vector3(
          rayOrigin.x + intersectionOffset.x,
          rayOrigin.y + intersectionOffset.y,
          rayOrigin.z + intersectionOffset.z)
    }

    /**
     * Calculates the target dimensions based on the local delta and the corner being dragged.
     *
     * @param localDelta The delta of the ray origin in the panel's local space.
     * @param corner The corner being dragged.
     * @return The target dimensions.
     */
    fun calculateTargetDimensions(
        localDelta: Vector3,
        corner: HandleSegmentType,
        sensitivity: Float,
        baseDimensions: Vector2,
        startScale: Vector3,
        preserveAspectRatio: Boolean,
    ): Vector2 {
      // Signs make dragging a corner away from the panel grow it: left corners negate x and bottom
      // corners negate y, so TOP_LEFT with delta (-0.1, 0.05) and sensitivity 1 gives (0.1, 0.05).
      // Segments that are not corners return the starting size.
      val (xMetersOffset, yMetersOffset) =
          when (corner) {
            HandleSegmentType.RESIZE_CORNER_TOP_LEFT ->
                Pair(-localDelta.x * sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_TOP_RIGHT ->
                Pair(localDelta.x * sensitivity, localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT ->
                Pair(-localDelta.x * sensitivity, -localDelta.y * sensitivity)
            HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT ->
                Pair(localDelta.x * sensitivity, -localDelta.y * sensitivity)
            else -> Pair(0f, 0f)
          }
      // Offsets are added to the size at drag start, so localDelta is treated as the total drag
      // since the start.
      val currentWidth = baseDimensions.x * startScale.x
      val currentHeight = baseDimensions.y * startScale.y

      return if (preserveAspectRatio) {
        // The summed offsets are split in the base aspect proportion: a 2x1 base gives shares of
        // 2/3 and 1/3, so a sum of 0.3 adds 0.2 to width and 0.1 to height; the ratio stays exact
        // only when startScale.x equals startScale.y.
        val uniformResizeInMeters = xMetersOffset + yMetersOffset
        val aspectRatio = baseDimensions.x / baseDimensions.y
        val xRatioScaled = aspectRatio / (aspectRatio + 1)
        val yRatioScaled = 1 / (aspectRatio + 1)
        val xContribution = xRatioScaled * uniformResizeInMeters
        val yContribution = yRatioScaled * uniformResizeInMeters
        Vector2(currentWidth + xContribution, currentHeight + yContribution)
      } else {
        Vector2(currentWidth + xMetersOffset, currentHeight + yMetersOffset)
      }
    }

    /**
     * Clamps the calculated dimensions to the configured bounds.
     *
     * @param targetDimensions The dimensions calculated from drag deltas.
     * @param minDimensions The minimum allowed dimensions.
     * @param maxDimensions The maximum allowed dimensions.
     * @param aspectRatio When not null, the dimensions are clamped with a uniform scale.
     * @return The clamped dimensions.
     */
    fun clampDimensionsToBounds(
        targetDimensions: Vector2,
        minDimensions: Vector2,
        maxDimensions: Vector2,
        aspectRatio: Float?,
        baseDimensions: Vector2,
    ): Vector2 {
      val minW = minDimensions.x
      val maxW = maxDimensions.x
      val minH = minDimensions.y
      val maxH = maxDimensions.y

      return if (aspectRatio != null) {
        // Compute potential uniform scale factors from each axis
        val widthScaleFactor = targetDimensions.x / baseDimensions.x
        val heightScaleFactor = targetDimensions.y / baseDimensions.y
        // Averages the per-axis scales: a 2.2x1.0 target on a 2x1 base gives 1.1 and 1.0, so 1.05.
        val targetScaleFactor = (widthScaleFactor + heightScaleFactor) / 2f

        // Convert min/max into scale bounds
        val minScaleFactor = maxOf(minW / baseDimensions.x, minH / baseDimensions.y)
        val maxScaleFactor = minOf(maxW / baseDimensions.x, maxH / baseDimensions.y)

        // Clamp the uniform scale factor
        val clampedScale = max(minScaleFactor, min(maxScaleFactor, targetScaleFactor))

        // Reconstruct dimensions using baseDimensions and the clamped scale
        Vector2(baseDimensions.x * clampedScale, baseDimensions.y * clampedScale)
      } else {
        val clampedW = max(minW, min(maxW, targetDimensions.x))
        val clampedH = max(minH, min(maxH, targetDimensions.y))
        Vector2(clampedW, clampedH)
      }
    }

    /**
     * Takes the given target dimensions and the last smoothed dimensions to apply a smooth easing.
     *
     * @param targetDimensions The dimensions calculated from drag deltas.
     * @return The smoothed dimensions.
     */
    fun applySmoothingToDimensions(
        targetDimensions: Vector2,
        currentSmoothedDimensions: Vector2,
        deltaTimeSeconds: Float,
        decayCoefficient: Float,
    ): Vector2 {
      // Exponential decay makes the result independent of frame rate. A coefficient of 10 with dt
      // 0.016 gives about 0.148, while dt 0 gives 0, which makes calculateLazyDimension snap to
      // the target.
      val smoothingFactor = 1.0f - exp(-decayCoefficient * deltaTimeSeconds)

      val smoothedWidth =
          calculateLazyDimension(targetDimensions.x, currentSmoothedDimensions.x, smoothingFactor)

      val smoothedHeight =
          calculateLazyDimension(targetDimensions.y, currentSmoothedDimensions.y, smoothingFactor)

      return Vector2(smoothedWidth, smoothedHeight)
    }

    /**
     * Calculates the new scale vector based on target dimensions, base dimensions, and starting
     * state.
     *
     * @param smoothedDimensions The smoothed dimensions.
     * @param baseDimensions The base dimensions.
     * @param startScaleZ The starting scale Z.
     * @param preserveAspectRatio Whether to preserve the aspect ratio.
     * @return The new scale vector.
     */
    fun calculateScaleFromDimensions(
        smoothedDimensions: Vector2,
        baseDimensions: Vector2,
        startScaleZ: Float,
        preserveAspectRatio: Boolean,
    ): Vector3 {
      // Scale is size divided by base, so base times scale gives back the size; z keeps the
      // starting depth scale.
      val newScaleX = smoothedDimensions.x / baseDimensions.x
      val newScaleY = smoothedDimensions.y / baseDimensions.y
      return if (preserveAspectRatio) {
        val uniformScale = (newScaleX + newScaleY) / 2f
        Vector3(uniformScale, uniformScale, startScaleZ)
      } else {
        Vector3(newScaleX, newScaleY, startScaleZ)
      }
    }

    // Steps toward the target by at least the minimum step; snaps to the target when the step is
    // zero or would overshoot.
    private fun calculateLazyDimension(
        target: Float,
        current: Float,
        smoothingFactor: Float,
    ): Float {
      val difference = target - current
      // Example: target 1.0, current 0.9 and factor 0.148 give a step of 0.0148, so the result is
      // 0.9148.
      val rawUpdate = difference * smoothingFactor
      val minUpdate =
          when {
            rawUpdate > 0 -> max(rawUpdate, MINIMUM_STEP_SIZE_METERS)
            rawUpdate < 0 -> min(rawUpdate, -MINIMUM_STEP_SIZE_METERS)
            else -> rawUpdate
          }

      // A step at least as large as the remaining gap snaps to the target, and so does a zero
      // step. From 0.9995, the 0.001 minimum step exceeds the 0.0005 gap, so the result is exactly
      // 1.0.
      val isOvershooting = if (minUpdate != 0F) abs(minUpdate) >= abs(difference) else true
      return if (isOvershooting) target else (current + minUpdate)
    }
  }
}
