/* Prüft den Abgleich des Tonversatzes: Schuld tilgen, Stille ergänzen, Ring leeren. */
package de.mireria.iptvplayer.data.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class VersatzrechnungTest {
    @Test
    fun zuWenigTilgtErstDieSchuldDannStille() {
        // Wert 100 − 20 − 30 = 50, Ziel 90: 30 tilgen die Schuld, 10 werden Stille.
        assertEquals(
            Versatzrechnung.Schritt(ringBytes = 510, schuld = 0, mehrStille = 10, mehrWeg = 0),
            Versatzrechnung.abgleichen(ringBytes = 500, eingeschoben = 100, verschluckt = 20, schuld = 30, ziel = 90),
        )
    }

    @Test
    fun zuVielNimmtAusDemRingUndDerRestWirdSchuld() {
        // Wert 40, Ziel 0: der Ring gibt 25 her, 15 kommen zur Schuld von 30.
        assertEquals(
            Versatzrechnung.Schritt(ringBytes = 0, schuld = 45, mehrStille = 0, mehrWeg = 25),
            Versatzrechnung.abgleichen(ringBytes = 25, eingeschoben = 100, verschluckt = 30, schuld = 30, ziel = 0),
        )
    }

    @Test
    fun ohneLueckeBleibtAllesWieEsIst() {
        assertEquals(
            Versatzrechnung.Schritt(7, 5, 0, 0),
            Versatzrechnung.abgleichen(ringBytes = 7, eingeschoben = 10, verschluckt = 0, schuld = 5, ziel = 5),
        )
    }
}
