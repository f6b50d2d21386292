/*
 * What a download fetches and where the file goes.
 */
package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

data class DownloadRequest(val uri: Uri, val destination: File)
