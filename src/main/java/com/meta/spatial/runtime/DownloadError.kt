package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.PakManager
import java.io.File

/**
 * Error classification for download failures.
 */
public sealed class DownloadError {
    /** Network connection failure (timeout, DNS, etc.) */
    public data class NetworkFailure(val cause: Exception, val httpStatus: Int?) : DownloadError()

    /** Local I/O error */
    public data class IoError(val cause: Exception, val path: File) : DownloadError()

    /** Insufficient disk space */
    public data class DiskFull(val bytesWritten: Long, val requiredBytes: Long?) : DownloadError()

    /** Content-Length mismatch */
    public data class SizeMismatch(val expectedSize: Long, val actualSize: Long) : DownloadError()

    /** Hash validation mismatch */
    public data class ValidationFailed(val reason: String) : DownloadError()

    /** Request was cancelled by user */
    public object Cancelled : DownloadError()

    /** Post-download validation failed (PakManager.mount returned non-success) */
    public data class MountValidationFailed(val mountStatus: PakManager.MountStatus) : DownloadError()

    /** Unexpected error */
    public data class Unknown(val cause: Exception) : DownloadError()

    /**
     * Returns true if this error is potentially recoverable via retry.
     *
     * Classification:
     * - **Network failures / IO errors / Unknown / ValidationFailed**: Retryable.
     * - **Size mismatch / DiskFull / Cancelled / MountValidationFailed / InvalidUri**: Not retryable.
     */
    public val isRetryable: Boolean
        get() = when (this) {
            is NetworkFailure, is IoError, is Unknown -> true
            is ValidationFailed -> true
            is SizeMismatch -> false
            is DiskFull -> false
            // Cancelled is not an error to retry
            is Cancelled -> false
            is MountValidationFailed -> false
            is InvalidUri -> false
        }

    /**
     * Invalid or malformed URI.
     */
    public data class InvalidUri(val uri: Uri, val reason: String) : DownloadError()
}
