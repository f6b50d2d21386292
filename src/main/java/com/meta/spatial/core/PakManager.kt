package com.meta.spatial.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.jvm.JvmStatic

/**
 * Public facade for the Spatial SDK pak asset manager.
 *
 * Groups lifecycle methods (mount/unmount), security configuration
 * (signature key + schema ceiling), zero-copy delivery paths
 * (mapWhole / openAssetFileDescriptor / getEntryRegion), and generic
 * stream helpers into one typed surface over the native bindings.
 */
object PakManager {

  // --- Mount lifecycle ----------------------------------------------------

  /**
   * Outcome of a mount attempt, decoded from the native result code.
   * Codes without a matching entry map to [Unknown].
   */
  enum class MountStatus(val code: Int) {
    Ok(0),
    AlreadyMounted(1),
    OpenFailed(2),
    ManifestMissing(3),
    ManifestInvalid(4),
    SchemaTooNew(5),
    SchemaTooOld(6),
    EntryTooLarge(7),
    AggregateTooLarge(8),
    UnsafeEntryPath(9),
    EntryNameTooLong(10),
    SignatureKeyMissing(11),
    SignatureMissing(12),
    SignatureInvalid(13),
    EntryCrcMismatch(14),
    Unknown(-1);

    val isOk: Boolean
      get() = this == Ok

    companion object {
      fun fromCode(code: Int): MountStatus =
          entries.firstOrNull { it.code == code } ?: Unknown
    }
  }

  /** Mount the pak at [absPath] under virtual root [name]. */
  fun mount(name: String, absPath: String): MountStatus =
      MountStatus.fromCode(nativeMount(name, absPath))

  /** Mount the pak [file] under virtual root [name]. */
  fun mount(
      name: String,
      file: File,
  ): MountStatus = mount(name, file.absolutePath)

  /**
   * Unmount a previously mounted pak. Returns false if [name] was not
   * mounted (use [isMounted] to disambiguate).
   */
  fun unmount(name: String): Boolean = nativeUnmount(name)

  /** True if a pak is currently mounted under [name]. */
  fun isMounted(name: String): Boolean = nativeIsMounted(name)

  // --- Schema version ceilings -------------------------------------------

  /** Set the maximum accepted schema version for pak files. */
  fun setSchemaCeiling(ceiling: Long) {
    nativeSetSchemaCeiling(ceiling)
  }

  // --- Integrity ----------------------------------------------------------

  /** Supply the key used to verify pak signatures at mount time. */
  fun setSignatureKey(key: ByteArray) {
    nativeSetSignatureKey(key)
  }

  /** True when a signature key has been installed via [setSignatureKey]. */
  fun hasSignatureKey(): Boolean = nativeHasSignatureKey()

  // --- Asset reads --------------------------------------------------------

  /** Returns true if the asset referenced by [uri] exists. */
  fun exists(uri: String): Boolean = nativeExists(uri)

  /** Read the bytes backing [uri], or null if it cannot be read. */
  fun readWhole(uri: String): ByteArray? = nativeReadWhole(uri)

  /**
   * Returns the on-disk region backing [uri] (file path + offset + size),
   * or null. Callers use this to create MappedByteBuffers or
   * AssetFileDescriptors.
   */
  fun getEntryRegion(uri: String): EntryRegion? = nativeGetEntryRegion(uri)

  /** Create a read-only MappedByteBuffer over [uri]'s on-disk region, or null. */
  @Throws(IOException::class)
  fun mapWhole(uri: String): MappedByteBuffer? {
    val region = getEntryRegion(uri) ?: return null
    if (!region.isStore) return null
    return RandomAccessFile(region.filePath, "").use { raf ->
      raf.channel.map(FileChannel.MapMode.READ_ONLY, region.offset, region.size)
    }
  }

