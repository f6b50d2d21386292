/*
 * Downloads remote assets into a local directory through an injected AssetFetcher and returns
 * futures of the local file path. init must run before requestAsset, which throws otherwise.
 * Requests are deduplicated by URL, so repeated or concurrent calls share one future and one
 * download. destroy drops the fetcher and directory and deletes every file whose download has
 * already completed.
 */
package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.SpatialLogger
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/** Downloads assets from remote locations into a local directory */
object NetworkedAssetLoader {
  const val TAG: String = "NetworkedAssetLoader"

  private val logger = SpatialLogger.scoped(SpatialLogger.Category.NETWORK, TAG)

  private var downloadDirectory: File? = null
  private var assetFetcher: AssetFetcher? = null
  /**
   * Keeps one future per URL until destroy, failed ones included, so a URL whose download failed
   * is not fetched again until the map is cleared.
   */
  private val files: ConcurrentMap<Uri, CompletableFuture<String>> = ConcurrentHashMap()

  fun init(downloadDirectory: File, assetFetcher: AssetFetcher) {
    this.downloadDirectory = downloadDirectory
    NetworkedAssetLoader.assetFetcher = assetFetcher
  }

  /**
   * Try loading a networked asset. Provides an absolute path to the downloaded asset, versus
   * directly returning a loaded asset.
   */
  fun requestAsset(url: Uri, extension: String): CompletableFuture<String> {
    // Read once into a local, so the fetch below uses this value even if destroy clears the field
    // afterwards.
    val aetherAssetFetcher =
        assetFetcher
            ?: throw RuntimeException("NetworkedAssetLoader not initialized, please call init()")

    if (
        SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)
    ) {
      val (message, context) =
          "Loading networked asset" to
              mapOf(
                  "url" to url.toString(),
              )
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          message,
          context,
      )
    }

    // computeIfAbsent runs this block only for a URL not yet in the map, so a fetch starts at most
    // once per URL, and only the first request's extension names the file.
    return files.computeIfAbsent(url) {
      val filepathFuture = CompletableFuture<String>()
      // A random UUID in the name keeps downloads from colliding in the shared directory, for
      // example aether_download_<uuid>.glb for the extension glb.
      val outFile = File(downloadDirectory, "aether_download_${UUID.randomUUID()}.$extension")
      val filepath = Uri.fromFile(outFile).path
      if (filepath == null) {
        filepathFuture.completeExceptionally(RuntimeException("Unable to get path for downloaded file"))
        return@computeIfAbsent filepathFuture
      }
      aetherAssetFetcher.fetchAsset(
          url,
          outFile,
          {
            if (
                SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)
            ) {
              val (message, context) =
                  "Loaded networked asset" to
                      mapOf(
                          "url" to url.toString(),
                          "path" to filepath,
                      )
              SpatialLogger.log(
                  SpatialLogger.Level.INFO,
                  logger.category,
                  logger.scopeName,
                  message,
                  context,
              )
            }

            filepathFuture.complete(filepath)
          },
          { error: java.lang.Exception ->
            if (
                SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)
            ) {
              val (message, context) =
                  "Failed to download asset" to
                      mapOf(
                          "url" to url.toString(),
                      )
              SpatialLogger.log(
                  SpatialLogger.Level.ERROR,
                  logger.category,
                  logger.scopeName,
                  message,
                  context,
              )
            }

            // The future fails with the fetcher's own exception, so callers see the error through
            // the future and not as a throw from requestAsset.
            filepathFuture.completeExceptionally(error)
          },
      )
      filepathFuture
    }
  }

  fun destroy() {
    downloadDirectory = null
    assetFetcher = null

    // Clean up downloaded assets
    for (stringFuture in files.values) {
      // Failed downloads are skipped and getNow(null) yields null for ones still running, so only
      // finished files are deleted.
      if (stringFuture.isCompletedExceptionally) continue
      val path = stringFuture.getNow(null) ?: continue
      val file = File(path)
      if (file.exists()) {
        file.delete()
      }
    }
    files.clear()
  }
}
