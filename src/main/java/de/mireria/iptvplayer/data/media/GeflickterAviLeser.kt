/*
 * Wraps a Media3 AVI extractor and, on its first read, peeks at the start of the RIFF file to work
 * out which 32-bit little-endian header values need new contents. FlickEingabe then writes those
 * values into every byte range the wrapped extractor reads or peeks, so the extractor sees a
 * corrected movi length, avih flags and audio stream rates while the source stays as it is. Audio
 * time offsets found during that step go into tonVersatzUs. SchluesselbildRettung reads them when
 * tracks are created and wraps the video and audio outputs to shift timestamps and force a key
 * frame. seek only resets the key-frame counters, because the header is examined just until one
 * attempt succeeds or the attempts run out.
 */
package de.mireria.iptvplayer.data.media

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SniffFailure
import androidx.media3.extractor.TrackOutput
import java.io.IOException
import java.util.Locale
import kotlin.math.abs

/**
 * Hüllt einen AVI-Extraktor ein und flickt beim Lesen fehlerhafte Kopfangaben:
 *  - Reicht der `movi`-Block laut Kopf über das Dateiende hinaus, wird seine Länge
 *    auf die echte Länge gesetzt und das Verzeichnis-Kennzeichen im `avih` gelöscht.
 *  - Tonspuren, deren Paketzahl nicht zu den Tondaten passt, bekommen aus den ersten
 *    Tonpaketen neu berechnete Werte für `dwScale`, `dwRate` und `dwLength` samt Zeitversatz.
 *
 * Die Datei selbst bleibt unverändert; die Flicken werden nur in die gelesenen Bytes
 * geschrieben. Außerdem markiert [SchluesselbildRettung] ein Sample als Schlüsselbild,
 * wenn zu lange keins kommt.
 */
class GeflickterAviLeser(private val echt: Extractor) : Extractor {

    /** Was am Kopf geflickt wird */
    private var flicken: List<Flicken> = emptyList()

    /**
     * Set once the header has been examined or given up on; while it is false, every read tries
     * the examination again.
     */
    private var kopfUntersucht = false
    /**
     * Counts IOExceptions thrown during header examination; read compares it with
     * UNTERSUCHUNGS_VERSUCHE.
     */
    private var untersuchungsVersuche = 0
    /**
     * The patching wrapper is cached together with the input it wraps, so it is built again only
     * when read receives a different ExtractorInput object.
     */
    private var huelle: ExtractorInput? = null
    private var letzteEingabe: ExtractorInput? = null

    /** Zeitversatz je Tonspur in Mikrosekunden ([rettung] fragt ihn je Spur ab) */
    private var tonVersatzUs: Map<Int, Long> = emptyMap()

    /** Schlüsselbildrettung zwischen Extraktor und Ausgabe (seit [init]) */
    private var rettung: SchluesselbildRettung? = null

    /** Was bei der Untersuchung des Kopfes herauskam */
    var befund: String = "noch nicht untersucht"
        private set

    override fun sniff(input: ExtractorInput): Boolean = echt.sniff(input)

    override fun getSniffFailureDetails(): MutableList<SniffFailure> = echt.getSniffFailureDetails()

