/*
 * Runs a stateless calculation: each call returns a Schritt with the new ring fill, the remaining
 * debt, and the extra silence or removed bytes; all inputs are left unchanged.
 */
package de.mireria.iptvplayer.data.audio

/**
 * Gleicht den zugesagten Versatz (eingeschoben − verschluckt − Schuld) an
 * ein Ziel an, indem Stille ergänzt, Schuld getilgt oder Bytes aus dem Ring
 * entfernt werden.
 */
object Versatzrechnung {

    data class Schritt(
        /** Neuer Füllstand des Rings */
        val ringBytes: Int,
        /** Verbleibende Schuld */
        val schuld: Int,
        /** Zusätzlich eingefügte Stille */
        val mehrStille: Int,
        /** Zusätzlich aus dem Ring entfernte Bytes */
        val mehrWeg: Int,
    )

    /**
     * @param ringBytes aktueller Füllstand des Rings
     * @param eingeschoben eingeschobene Bytes
     * @param verschluckt verschluckte Bytes
     * @param schuld bisherige Schuld
     * @param ziel angestrebter Versatz
     */
    fun abgleichen(
        ringBytes: Int,
        eingeschoben: Int,
        verschluckt: Int,
        schuld: Int,
        ziel: Int,
    ): Schritt {
        val wert = eingeschoben - verschluckt - schuld
        /**
         * Example: inserted 100, swallowed 20 and debt 30 give a value of 50. With a target of 80,
         * the gap is 30, which exactly repays the debt, so no silence is added.
         */
        val luecke = ziel - wert
        return when {
            luecke == 0 -> Schritt(ringBytes, schuld, 0, 0)

            // Zu wenig: zuerst Schuld tilgen, den Rest mit Stille auffüllen.
            luecke > 0 -> {
                // The repayment never exceeds the debt, so the debt cannot be driven negative
                // here.
                val tilgung = minOf(luecke, schuld)
                val stille = luecke - tilgung
                Schritt(ringBytes + stille, schuld - tilgung, stille, 0)
            }

            // Zu viel: aus dem Ring nehmen, was er hergibt; der Rest wird zur Schuld.
            else -> {
                val aus = minOf(-luecke, ringBytes)
                // Example: with a ring of 25, a gap of −40 and a debt of 30, the ring gives up all
                // 25 bytes, and the debt becomes 15 + 30 = 45. The ring fill never drops below
                // zero.
                Schritt(ringBytes - aus, -luecke - aus + schuld, 0, aus)
            }
        }
    }
}
