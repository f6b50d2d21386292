/*
 * Stand-in for the engine's pak asset manager behind PakManager (libMetaSpatialSDK). A pak is
 * read as a zip archive; "pak://<name>/<entry>" addresses an entry of the pak mounted as <name>.
 * Entries are read whole (no mapped regions); the signature key is only kept.
 */
package com.meta.spatial.core

import java.io.IOException
import java.util.zip.ZipFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PakManager::class)
class ShadowPakManager {
  companion object {
    private val mounted = HashMap<String, ZipFile>()
    private var signatureKey: ByteArray? = null

    private fun bytes(uri: String): ByteArray? {
      val path = uri.substringAfter("://")
      val zip = mounted[path.substringBefore('/')] ?: return null
      val entry = zip.getEntry(path.substringAfter('/')) ?: return null
      return zip.getInputStream(entry).use { it.readBytes() }
    }

    @JvmStatic
    @Implementation
    fun nativeMount(name: String, absPath: String): Int {
      if (name in mounted) return PakManager.MountStatus.AlreadyMounted.code
      return try {
        mounted[name] = ZipFile(absPath)
        PakManager.MountStatus.Ok.code
      } catch (e: IOException) {
        PakManager.MountStatus.OpenFailed.code
      }
    }

    @JvmStatic
    @Implementation
    fun nativeUnmount(name: String): Boolean = mounted.remove(name)?.also { it.close() } != null

    @JvmStatic @Implementation fun nativeIsMounted(name: String): Boolean = name in mounted

    @JvmStatic
    @Implementation
    fun nativeSetSignatureKey(key: ByteArray) {
      signatureKey = key.copyOf()
    }

    @JvmStatic @Implementation fun nativeHasSignatureKey(): Boolean = signatureKey != null

    @JvmStatic @Implementation fun nativeExists(uri: String): Boolean = bytes(uri) != null

    @JvmStatic @Implementation fun nativeReadWhole(uri: String): ByteArray? = bytes(uri)

    @JvmStatic
    @Implementation
    fun nativeReadChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int {
      val all = bytes(uri) ?: return -1
      val n = minOf(count.toLong(), all.size - srcOffset).toInt().coerceAtLeast(0)
      System.arraycopy(all, srcOffset.toInt(), dst, dstOffset, n)
      return n
    }
  }
}
