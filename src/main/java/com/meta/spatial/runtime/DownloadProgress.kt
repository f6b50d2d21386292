package com.meta.spatial.runtime

/**
 * Progress information for download operations.
 *
 * @property bytesDownloaded Bytes downloaded so far
 * @property totalBytes Total file size in bytes, or null if unknown
 * @property bytesPerSecond Download rate
 * @property resumedFromByte Byte offset where download resumed
 */
public data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long?,
    val bytesPerSecond: Long,
    val resumedFromByte: Long,
) {
    /**
     * Progress fraction for progress bar updates.
     * Returns null if totalBytes is unknown or not positive.
     */
    public val fraction: Float?
        get() = totalBytes?.takeIf { it > 0 }?.let { bytesDownloaded.toFloat() / it }
}
