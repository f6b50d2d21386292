/*
 * Reads a memory-mapped buffer as a stream, from its position to its limit.
 */
package com.meta.spatial.core

import java.io.InputStream
import java.nio.MappedByteBuffer

class MappedByteBufferInputStream(private val buffer: MappedByteBuffer) : InputStream() {
  override fun read(): Int = if (buffer.hasRemaining()) buffer.get().toInt() and 0xff else -1

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    if (!buffer.hasRemaining()) return -1
    val n = minOf(len, buffer.remaining())
    buffer.get(b, off, n)
    return n
  }

  override fun available(): Int = buffer.remaining()
}