    override fun init(output: ExtractorOutput) {
        // The lambda reads tonVersatzUs at the moment track() is called, not now, so offsets
        // computed by the later header examination still reach tracks created after it.
        val r = SchluesselbildRettung(output) { tonVersatzUs }
        rettung = r
        echt.init(r)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        if (!kopfUntersucht) {
            // untersucheKopf must run before the first echt.read so the wrapped extractor never
            // sees unpatched header bytes. It also has to run before tracks are created, so they
            // get their offsets.
            flicken = try {
                untersucheKopf(input)
            } catch (e: IOException) {
                // Erst nach UNTERSUCHUNGS_VERSUCHE Fehlschlägen bleibt der Kopf unverändert
                untersuchungsVersuche++
                befund = "Kopf nicht lesbar (${e.javaClass.simpleName}), Versuch $untersuchungsVersuche"
                // Rethrowing leaves kopfUntersucht false, so the player's next read call repeats
                // the examination; only on the third failure does the file pass through unpatched.
                if (untersuchungsVersuche < UNTERSUCHUNGS_VERSUCHE) throw e
                kopfUntersucht = true
                befund = "Kopf nach $untersuchungsVersuche Versuchen nicht lesbar - unveraendert gelassen"
                return echt.read(input, seekPosition)
            }
            kopfUntersucht = true
        }
        // When there are no patches the original input is passed straight through, and no wrapper
        // is built.
        if (flicken.isEmpty()) return echt.read(input, seekPosition)
        if (letzteEingabe !== input) {
            letzteEingabe = input
            huelle = FlickEingabe(input, flicken)
        }
        // huelle cannot be null here, because the branch above has assigned it for this very
        // input.
        return echt.read(huelle!!, seekPosition)
    }

    override fun seek(position: Long, timeUs: Long) {
        // After a seek the key-frame rule has to apply again from the new position, so every
        // wrapped track starts counting from zero.
        rettung?.vonVorn()
        echt.seek(position, timeUs)
    }

    override fun release() = echt.release()

    override fun getUnderlyingImplementation(): Extractor = echt.getUnderlyingImplementation()

