/* Gespeicherte Reihenfolge und angeheftete Sender einer Gruppe. */
package de.mireria.iptvplayer.data.repository

import org.junit.Assert.assertEquals
import org.junit.Test

class ApplyGroupOrderTest {
    @Test
    fun angeheftetVorGespeichertVorDemRest() {
        val ergebnis = applyGroupOrder(
            originalOrder = listOf("a", "b", "c", "d", "e"),
            order = listOf("d", "x", "b"),
            pinned = listOf("e", "d"),
        ) { it }
        // x gibt es nicht; d steht angeheftet schon vorn und kommt nicht doppelt.
        assertEquals(listOf("e", "d", "b", "a", "c"), ergebnis)
    }
}
