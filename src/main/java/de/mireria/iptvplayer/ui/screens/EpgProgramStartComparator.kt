/*
 * Orders EPG programs by their start value, earliest first, through compareValues.
 */
package de.mireria.iptvplayer.ui.screens

import de.mireria.iptvplayer.data.model.EpgProgram
import java.util.Comparator

internal class EpgProgramStartComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int = compareValues(a.start, b.start)
}
