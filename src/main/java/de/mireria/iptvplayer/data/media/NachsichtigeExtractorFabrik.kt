/*
 * Lenient extractor factory: Media3's default extractors, with the AVI extractor wrapped in
 * GeflickterAviLeser so AVI files with broken headers (movi past the end of the file, wrong audio
 * rates) still play.
 */
package de.mireria.iptvplayer.data.media

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.avi.AviExtractor

@OptIn(UnstableApi::class)
class NachsichtigeExtractorFabrik : ExtractorsFactory {

    private val standard = DefaultExtractorsFactory()

    override fun createExtractors(): Array<Extractor> = nachsichtig(standard.createExtractors())

    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        nachsichtig(standard.createExtractors(uri, responseHeaders))

    private fun nachsichtig(extraktoren: Array<Extractor>): Array<Extractor> =
        Array(extraktoren.size) { i ->
            val e = extraktoren[i]
            if (e.underlyingImplementation is AviExtractor) GeflickterAviLeser(e) else e
        }
}
