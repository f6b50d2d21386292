/*
 * Turns raw recording data into the German display strings for the recordings section: status
 * lines, titles from file names, dates and sizes. The same code keeps the finished list small and
 * keeps focus stable after the list changes. isoZuMillis is the shared parser: zuletztBeendet uses
 * it to filter and sort, and datum uses it to format. The current time and time zone are passed
 * in, so results depend only on the arguments.
 */
package de.mireria.iptvplayer.ui.util

import de.mireria.iptvplayer.data.model.FinishedRecording
import de.mireria.iptvplayer.data.model.Recording
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Darstellungslogik für die Aufnahmen-Sektion: Rohwerte (Dauer, Outcome, Anzahl
 * Teile …) werden hier zu Status-Zeilen geformt, Dateinamen zu lesbaren Titeln,
 * und die beendeten Aufnahmen auf den aktuellen Horizont gekappt.
 *
 * [jetztMs]/[zone] liegen als Parameter vor statt aus der Uhr bzw. der
 * Standard-Zeitzone gelesen zu werden.
 */
object AufnahmeListe {

    /** Nur aktuelle Daten: ältere beendete Einträge werden ausgeblendet. */
    const val MAX_ALTER_MS = 24 * 60 * 60 * 1000L

    /** Obergrenze für beendete Einträge im Fernseher. */
    const val MAX_EINTRAEGE = 10

    /** Schlüssel-Präfixe der Listeneinträge. */
    const val PREFIX_AKTIV = "a_"
    /**
     * fokusNachfolger matches the literal strings "a_" and "f_", so these values must stay in step
     * with it.
     */
    const val PREFIX_BEENDET = "f_"
    const val PREFIX_DATEI = "d_"
    const val PREFIX_WARTE = "q_"

    /** Status-Zeile; mit Warnfarbe bei abgebrochenen Aufnahmen. */
    data class StatusZeile(val text: String, val warnung: Boolean)

    /** Die beendeten Aufnahmen, wie der Fernseher sie anzeigt: ohne doppelte IDs,
     *  auf den aktuellen Horizont gekappt und auf [MAX_EINTRAEGE] Eintraege
     *  begrenzt - neueste zuerst. */
    fun zuletztBeendet(alle: List<FinishedRecording>, jetztMs: Long): List<FinishedRecording> =
        alle.distinctBy { it.id }
            .map { it to isoZuMillis(it.endedAt) }
            .filter { (_, millis) -> millis == null || jetztMs - millis <= MAX_ALTER_MS }
            .sortedByDescending { (_, millis) -> millis }
            .take(MAX_EINTRAEGE)
            .map { (eintrag, _) -> eintrag }

    /** Lesbare Status-Zeile für eine beendete Aufnahme. */
    fun statusZeile(fertig: FinishedRecording): StatusZeile {
        // Any outcome other than the four named ones gets the neutral "Beendet" text without a
        // warning.
        val basis = when (fertig.outcome) {
            "completed" -> StatusZeile("Fertig – ${groesse(fertig.bytes)}", warnung = false)
            "stopped" -> StatusZeile("Gestoppt nach ${dauer(fertig.wallSeconds)}", warnung = false)
            "scheduled" -> StatusZeile("Planmäßig beendet – ${dauer(fertig.wallSeconds)}", warnung = false)
            "aborted" -> StatusZeile(
                fertig.message?.takeIf { it.isNotBlank() } ?: "Nach ${dauer(fertig.wallSeconds)} abgebrochen",
                warnung = true,
            )
            else -> StatusZeile("Beendet nach ${dauer(fertig.wallSeconds)}", warnung = false)
        }
        // A part count of 1 or less adds nothing, so single-part recordings show only the base
        // text.
        if (fertig.teile > 1) {
            return basis.copy(text = "${basis.text} · ${fertig.teile} Teile")
        }
        return basis
    }

    /** Lesbare Status-Zeile für eine laufende Aufnahme, inkl. Teil-Anzeige und
     *  dem Hinweis, ob sie gerade auf einen neuen Verbindungsaufbau wartet. */
    fun laufendZeile(laufend: Recording): String {
        var text = "Läuft seit ${dauer(laufend.progressSeconds)}"
        // While waiting to reconnect, the part suffix is left out and only the reconnect note is
        // added.
        if (laufend.wartet) {
            return "$text · Verbindung abgerissen, verbindet neu"
        }
        if (laufend.teil > 1) {
            text += " · Teil ${laufend.teil}"
        }
        return text
    }

    /** Titel eines Tons/einer Datei aus dem Dateinamen: ohne Endung, ohne den
     *  Zeitstempel am Ende ("..._2026-07-09T11-37-24Z"), ohne den führenden
     *  Sprachcode ("(DE-)"); "_ " wird zu ": ", übrige Unterstriche zu Leerzeichen.
     *  Bleibt nichts übrig, gilt der ganze Dateiname. */
    fun titelAusDatei(name: String): String {
        // Stripping the extension first lets the timestamp pattern anchor on the true end of the
        // name; a name without a dot stays whole.
        var titel = name.substringBeforeLast('.')
        titel = titel.replace(Regex("_\\d{4}-\\d{2}-\\d{2}T\\d{2}-\\d{2}-\\d{2}(-\\d{3})?Z$"), "")
        titel = titel.replace(Regex("^\\([A-Z]{2}-?\\)\\s*"), "")
        // "B_ Verrueckt" -> "B: Verrueckt"
        titel = titel.replace("_ ", ": ").replace('_', ' ')
        // Trimming can leave an empty string, for example when the name was only a timestamp, so
        // the original name is returned instead.
        return titel.trim().ifEmpty { name }
    }

