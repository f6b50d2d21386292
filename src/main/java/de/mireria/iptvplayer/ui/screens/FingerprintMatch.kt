/*
 * Compares a stored intro fingerprint with freshly computed bytes by passing the stored data and
 * the current array to IntroFingerprint.match.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.audio.IntroFingerprint
import de.mireria.iptvplayer.data.repository.IntroFingerprintStore

internal suspend fun fingerprintMatch(
    previous: IntroFingerprintStore.Stored,
    current: ByteArray
) = IntroFingerprint.match(previous.data, current)
