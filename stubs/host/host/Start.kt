/*
 * Stands in for the Android device that starts the app (the README's start command):
 *   mvn -B -q test -Dtest=Start -Dtasten=DPAD_DOWN,DPAD_CENTER,BACK
 * It starts the server stand-ins that exist, then IptvPlayerApp and MainActivity in Robolectric on
 * a 1080p TV screen, presses the keys given in -Dtasten (KeyEvent names, with or without
 * "KEYCODE_"), and prints what the screen shows after the start and after each key: the Compose
 * semantics tree of every window. Without native graphics here it writes no picture.
 */
package host

import android.view.KeyEvent
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import de.mireria.iptvplayer.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule
    val regel = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Server stand-ins: the issues that bring them start them here, before the app shows.
        regel.waitForIdle()
        zeigen("Start")
        val tasten = System.getProperty("tasten").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (taste in tasten) {
            val code = KeyEvent.keyCodeFromString(if (taste.startsWith("KEYCODE_")) taste else "KEYCODE_$taste")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unbekannte Taste: $taste" }
            val fenster = regel.activity
            regel.runOnUiThread {
                fenster.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                fenster.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            regel.waitForIdle()
            if (fenster.isFinishing) {
                println("== $taste: App beendet")
                return
            }
            zeigen(taste)
        }
    }

    private fun zeigen(nach: String) {
        val fenster = regel.onAllNodes(isRoot())
        val anzahl = fenster.fetchSemanticsNodes().size
        println("== $nach ($anzahl Fenster)")
        for (i in 0 until anzahl) println(fenster[i].printToString(maxDepth = Int.MAX_VALUE))
    }
}