  /** Create an AssetFileDescriptor over [uri]'s on-disk region, or null. */
  @Throws(FileNotFoundException::class)
  fun openAssetFileDescriptor(uri: String): AssetFileDescriptor? {
    val region = getEntryRegion(uri) ?: return null
    if (!region.isStore) return null
    val pfd =
        android.os.ParcelFileDescriptor.open(
            File(region.filePath),
            android.os.ParcelFileDescriptor.MODE_READ_ONLY,
        )
    return AssetFileDescriptor(pfd, region.offset, region.size)
  }

  /**
   * Read up to [count] bytes from [uri] starting at [srcOffset] into
   * [dst][dstOffset]. Returns the native result.
   */
  fun readChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int =
      nativeReadChunk(uri, dst, dstOffset, srcOffset, count)

  /** Mappable on-disk region describing a pak entry. */
  data class EntryRegion(
      val filePath: String,
      val offset: Long,
      val size: Long,
      val isStore: Boolean,
  )

  // --- URI utilities ------------------------------------------------------

  /**
   * Open a stream for [uri]. Supports the apk, pak and file schemes;
   * a URI without a scheme is opened as an APK asset.
   */
  @Throws(IOException::class)
  fun openInputStream(context: Context, uri: Uri): InputStream {
    return when (uri.scheme) {
      SCHEME_APK -> {
        val assetPath = (uri.path ?: "").trimStart(*charArrayOf())
        context.assets.open(assetPath)
      }
      "pak" -> {
        val uriString = uri.toString()
        mapWhole(uriString)?.let { buf ->
          MappedByteBufferInputStream(buf)
        } ?: readWhole(uriString)?.let { ByteArrayInputStream(it) }
            ?: throw FileNotFoundException("pak entry not found: $uri")
      }
      SCHEME_FILE -> {
        context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("file:// open returned null: $uri")
      }
      null -> context.assets.open(uri.toString())
      else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
    }
  }

  /** Returns true if the asset referenced by [uri] exists. */
  fun exists(context: Context, uri: Uri): Boolean {
    return when (uri.scheme) {
      SCHEME_APK ->
          try {
            context.assets.open((uri.path ?: "").trimStart(*charArrayOf())).use { true }
          } catch (e: IOException) {
            false
          }
      "pak" -> exists(uri.toString())
      SCHEME_FILE -> uri.path?.let { File(it).exists() } ?: false
      null ->
          try {
            context.assets.open(uri.toString()).use { true }
          } catch (e: IOException) {
            false
          }
      else -> false
    }
  }

  /** Rewrite a prefixed [uri] so that it addresses the pak [pakName]. */
  fun qualify(pakName: String, uri: String): String {
    if (!uri.startsWith(SCHEME_PAK)) return uri
    val remainder = uri.substring(8)
    return "$SHORTHAND_PREFIX$pakName/$remainder"
  }

  private const val SCHEME_FILE = "file"
  private const val SCHEME_APK = "apk"
  private const val SHORTHAND_PREFIX = ""
  private const val SCHEME_PAK = ""

  // --- Native bindings ----------------------------------------------------

  @JvmStatic private external fun nativeMount(name: String, absPath: String): Int

  @JvmStatic private external fun nativeUnmount(name: String): Boolean

  @JvmStatic private external fun nativeIsMounted(name: String): Boolean

  @JvmStatic private external fun nativeSetSchemaCeiling(ceiling: Long)

  @JvmStatic private external fun nativeSetSignatureKey(key: ByteArray)

  @JvmStatic private external fun nativeHasSignatureKey(): Boolean

  @JvmStatic private external fun nativeExists(uri: String): Boolean

  @JvmStatic private external fun nativeReadWhole(uri: String): ByteArray?

  @JvmStatic private external fun nativeGetEntryRegion(uri: String): EntryRegion?

  @JvmStatic
  private external fun nativeReadChunk(
      uri: String,
      dst: ByteArray,
      dstOffset: Int,
      srcOffset: Long,
      count: Int,
  ): Int
}
