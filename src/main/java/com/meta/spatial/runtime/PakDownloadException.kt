/*
 * Completes a failed download's future, carrying the classified error.
 */
package com.meta.spatial.runtime

class PakDownloadException(val error: DownloadError) : Exception(error.toString())
