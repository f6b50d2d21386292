package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.PakManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves localized asset paths for apk:// and pak:// URIs.
 *
 * When enabled, this resolver checks for locale-specific versions of assets before falling back
 * to the default version. This allows for easy localization of videos, images, and other assets
 * without changing your code.
 *
 * ## How it works
 *
 * Given an asset path like `videos/splash.webm` and locale `ja`, the resolver will:
 * 1. First check for `videos/ja/splash.webm`
 * 2. If not found, fall back to `videos/splash.webm`
 *
 * For locales with regions (e.g., `ja_JP`), it will try:
 * 1. `videos/ja_JP/splash.webm` (full locale)
 * 2. `videos/ja/splash.webm` (language only)
 * 3. `videos/splash.webm` (default)
 *
 * English locales always use the default path.
 *
 * ## Usage
 *
 * ```kotlin
 * // In your Activity.onCreate(), before loading any assets:
 * LocalizedAssetResolver.initialize(applicationContext)
 *
 * // Optionally set a specific locale (defaults to system locale):
 * LocalizedAssetResolver.setLocale(Locale.JAPANESE)
 * ```
 *
 * ## Directory structure
 *
 * ```
 * app/src/main/assets/
 * ├── videos/
 * │   └── splash/
 * │       ├── video.webm           <-- Default
 * │       ├── ja/                   <-- Japanese override
 * │       │   └── video.webm
 * │       └── ko/                   <-- Korean override
 * │           └── video.webm
 * └── images/
 *     ├── logo.png                  <-- Default
 *     └── ja/                       <-- Japanese override
 *         └── logo.png
 * ```
 *
 * ## Integration with components
 *
 * Components that use assets should call [LocalizedAssetResolver.resolve] on the URI before
 * loading.
 */
object LocalizedAssetResolver {

  @Volatile private var enabled = false
  /**
   * When this is null, Locale.getDefault() is read only while a cache entry is being computed, so
   * a later change to the system locale goes unseen until the caches are cleared.
   */
  @Volatile private var localeOverride: Locale? = null
  @Volatile private var context: Context? = null

  // Cache for resolved paths: scheme/host prefix + path -> resolvedPath
  private val resolutionCache = ConcurrentHashMap<String, String>()
  // Cache for asset existence checks: uri -> exists
  private val existenceCache = ConcurrentHashMap<String, Boolean>()

  /**
   * Initialize localized asset resolution.
   *
   * Call this early in your Activity's `onCreate()` before loading any assets that need
   * localization. The resolver will be enabled automatically unless called [disable].
   *
   * @param context Context whose application context is used for asset existence checks.
   * @param locale Optional locale to use. If null, uses the system's default locale.
   */
  fun initialize(context: Context, locale: Locale? = null) {
    // The resolver keeps the application context rather than the context it was given.
    this.context = context.applicationContext
    this.localeOverride = locale
    this.enabled = true
    // Paths resolved under an earlier locale or context must not survive re-initialization.
    clearCache()
  }

  /**
   * Disable localized asset resolution.
   *
   * After calling this method, [resolve] will return URIs unchanged. Useful for testing or when
   * localization is not needed.
   */
  fun disable() {
    enabled = false
    // The context is kept, so isEnabled turns true again only through initialize.
    clearCache()
  }

  /**
   * Check if localized asset resolution is enabled.
   *
   * @return true if the resolver is enabled and has a context.
   */
  fun isEnabled(): Boolean = enabled && context != null

  /**
   * Set the locale for asset resolution.
   *
   * Changing the locale clears the resolution cache, so subsequent calls to [resolve] will
   * re-check for localized assets.
   *
   * @param locale The locale to use for resolution.
   */
  fun setLocale(locale: Locale) {
    localeOverride = locale
    clearCache()
  }

  /**
   * Clear the internal cache.
   *
   * Call this if you add/remove assets at runtime and want the resolver to pick up changes.
   */
  fun clearCache() {
    resolutionCache.clear()
    existenceCache.clear()
  }

  /**
   * Resolve a URI to its localized version if one exists.
   *
   * This method checks for locale-specific asset overrides. For example, given
   * `apk:///videos/splash/video.webm` and Japanese locale, it will check for:
   * - `apk:///videos/splash/ja_JP/video.webm` (if locale is ja_JP)
   * - `apk:///videos/splash/ja/video.webm`
   * - `apk:///videos/splash/video.webm` (fallback)
   *
   * @param uri The original asset URI (apk://, pak:// or without scheme). Other schemes are
   *   returned unchanged.
   * @return The resolved URI pointing to the localized asset, or the original URI if no localized
   *   version exists or the resolver is disabled.
   */
  fun resolve(uri: Uri): Uri {
    // When disabled, the URI is returned before its scheme or path is inspected.
    if (!isEnabled()) return uri

    // Only handle apk://, pak:// and scheme-less URIs
    val scheme = uri.scheme
    // A null scheme (a plain path) is still resolved, while any other scheme, such as https, comes
    // back unchanged.
    if (scheme != null && scheme != "apk" && scheme != "pak") return uri

    // A URI without a path, such as an opaque URI, comes back unchanged.
    val assetPath = uri.path ?: return uri
    val resolvedPath =
        if (scheme == "pak") {
          // Handle pak:// URIs by checking existence with pak:// scheme
          resolveAssetPathForExistsCheck(assetPath, "pak://${uri.host}/") {
            assetExistsAtUri(Uri.parse("pak://${uri.host}/$it"))
          }
        } else {
          // Handle other URIs using standard resolve logic
          resolveAssetPath(assetPath)
        }

    // If same path, return original URI
    if (resolvedPath == assetPath) return uri

    // Construct the resolved URI
    return if (scheme == "apk") {
      // apk URIs typically have no host, path starts with /
      Uri.parse("apk:///$resolvedPath")
    } else if (scheme == "pak") {
      // pak URIs have the PAK name as host: pak://pakname/path
      Uri.parse("pak://${uri.host}/$resolvedPath")
    } else {
      // A scheme-less result carries no leading slash even when no override was found, so
      // "/images/logo.png" becomes "images/logo.png".
      Uri.parse(resolvedPath)
    }
  }