    /** Datei ist nach Endung ein Ton (Hörfunk-Mitschnitt), kein Video. */
    fun istTon(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in
            setOf("wav", "mp3", "m4a", "flac", "aac", "ogg")

    /** Datum (TT.MM.JJJJ) eines ISO-Zeitpunkts in [zone]; null, wenn nicht lesbar. */
    fun datum(iso: String, zone: TimeZone = TimeZone.getDefault()): String? {
        val millis = isoZuMillis(iso) ?: return null
        // Calendar months are zero-based, hence the +1 when formatting below.
        val kalender = Calendar.getInstance(zone, Locale.GERMANY)
        kalender.timeInMillis = millis
        return "%02d.%02d.%04d".format(
            Locale.GERMANY,
            kalender.get(Calendar.DAY_OF_MONTH),
            kalender.get(Calendar.MONTH) + 1,
            kalender.get(Calendar.YEAR),
        )
    }

    /** ISO-8601-Zeitpunkt ("2026-07-09T11:53:36+02:00" oder "...Z") als Epoch-Millis;
     *  null bei nicht lesbarem Wert. Akzeptiert Bruchteils-Sekunden; ohne Zonenangabe gilt UTC. */
    fun isoZuMillis(iso: String): Long? {
        val m = isoMuster.matchEntire(iso.trim()) ?: return null
        val (j, mo, t, h, mi, s, bruch, zone) = m.destructured
        // Fields are built in UTC, and the offset is subtracted afterwards; clear() zeroes the
        // unset fields, including milliseconds.
        val kalender = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
        kalender.clear()
        kalender.set(j.toInt(), mo.toInt() - 1, t.toInt(), h.toInt(), mi.toInt(), s.toInt())
        // Bruchteil auf drei Stellen auffüllen bzw. kürzen (Millisekunden); fehlt er: 0.
        val millisAnteil = if (bruch.isEmpty()) 0 else bruch.padEnd(3, '0').take(3).toInt()
        var millis = kalender.timeInMillis + millisAnteil
        if (zone.isNotEmpty() && zone != "Z") {
            val vorzeichen = if (zone[0] == '-') -1 else 1
            // The pattern accepts both "+02:00" and "+0200", so the colon is removed before taking
            // two hour digits and two minute digits.
            val stunden = zone.substring(1).replace(":", "").substring(0, 2).toInt()
            val minuten = zone.substring(1).replace(":", "").substring(2, 4).toInt()
            // For "11:53:36+02:00", the result is 09:53:36 UTC; a negative offset adds the time
            // instead.
            millis -= vorzeichen * (stunden * 60 + minuten) * 60_000L
        }
        return millis
    }

    private val isoMuster = Regex(
        """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$"""
    )

    /**
     * Wohin der Fokus nach einer Aktualisierung muss, wenn der fokussierte Eintrag
     * verschwunden ist: bei "a_x" sein Gegenstück "f_x", falls vorhanden; sonst der
     * Eintrag nach dem nächstgelegenen Vorgänger aus der alten Liste, der noch
     * existiert (bzw. dieser selbst am Listenende); gibt es keinen, der erste Eintrag.
     * Null bedeutet: Fokus bleibt, wo er ist.
     */
    fun fokusNachfolger(fokus: String?, vorher: List<String>, jetzt: List<String>): String? {
        // A focus that still exists, or no focus at all, needs no move.
        if (fokus == null || fokus in jetzt) return null
        val alterPlatz = vorher.indexOf(fokus)
        if (alterPlatz < 0 || jetzt.isEmpty()) return null
        // A recording that just finished moves the focus onto its finished entry, for example
        // "a_7" to "f_7".
        if (fokus.startsWith("a_")) {
            val endStatt = "f_" + fokus.removePrefix("a_")
            if (endStatt in jetzt) return endStatt
        }
        val jetztMenge = jetzt.toHashSet()
        // For previous [a_1, a_2, a_3], now [a_1, a_3] and focus a_2, this finds a_1, and the line
        // below returns a_3. With no surviving predecessor, the first entry is returned.
        val vorgaenger = (alterPlatz - 1 downTo 0)
            .map { vorher[it] }
            .firstOrNull { it in jetztMenge }
            ?: return jetzt.first()
        return jetzt.getOrNull(jetzt.indexOf(vorgaenger) + 1) ?: vorgaenger
    }

    /** Größe ("12,3 GB" / "850,0 MB", Dezimal-Megabyte). */
    fun groesse(bytes: Long): String {
        // Sizes use decimal units: 1,234,000,000 bytes is 1234 MB, which prints as "1,2 GB".
        // Negative sizes show as "0,0 MB".
        val mb = bytes.coerceAtLeast(0L) / 1_000_000.0
        return if (mb >= 1000) "%.1f GB".format(Locale.GERMANY, mb / 1000) else "%.1f MB".format(Locale.GERMANY, mb)
    }

    /** Dauer als m:ss / h:mm:ss. */
    fun dauer(sekunden: Double): String {
        // The seconds are truncated, not rounded: 3725.9 becomes 3725, printed as "1:02:05", while
        // 125 prints as "2:05".
        val s = sekunden.toInt().coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sek = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sek) else "%d:%02d".format(m, sek)
    }
}
