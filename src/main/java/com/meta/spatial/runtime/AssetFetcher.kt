/*
 * Fetches a remote asset into a local file and reports success or the failure.
 */
package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

fun interface AssetFetcher {
  fun fetchAsset(url: Uri, outFile: File, onSuccess: () -> Unit, onError: (Exception) -> Unit)
}
