/*
 * Formats an EPG time (epoch milliseconds, as EpgProgram.start and stop hold them) as the wall
 * clock time of this device, e.g. "20:15".
 */
package de.mireria.iptvplayer.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatEpgTime(epochMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(epochMs))
