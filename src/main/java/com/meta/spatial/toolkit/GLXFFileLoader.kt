/*
 * Reads a glXF file through PakManager on the IO dispatcher, decodes its bytes as UTF-8 and parses
 * them into a JSONObject. A read failure is printed and rethrown as a RuntimeException naming the
 * URI. Parse errors happen outside that try and are not wrapped.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.PakManager
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class GLXFFileLoader(private val context: Context) {
  /**
   * Retrieves the `glXF` data from the provided GLXF URI.
   *
   * @param uri The URI of the `glXF` file.
   * @return JSONObject: The `glXF` data.
   */
  suspend fun loadGLXFContent(uri: Uri): JSONObject = loadFile(uri).let { JSONObject(it) }

  /**
   * Loads the file content from the provided URI.
   *
   * @param uri The URI of the `glXF` file.
   * @return The content of the file as a string.
   */
  private suspend fun loadFile(uri: Uri): String {
    // The IO dispatcher keeps the blocking read off the caller's thread.
    return withContext(Dispatchers.IO) {
      try {
        // use closes the stream whether the read succeeds or throws.
        PakManager.openInputStream(context, uri).use { inputStream ->
          return@withContext inputStream.readBytes().toString(Charset.forName("UTF-8"))
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
        throw RuntimeException("Failed to load glXF file: $uri", ex)
      }
    }
  }
}
