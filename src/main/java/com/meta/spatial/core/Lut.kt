/*
 * Builds a color lookup table as a flat cube of packed colors. Entries come from setMapping, from
 * a strip bitmap via fromBitmap, or from per-channel scaling via fromScale, and all three fill the
 * same table array.
 */
package com.meta.spatial.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.IOException

class Lut(val dimension: Int = 16) {
  /**
   * Holds dimension cubed entries. Each entry is a color int with red in the lowest byte and blue
   * in bits 16 to 23.
   */
  val table: IntArray = IntArray(dimension * dimension * dimension)

  init {
    if (!(dimension == 16 || dimension == 32)) {
      throw AssertionError("Assertion failed")
    }
  }

  @Throws(Exception::class)
  fun setMapping(srcR: Int, srcG: Int, srcB: Int, toR: Int, toG: Int, toB: Int) {
    if (srcR < 0 || srcR > dimension - 1)
        throw Exception("srcR = $srcR is out of range of 0..${dimension-1}")
    if (srcG < 0 || srcG > dimension - 1)
        throw Exception("srcG = $srcG is out of range of 0..${dimension-1}")
    if (srcB < 0 || srcB > dimension - 1)
        throw Exception("srcB = $srcB is out of range of 0..${dimension-1}")
    // Red varies fastest: with dimension 16, source (1, 2, 3) lands at 1 + 2*16 + 3*256 = 801.
    val indx = srcR + srcG * dimension + srcB * dimension * dimension
    // Alpha is ignored
    table[indx] = (-16777216) or (toB shl 16) or (toG shl 8) or toR
  }

  companion object {

    /**
     * Create a Lut instance and populate it with data read from a bitmap.
     *
     * @param bitmap LUT image to read and convert
     * @return Lut object, or null if the bitmap could not be converted
     */
    fun fromBitmap(bitmap: Bitmap): Lut? {

        return try {
            val dimension =
                if (bitmap.width == 16 * 16 && bitmap.height == 16) {
                    16
                } else if (bitmap.width == 32 * 32 && bitmap.height == 32) {
                    32
                } else {
                    // This is caught below, so an unsupported size makes fromBitmap return null
                    // instead of throwing.
                    throw Exception("LUT.fromBitmap: bitmap is an unsupported size!")
                }

            val lut = Lut(dimension)
            // With stride equal to the width, pixel (x, y) goes to index y*width + x, so the row
            // is blue and x equals red + green*dimension.
            bitmap.getPixels(lut.table, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            // getPixels yields Android ARGB ints, and this loop swaps red and blue into the
            // setMapping layout while keeping the alpha.
            lut.table.forEachIndexed { i, c ->
              val r = Color.red(c)
              val g = Color.green(c)
              val b = Color.blue(c)
              val a = Color.alpha(c)
              lut.table[i] = (a shl 24) or (b shl 16) or (g shl 8) or r
            }

            lut
        } catch (e: IOException) {
            println("Error reading image file: ${e.message}")
            null
        } catch (e: Exception) {
            println("Error creating LUT: ${e.message}")
            null
        }
    }

    @Throws(Exception::class)
    fun fromScale(scale: Vector3): Lut {
      val lut = Lut()

      var r = 0
      while (r < 16) {
        var g = 0
        while (g < 16) {
          var b = 0
          while (b < 16) {
            // Multiplying by 17 spreads 0..15 over 0..255, so r = 15 with scale.x = 0.5 gives
            // 127.5, which toInt truncates to 127.
            val ro = ((r * 16) + r) * scale.x
            val go = ((g * 16) + g) * scale.y
            val bo = ((b * 16) + b) * scale.z
            lut.setMapping(r, g, b, ro.toInt(), go.toInt(), bo.toInt())
            ++b
          }
          ++g
        }
        ++r
      }
      return lut
    }
  }
}