    /**
     * Prüft den Kopf ([input] muss auf Dateistelle 0 stehen) und gibt die
     * nötigen Flicken zurück — keine, wenn die Datei in Ordnung ist. Lesefehler
     * reicht sie an [read] weiter.
     */
    private fun untersucheKopf(input: ExtractorInput): List<Flicken> {
        // Patch positions are absolute file offsets, and the peek window is taken from the current
        // position, so the window matches those offsets only when reading starts at byte 0.
        if (input.position != 0L) {
            befund = "nicht am Dateianfang begonnen - unveraendert gelassen"
            return emptyList()
        }
        val gesamt = input.length
        if (gesamt == C.LENGTH_UNSET.toLong()) {
            befund = "Dateilaenge unbekannt - unveraendert gelassen"
            return emptyList()
        }
        // The first window is 64 KiB, or shorter if the file ends first. All offsets below index
        // into this array, which starts at file position 0.
        val kopf = spaeheKopf(input, KOPF_FENSTER)
        if (kopf.size < 32 || kennung(kopf, 0) != "RIFF" || kennung(kopf, 8) != "AVI ") {
            befund = "kein RIFF/AVI-Kopf - unveraendert gelassen"
            return emptyList()
        }
        // The top-level walk starts after "RIFF", the size field and "AVI ". Each chunk takes 8
        // header bytes plus its length, padded to an even size.
        var off = 12L
        var moviBei = -1L
        var moviLaenge = 0L
        var avihKennbei = -1
        var avihKennwert = 0L
        var hdrlBei = -1
        var hdrlLaenge = 0L
        while (off + 8 <= kopf.size) {
            val name = kennung(kopf, off.toInt())
            val laenge = ganzzahl(kopf, off.toInt() + 4)
            if (name == "LIST") {
                // A LIST whose 4-byte list type lies beyond the window cannot be classified, so
                // the walk stops.
                if (off + 12 > kopf.size) break
                when (kennung(kopf, off.toInt() + 8)) {
                    "movi" -> {
                        moviBei = off
                        moviLaenge = laenge
                        // movi is the last chunk that matters here; chunks after it, such as an
                        // index, are not visited.
                        break
                    }
                    "hdrl" -> {
                        hdrlBei = off.toInt()
                        hdrlLaenge = laenge
                        // The search for avih is clipped to the window, so a hdrl longer than the
                        // window is only partly searched.
                        val bis = minOf(kopf.size.toLong(), off + 8 + laenge).toInt()
                        val avih = findeAvih(kopf, off.toInt() + 12, bis)
                        if (avih >= 0) {
                            avihKennbei = avih + 8 + 12  // dwFlags liegt 12 Bytes hinter dem avih-Rumpf
                            avihKennwert = ganzzahl(kopf, avihKennbei)
                        }
                    }
                }
            }
            // ganzzahl is unsigned and at least 8 is added each time, so the loop always moves
            // forward. It ends at the window edge even when a length is huge.
            off += 8 + laenge + (laenge and 1L)
        }
        if (moviBei < 0) {
            befund = "kein movi-Block im Kopf gefunden - unveraendert gelassen"
            return emptyList()
        }
        // Tonspuren mit unstimmiger Paketzahl umrechnen
        val (tonFlicken, tonUhrText) = tonUhrFlicken(kopf, hdrlBei, hdrlLaenge, moviBei) { n ->
            spaeheKopf(input, n)
        }
        // geprueftBis is the end of movi as its header claims. The header counts as valid when at
        // least 8 more bytes, one chunk header, fit before the end of the file.
        val geprueftBis = moviBei + 8 + moviLaenge
        // Example: movi at 2048 with a claimed length of 1,000,000 gives 1,002,056. A
        // 1,100,000-byte file passes this check, while a 900,000-byte file gets the patch below.
        if (geprueftBis + 8 <= gesamt) {
            val uhrSatz = if (tonUhrText != null) "; Ton-Uhr: $tonUhrText" else ""
            befund = "Kopf in Ordnung (movi endet bei $geprueftBis, Datei bei $gesamt)$uhrSatz"
            return tonFlicken
        }
        val flicken = ArrayList(tonFlicken)
        val aenderungen = ArrayList<String>()
        // Die echte movi-Länge muss in ein vorzeichenbehaftetes 32-Bit-Feld passen
        val laenge = gesamt - moviBei - 8
        // The value is written only when it differs from the stored one, is at least 5, and is
        // below 2^31. Otherwise only the befund text records why nothing was changed.
        if (laenge != moviLaenge && laenge >= 5 && laenge < 0x80000000L) {
            flicken.add(Flicken(moviBei + 4, laenge))
            aenderungen.add("Laenge auf $laenge gesetzt")
        } else if (laenge != moviLaenge) {
            aenderungen.add("Laenge NICHT gerueckt ($laenge passt nicht in ein vorzeichenbehaftetes 32-Bit-Feld)")
        }
        // Verzeichnis-Kennzeichen (AVIF_HASINDEX) im Hauptkopf löschen
        if (avihKennbei >= 0 && (avihKennwert and AVIF_HASINDEX) != 0L) {
            // Only the AVIF_HASINDEX bit is cleared; every other avih flag keeps its value.
            flicken.add(Flicken(avihKennbei.toLong(), avihKennwert and AVIF_HASINDEX.inv()))
            aenderungen.add("Verzeichnis-Kennzeichen geloescht")
        }
        befund = "movi behauptet Ende bei $geprueftBis, Datei endet bei $gesamt - " +
            aenderungen.joinToString(", ").ifEmpty { "nichts zu ruecken" } +
            (if (tonUhrText != null) "; Ton-Uhr: $tonUhrText" else "")
        return flicken
    }

