/*
 * State of a download: not finished yet, done with the local file, or failed with an error.
 */
package com.meta.spatial.runtime

import java.io.File

sealed class DownloadState {
  object Idle : DownloadState()

  data class Ready(val file: File) : DownloadState()

  data class Failed(val error: DownloadError) : DownloadState()
}