  /**
   * Resolve an asset path to its localized version.
   *
   * @param assetPath The original asset path (without scheme or host).
   * @return The resolved asset path, or the original path if no localized version exists.
   */
  fun resolveAssetPath(assetPath: String): String =
      resolveAssetPathForExistsCheck(assetPath, "apk:///") {
        assetExistsAtUri(Uri.parse("apk:///$it"))
      }

  /**
   * Internal method to resolve asset paths with a custom existence check.
   *
   * @param assetPath The original asset path.
   * @param cacheKeyPrefix Prefix for cache key (differentiates apk:// from pak://).
   * @param existsAt Lambda to check if a path exists.
   * @return The resolved asset path.
   */
  private fun resolveAssetPathForExistsCheck(
      assetPath: String,
      cacheKeyPrefix: String,
      existsAt: (String) -> Boolean,
  ): String {
    // This check is repeated because resolveAssetPath is public and can be reached without going
    // through resolve.
    if (!isEnabled()) return assetPath

    // Normalize path (remove leading slash if present)
    val normalizedPath = normalizeAssetPath(assetPath)

    // Check cache first
    val cacheKey = "$cacheKeyPrefix$normalizedPath"
    // The whole candidate search runs once per key, and the fallback is cached too, so a missing
    // override stays missing until clearCache is called.
    return resolutionCache.computeIfAbsent(cacheKey) {
      val locale = localeOverride ?: Locale.getDefault()
      val language = locale.language.lowercase()
      // For ja_JP and "videos/splash/video.webm", the candidates are
      // "videos/splash/ja_JP/video.webm" and then "videos/splash/ja/video.webm". An English or
      // empty language leaves the list empty, so no existence check is made.
      val country = locale.country.uppercase()

      val candidates = mutableListOf<String>()

      // Build candidate paths (most specific first)
      if (language.isNotEmpty() && language != "en") {
        // Full locale (ja_JP)
        if (country.isNotEmpty()) {
          candidates.add(insertLocaleInPath(normalizedPath, "${language}_$country"))
        }
        // Language only (ja)
        candidates.add(insertLocaleInPath(normalizedPath, language))
      }

      // Check each candidate
      for (candidate in candidates) {
        // Candidates are tried in order, so a full-locale directory wins over a language-only one.
        if (existsAt(candidate)) {
          return@computeIfAbsent candidate
        }
      }

      // Fallback to original path
      normalizedPath
    }
  }

  /**
   * Insert a locale directory before the filename in the path.
   *
   * Examples:
   * - `videos/splash/video.webm` + `ja` -> `videos/splash/ja/video.webm`
   * - `videos/main/media.mp4` + `ja_JP` -> `videos/main/ja_JP/media.mp4`
   * - `video.webm` + `ja` -> `ja/video.webm`
   *
   * @param path The original asset path.
   * @param locale The locale string (e.g., "ja", "ja_JP").
   * @return The path with locale directory inserted.
   */
  internal fun insertLocaleInPath(path: String, locale: String): String {
    // For "a/b/c.png", lastSlash is 3, giving the directory "a/b/" and the filename "c.png". A
    // path ending in "/" yields an empty filename, for example "dir/ja/".
    val lastSlash = path.lastIndexOf('/')
    return if (lastSlash >= 0) {
      val directory = path.substring(0, lastSlash + 1)
      val filename = path.substring(lastSlash + 1)
      "$directory$locale/$filename"
    } else {
      "$locale/$path"
    }
  }

  // Removes a single leading slash, if present.
  private fun normalizeAssetPath(path: String): String =
      if (path.startsWith("/")) path.substring(1) else path

  /**
   * Check if an asset exists at the given URI using the PAK asset system.
   *
   * Uses PakManager for all URIs; any exception is treated as a missing asset.
   */
  private fun assetExistsAtUri(uri: Uri): Boolean {
    // Without a context the answer is false, and it is not cached.
    val ctx = context ?: return false

    // Results are keyed by the full URI string. An exception from PakManager is cached as false,
    // just like a missing asset.
    return existenceCache.computeIfAbsent(uri.toString()) {
      try {
        PakManager.exists(ctx, uri)
      } catch (e: Exception) {
        false
      }
    }
  }
}