    /**
     * Rechnet jede Tonspur aus den `LIST strl` im `hdrl` mit [umrechnen] um und merkt sich
     * ihren Zeitversatz in [tonVersatzUs]; [mehr] liefert ein größeres Fenster ab Dateianfang.
     */
    private fun tonUhrFlicken(
        kopf: ByteArray, hdrlBei: Int, hdrlLaenge: Long, moviBei: Long,
        mehr: (Int) -> ByteArray
    ): Pair<List<Flicken>, String?> {
        // Cleared first, so a repeated examination cannot leave offsets from an earlier attempt
        // behind.
        tonVersatzUs = emptyMap()
        if (hdrlBei < 0 || moviBei < 0) return emptyList<Flicken>() to null
        val hdrlEnde = minOf(kopf.size.toLong(), hdrlBei + 8 + hdrlLaenge).toInt()
        val flicken = ArrayList<Flicken>()
        val text = ArrayList<String>()
        val versaetze = LinkedHashMap<Int, Long>()
        // spur counts every strl list, audio or not, so it is the stream index that tonPakete uses
        // to build the "NNwb" chunk name.
        var spur = 0
        var off = hdrlBei + 12L
        while (off + 12 <= hdrlEnde) {
            val name = kennung(kopf, off.toInt())
            val laenge = ganzzahl(kopf, off.toInt() + 4)
            if (name == "LIST" && kennung(kopf, off.toInt() + 8) == "strl") {
                val strlEnde = minOf(hdrlEnde.toLong(), off + 8 + laenge).toInt()
                val strh = findeBrocken(kopf, off.toInt() + 12, strlEnde, "strh")
                // Only audio streams whose strh body is at least 48 bytes long and has a positive
                // dwSampleSize at body offset 44 are recalculated.
                if (strh >= 0 && strh + 8 + 48 <= kopf.size &&
                    kennung(kopf, strh + 8) == "auds" &&
                    ganzzahl(kopf, strh + 8 + 44) > 0
                ) {
                    val strf = findeBrocken(kopf, off.toInt() + 12, strlEnde, "strf")
                    // nAvgBytesPerSec sits 8 bytes into the strf body; a missing strf gives 0, and
                    // umrechnen then rejects the stream.
                    val bytesJeSekundeLautStrf = if (strf >= 0) ganzzahl(kopf, strf + 8 + 8) else 0L
                    // Fenster vergrößern, bis genug Tonpakete darin liegen oder die Datei endet
                    var brocken = kopf
                    var gelesen = kopf.size
                    // The window grows from 64 KiB to 256 KiB and then to 1 MiB. Growth stops
                    // early once more than 40 packets are found, or when the last peek came back
                    // shorter than asked for, which means the file ended.
                    while (tonPakete(brocken, moviBei, spur).size <= ZIEL_TONPAKETE &&
                        brocken.size >= gelesen && gelesen < MAX_FENSTER
                    ) {
                        gelesen = minOf(gelesen * 4, MAX_FENSTER)
                        brocken = mehr(gelesen)
                    }
                    // Header values are always taken from the first window kopf; the larger window
                    // is used only for counting packets.
                    umrechnen(kopf, strh + 8, spur, moviBei, brocken, bytesJeSekundeLautStrf)?.let { (fl, versatz, satz) ->
                        flicken += fl
                        if (versatz != 0L) versaetze[spur] = versatz
                        text += satz
                    }
                }
                spur++
            }
            off += 8 + laenge + (laenge and 1L)
        }
        tonVersatzUs = versaetze
        return flicken to text.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /**
     * Rechnet die Kopfwerte einer Tonspur (strh-Rumpf bei [rumpf]) aus ihren ersten Tonpaketen
     * neu aus: Die übergroßen Pakete am Anfang zählen als Vorlauf, die übrigen ergeben die
     * mittlere Paketgröße. Gibt null zurück, wenn die Angaben nicht zusammenpassen, die Werte
     * unplausibel sind oder die neue Paketzahl nicht deutlich kleiner ist.
     */
    private fun umrechnen(
        kopf: ByteArray, rumpf: Int, spur: Int, moviBei: Long,
        fenster: ByteArray, bytesJeSekundeLautStrf: Long
    ): Triple<List<Flicken>, Long, String>? {
        // These offsets in the strh body are dwScale (20), dwRate (24), dwLength (32) and
        // dwSampleSize (44).
        val scale = ganzzahl(kopf, rumpf + 20)
        val rate = ganzzahl(kopf, rumpf + 24)
        val laenge = ganzzahl(kopf, rumpf + 32)
        val blockGroesse = ganzzahl(kopf, rumpf + 44)
        if (blockGroesse <= 0 || scale <= 0 || rate <= 0 || laenge <= 0) return null
        // Example: scale 1, rate 48000, block size 4 gives 192,000 bytes per second, and strf must
        // then report between 182,400 and 201,600.
        val bytesJeSekunde = rate.toDouble() * blockGroesse / scale
        // strh und strf müssen bis auf ein Zwanzigstel übereinstimmen
        if (bytesJeSekundeLautStrf <= 0 ||
            abs(bytesJeSekunde - bytesJeSekundeLautStrf) > bytesJeSekundeLautStrf * 0.05
        ) return null
        val pakete = tonPakete(fenster, moviBei, spur)
        if (pakete.size < MIN_TONPAKETE + 1) return null
        // The median is taken over all packets except the first. With a 20,000-byte first packet
        // followed by forty 4608-byte packets, mitte is 4608.
        val mitte = pakete.drop(1).sorted()[(pakete.size - 1) / 2]
        if (mitte <= 0) return null
        // Leading packets larger than twice the median count as preroll, and at least one packet
        // always does; in the example the 20,000-byte packet alone, so vorlauf is 20,000.
        val vorlaufZahl = maxOf(1, pakete.takeWhile { it > 2 * mitte }.size)
        val vorlauf = pakete.take(vorlaufZahl).sum()
        // Packets smaller than half or larger than twice the median are left out of the average;
        // in the example k = 40 and summe = 184,320.
        val rest = pakete.drop(vorlaufZahl).filter { it * 2 >= mitte && it <= 2 * mitte }
        if (rest.size < MIN_TONPAKETE) return null
        val k = rest.size.toLong()
        val summe = rest.sum()
        // Playing time of one average packet: 4608 / 192,000 s = 24 ms, which lies within the
        // allowed 5 to 250 ms.
        val schrittMs = 1000 * (summe.toDouble() / k / bytesJeSekunde)
        if (schrittMs !in 5.0..250.0) return null
        val gesamtBytes = laenge * blockGroesse
        // New packet count: the preroll packets plus the remaining bytes divided by the average
        // packet size. With dwLength 1,000,000 that is 1 + round(40 × 3,980,000 / 184,320) = 865.
        val anzahl = vorlaufZahl + Math.round(k.toDouble() * (gesamtBytes - vorlauf).coerceAtLeast(0L) / summe)
        // The patch is used only if the new count is below 90 % of the old dwLength.
        if (10 * anzahl >= 9 * laenge) return null
        var neuScale = summe * scale
        var neuRate = k * rate * blockGroesse
        // The new rate/scale equals packets per second. In the example 184,320 / 7,680,000 reduces
        // by 61,440 to 3 / 125, which is about 41.7 packets per second.
        val teiler = ggt(neuScale, neuRate)
        neuScale /= teiler
        neuRate /= teiler
        // All three values must fit into signed 32-bit header fields, and none of them may be
        // zero.
        if (anzahl !in 1L until 0x80000000L ||
            neuScale !in 1L until 0x80000000L ||
            neuRate !in 1L until 0x80000000L
        ) return null
        // Offset = how much longer the preroll lasts than the same number of average packets.
        // Example: (20,000 × 40 − 184,320) × 10^6 / 7,680,000 ≈ 80,166 µs.
        val versatzUs = (vorlauf * k - vorlaufZahl * summe) * scale * 1_000_000L / (k * rate * blockGroesse)
        val neu = listOf(
            Flicken(rumpf + 32L, anzahl),
            Flicken(rumpf + 20L, neuScale),
            Flicken(rumpf + 24L, neuRate)
        )
        val schnitt = "%.2f".format(summe.toDouble() / k)
        val text = "Spur $spur dwLength $laenge -> $anzahl Pakete (Vorlauf $vorlauf, " +
            "danach im Schnitt $schnitt Bytes, Versatz ${versatzUs / 1000} ms)"
        return Triple(neu, versatzUs, text)
    }

    /** Späht bis zu [bytes] Bytes ab der Leseposition, ohne sie zu bewegen; am Dateiende kürzer. */
    private fun spaeheKopf(input: ExtractorInput, bytes: Int): ByteArray {
        // Resetting before peeking makes the window start at the read position. Resetting
        // afterwards leaves the peek position where the wrapped extractor expects it.
        input.resetPeekPosition()
        var puffer = ByteArray(bytes)
        // peek statt peekFully: am Dateiende kommt ein kürzerer Puffer zurück
        var n = 0
        try {
            while (n < puffer.size) {
                val n0 = input.peek(puffer, n, puffer.size - n)
                if (n0 == C.RESULT_END_OF_INPUT) break
                n += n0
            }
        } finally {
            input.resetPeekPosition()
        }
        // When the end of input is reached the array is shortened, so callers can tell a short
        // file from its size.
        if (n != puffer.size) puffer = puffer.copyOf(n)
        return puffer
    }

    /** Größen der ersten Tonpakete (`NNwb`) der Spur [spur] hinter dem movi-Kopf. */
    private fun tonPakete(kopf: ByteArray, moviBei: Long, spur: Int): List<Long> {
        // The chunk name is the two-digit stream index followed by "wb", for example "01wb" for
        // stream 1.
        val bezeichner = "%02dwb".format(Locale.ROOT, spur)
        val paket = ArrayList<Long>()
        // Skips the 12-byte movi LIST header; offsets are relative to the start of the file.
        var off = moviBei + 12
        while (off + 8 <= kopf.size && paket.size < MAX_TONPAKETE) {
            val name = kennung(kopf, off.toInt())
            val laenge = ganzzahl(kopf, off.toInt() + 4)
            // Only the 12-byte header of a LIST is skipped, so packets inside nested rec lists are
            // counted as if they were flat.
            if (name == "LIST") off += 12            // in LIST-Blöcke hineinsteigen
            else {
                if (name == bezeichner) paket += laenge
                off += 8 + laenge + (laenge and 1L)
            }
        }
        return paket
    }

    /** Größter gemeinsamer Teiler */
    private fun ggt(a: Long, b: Long): Long {
        var x = a
        var y = b
        // Euclid's algorithm; ggt(a, 0) returns a. Callers pass only positive values here.
        while (y != 0L) {
            val r = x % y
            x = y
            y = r
        }
        return x
    }

    /**
     * Walks sibling chunks in [von, bis) by padded length and returns the offset of the chunk
     * header for name, or −1.
     */
    private fun findeBrocken(kopf: ByteArray, von: Int, bis: Int, name: String): Int {
        var off = von.toLong()
        while (off + 8 <= bis) {
            if (kennung(kopf, off.toInt()) == name) return off.toInt()
            val laenge = ganzzahl(kopf, off.toInt() + 4)
            off += 8 + laenge + (laenge and 1L)
        }
        return -1
    }

    /**
     * Same walk as findeBrocken, always searching for "avih"; the result is the offset of the
     * chunk header, not of its body.
     */
    private fun findeAvih(kopf: ByteArray, von: Int, bis: Int): Int {
        var off = von.toLong()
        while (off + 8 <= bis) {
            if (kennung(kopf, off.toInt()) == "avih") return off.toInt()
            val laenge = ganzzahl(kopf, off.toInt() + 4)
            off += 8 + laenge + (laenge and 1L)
        }
        return -1
    }

    /**
     * Reads four bytes as Latin-1 so every byte maps to one character; past the end of the array
     * the result matches no four-letter name.
     */
    private fun kennung(b: ByteArray, i: Int): String =
        if (i + 4 > b.size) "" else String(b, i, 4, Charsets.ISO_8859_1)

    /**
     * Unsigned little-endian 32-bit value held in a Long, so lengths up to 2^32 − 1 stay positive;
     * reads outside the array give 0.
     */
    private fun ganzzahl(b: ByteArray, i: Int): Long =
        if (i < 0 || i + 4 > b.size) 0
        else (b[i].toLong() and 0xff) or
            ((b[i + 1].toLong() and 0xff) shl 8) or
            ((b[i + 2].toLong() and 0xff) shl 16) or
            ((b[i + 3].toLong() and 0xff) shl 24)

    /** Was am Kopf geflickt wird: 4 Bytes (little endian) an einer Stelle. */
    private data class Flicken(val stelle: Long, val wert: Long) {
        // Only the low 32 bits of wert are kept; the range checks made before building a Flicken
        // keep wert within them.
        val bytes: ByteArray = byteArrayOf(
            (wert and 0xff).toByte(),
            ((wert shr 8) and 0xff).toByte(),
            ((wert shr 16) and 0xff).toByte(),
            ((wert shr 24) and 0xff).toByte()
        )
    }

    /** Reicht das Lesen an [echt] durch und schreibt die Flicken in die gelesenen und gespähten Bytes. */
    private class FlickEingabe(
        private val echt: ExtractorInput,
        private val flicken: List<Flicken>
    ) : ExtractorInput by echt {
        /**
         * Each of the four bytes is checked on its own, so a patch that crosses a buffer boundary
         * is written partly in one read and partly in the next.
         */
        private fun flicke(puffer: ByteArray, offset: Int, laenge: Int, abStelle: Long) {
            for (f in flicken) for (k in 0..3) {
                val s = f.stelle + k
                if (s >= abStelle && s < abStelle + laenge) {
                    puffer[offset + (s - abStelle).toInt()] = f.bytes[k]
                }
            }
        }

        override fun read(puffer: ByteArray, offset: Int, laenge: Int): Int {
            // The file position has to be captured before the call, because the read moves it.
            val abStelle = position
            val n = echt.read(puffer, offset, laenge)
            // Only the n bytes actually read are patched; end of input (a negative n) and zero are
            // passed on unchanged.
            if (n > 0) flicke(puffer, offset, n, abStelle)
            return n
        }

        override fun readFully(puffer: ByteArray, offset: Int, laenge: Int, erlaubeEndeErreichen: Boolean): Boolean {
            val abStelle = position
            val gut = echt.readFully(puffer, offset, laenge, erlaubeEndeErreichen)
            // If the read failed because the input ended, there is no data to patch.
            if (gut) flicke(puffer, offset, laenge, abStelle)
            return gut
        }

        override fun readFully(puffer: ByteArray, offset: Int, laenge: Int) {
            val abStelle = position
            echt.readFully(puffer, offset, laenge)
            flicke(puffer, offset, laenge, abStelle)
        }

        override fun peek(puffer: ByteArray, offset: Int, laenge: Int): Int {
            // Peeks are patched too, because the wrapped extractor may inspect header bytes by
            // peeking before it reads them.
            val abStelle = peekPosition
            val n = echt.peek(puffer, offset, laenge)
            if (n > 0) flicke(puffer, offset, n, abStelle)
            return n
        }

        override fun peekFully(puffer: ByteArray, offset: Int, laenge: Int, erlaubeEndeErreichen: Boolean): Boolean {
            val abStelle = peekPosition
            val gut = echt.peekFully(puffer, offset, laenge, erlaubeEndeErreichen)
            if (gut) flicke(puffer, offset, laenge, abStelle)
            return gut
        }

        override fun peekFully(puffer: ByteArray, offset: Int, laenge: Int) {
            val abStelle = peekPosition
            echt.peekFully(puffer, offset, laenge)
            flicke(puffer, offset, laenge, abStelle)
        }
    }

    /** Leitet die Ausgabe des Extraktors weiter und hüllt Bild- und Tonspuren in [GeretteteSpur] ([init]) */
    private class SchluesselbildRettung(
        private val echt: ExtractorOutput,
        private val tonVersatzUs: () -> Map<Int, Long>
    ) : ExtractorOutput {
        private val spuren = ArrayList<GeretteteSpur>()

        override fun track(id: Int, type: Int): TrackOutput {
            val spur = echt.track(id, type)
            // Text and other track types are returned unwrapped, so neither the key-frame rule nor
            // any offset applies to them.
            if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return spur
            // Offsets are looked up by the track id the wrapped extractor passes, and an id
            // without an entry gets 0.
            val versatz = if (type == C.TRACK_TYPE_AUDIO) tonVersatzUs()[id] ?: 0L else 0L
            return GeretteteSpur(spur, versatz).also { spuren += it }
        }

        override fun endTracks() = echt.endTracks()

        override fun seekMap(seekMap: SeekMap) = echt.seekMap(seekMap)

        /**
         * Called from seek so every wrapped track applies its key-frame rule again from the new
         * position.
         */
        fun vonVorn() = spuren.forEach { it.vonVorn() }

        private class GeretteteSpur(
            private val echt: TrackOutput,
            /** Zeitversatz, der auf die Zeitstempel dieser Spur addiert wird; 0 für keinen */
            private val versatzUs: Long
        ) : TrackOutput {
            private var ohneSchluesselbild = 0
            private var erledigt = false

            fun vonVorn() {
                ohneSchluesselbild = 0
                erledigt = false
            }

            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, encryptionData: TrackOutput.CryptoData?) {
                var f = flags
                // Kommt zu lange kein Schlüsselbild, wird das nächste Sample als solches markiert
                if (!erledigt) {
                    // Once a real key frame arrives, the count stops for good until the next
                    // vonVorn.
                    if ((flags and C.BUFFER_FLAG_KEY_FRAME) != 0) erledigt = true
                    else {
                        ohneSchluesselbild++
                        if (ohneSchluesselbild > OHNE_SCHLUESSELBILD_GRENZE) {
                            f = f or C.BUFFER_FLAG_KEY_FRAME
                            erledigt = true
                        }
                    }
                }
                // Positive Zeiten um den Versatz verschieben, nie unter null
                val t = if (versatzUs != 0L && timeUs > 0) (timeUs + versatzUs).coerceAtLeast(0L) else timeUs
                echt.sampleMetadata(t, f, size, offset, encryptionData)
            }

            override fun format(format: Format) = echt.format(format)
            override fun sampleData(input: DataReader, length: Int, allowEndOfStream: Boolean, sampleDataPart: Int): Int =
                echt.sampleData(input, length, allowEndOfStream, sampleDataPart)

            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
                echt.sampleData(data, length, sampleDataPart)
        }
    }

    companion object {
        /** Verzeichnis-Kennzeichen im avih */
        private const val AVIF_HASINDEX = 0x10L

        /** Erstes Fenster für die Kopfuntersuchung */
        private const val KOPF_FENSTER = 64 * 1024

        /** Größtes Fenster beim Suchen nach Tonpaketen */
        private const val MAX_FENSTER = 1024 * 1024

        /** Höchstens so viele Tonpakete werden je Spur gezählt */
        private const val MAX_TONPAKETE = 400

        /** Mindestzahl gleichmäßiger Tonpakete für eine Umrechnung */
        private const val MIN_TONPAKETE = 8

        /** Das Fenster wächst, bis mehr als so viele Tonpakete darin liegen */
        private const val ZIEL_TONPAKETE = 40

        /** Versuche, einen unlesbaren Kopf zu untersuchen */
        private const val UNTERSUCHUNGS_VERSUCHE = 3

        /** Samples ohne Schlüsselbild, nach denen eines markiert wird */
        const val OHNE_SCHLUESSELBILD_GRENZE = 50
    }
}
