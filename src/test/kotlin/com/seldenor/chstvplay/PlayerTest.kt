/*
 * Robolectric tests of the player screen, run against a ChannelServer that each test instance
 * starts on a free loopback port and that the @After method stops. Each test opens the portal,
 * calls the bridge's showPlay with a channel data URL built from base, and waits until that
 * channel is on screen. Then it applies keys, clicks, lifecycle steps or a server outage, and
 * checks the shown channel, the player object and the stored preferences. The server field is a
 * var because one test restarts the server on the same port, so that base stays valid.
 */
package com.seldenor.chstvplay

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.exoplayer2.Player
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Port 0 lets the system pick a free port, and JUnit builds a new instance per test, so each
     * test gets its own server.
     */
    private var server: HttpServer = ChannelServer.start(0)
    private val base = "http://127.0.0.1:${server.address.port}/tvplay/"

    @After
    fun parar() = server.stop(0)

    /**
     * For example, canal("5") gives base + "canal?numero=5", the same form that ChannelServer
     * writes into next, previous and list, so stored URLs compare equal.
     */
    private fun canal(numero: String) = base + "canal?numero=" + numero

    /**
     * The first channel must be fully shown before a test goes on, so later waits measure only the
     * test's own step.
     */
    private fun reproducir(numero: String): ActivityController<PlayerActivity> =
        abrirPortal().get().abrirReproductor(canal(numero)).also { assertTrue(it.get().muestra(numero)) }

    // The screen shows channel numero: its line, and its stream given to the player.
    private fun PlayerActivity.muestra(numero: String) = esperar {
        // The trailing ". " keeps channel "1" from matching "12. Deportes"; checking the media
        // item as well proves that the player was handed the new stream and not only the label.
        textonumeronombrecanal.text.startsWith("$numero. ") &&
            player.currentMediaItem?.localConfiguration?.uri.toString() == base + "stream/$numero.wav"
    }

    /**
     * A key press is a DOWN event followed by an UP event.
     */
    private fun PlayerActivity.pulsar(vararg teclas: Int) = teclas.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * Gives null when the key was never written to the "app" preferences.
     */
    private fun PlayerActivity.prefs(clave: String) = getSharedPreferences("app", Context.MODE_PRIVATE).getString(clave, null)

    @Test
    fun showsAndPlaysTheChannel() {
        val screen = reproducir("5").get()
        assertEquals("5. Noticias", screen.textonumeronombrecanal.text.toString())
        assertTrue(esperar { screen.player.isPlaying })
        assertTrue(esperar { screen.imagencanal.drawable != null })
        assertEquals(canal("5"), screen.prefs("url"))
        // The list in the channel data holds every channel, whichever one is shown.
        assertEquals(mapOf("2" to canal("2"), "5" to canal("5"), "12" to canal("12")), screen.mapanumerosurls)
    }

    @Test
    fun upAndDownMoveToNextAndPreviousChannel() {
        val screen = reproducir("5").get()
        // Up follows "next" and down follows "previous", in the server's order 2, 5, 12.
        screen.pulsar(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(screen.muestra("12"))
        screen.pulsar(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(screen.muestra("5"))
        screen.pulsar(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(screen.muestra("2"))

        // Down then up before either answer is in: the channel asked for last plays.
        screen.pulsar(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        // From 2, down asks for 12 (previous wraps around) and up asks for 5. The real-time sleep
        // lets both HTTP answers arrive before muestra runs the looper, so 5 only wins if the
        // later request is kept.
        Thread.sleep(1000)
        assertTrue(screen.muestra("5"))
    }

    @Test
    fun digitKeysPickTheChannelByNumber() {
        val screen = reproducir("2").get()
        // The digits collect in panelnumero ("1" then "2" gives "12") before any lookup; the panel
        // is emptied once the channel is shown.
        screen.pulsar(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2)
        assertEquals("12", screen.panelnumero.text.toString())
        assertTrue(screen.muestra("12"))
        assertEquals("", screen.panelnumero.text.toString())

        // There is no channel 7, so a toast appears, the panel clears and 12 stays on screen.
        screen.pulsar(KeyEvent.KEYCODE_7)
        assertTrue(esperar { ShadowToast.getTextOfLatestToast() == "NO SE ENCONTRÓ EL CANAL" })
        assertEquals("", screen.panelnumero.text.toString())
        assertTrue(screen.muestra("12"))
    }

    @Test
    fun numberTypedInTheFieldPicksTheChannel() {
        val screen = reproducir("12").get()
        screen.findViewById<EditText>(R.id.camponumeroedit).setText("5")
        screen.findViewById<View>(R.id.button).performClick()
        assertTrue(screen.muestra("5"))
    }

    @Test
    fun clickOnTheScreenPlaysTheNextChannel() {
        val screen = reproducir("5").get()
        // The first child of the content view is the activity's root layout.
        screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertTrue(screen.muestra("12"))
    }

    @Test
    fun backStoresTheChannelAndLeaves() {
        val screen = reproducir("2").get()
        screen.pulsar(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(screen.muestra("5"))
        screen.pulsar(KeyEvent.KEYCODE_BACK)
        // The stored URL is that of the current channel 5, not the channel 2 that was first
        // opened.
        assertEquals(canal("5"), screen.prefs("url"))
        assertEquals("false", screen.prefs("primeracarga"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun playbackIsRebuiltWhenNothingPlaysUntilPaused() {
        // Channel 12 streams one second of audio, so its player reaches STATE_ENDED.
        val controller = reproducir("12")
        val screen = controller.get()
        assertTrue(esperar { screen.player.playbackState == Player.STATE_ENDED })
        val ended = screen.player
        // A digit cancels the retry that the end posted; the 10 s check still rebuilds the player.
        screen.pulsar(KeyEvent.KEYCODE_7)
        // Twelve seconds of looper time cover the 10 s check, and a different player object proves
        // it was rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertNotSame(ended, screen.player)
        assertTrue(screen.muestra("12"))

        controller.pause()
        val paused = screen.player
        // After pause, 30 s of looper time leave the same player in place, so the check does not
        // act while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertSame(paused, screen.player)
    }

    @Test
    fun pauseReleasesThePlayerAndResumePlaysTheChannelAgain() {
        val controller = reproducir("5")
        val screen = controller.get()
        assertTrue(esperar { screen.player.isPlaying })
        val before = screen.player
        controller.pause().stop()
        // Stopping the activity released the old player, which stays IDLE.
        assertEquals(Player.STATE_IDLE, before.playbackState)

        controller.restart().resume()
        assertNotSame(before, screen.player)
        assertTrue(screen.muestra("5"))
        assertTrue(esperar { screen.player.isPlaying })
    }

    @Test
    fun unreachableChannelDataIsFetchedAgain() {
        val screen = reproducir("5").get()
        // The port is kept so the restarted server answers at the same base.
        val port = server.address.port
        server.stop(0)
        screen.pulsar(KeyEvent.KEYCODE_DPAD_UP)
        // loopj retries a refused connection for about 7 s before it reports the failure.
        repeat(100) {
            // The HTTP client retries on its own threads in real time; 100 × 100 ms gives it 10 s,
            // and each idle() runs whatever it has posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertFalse(screen.isFinishing)
        // A failed fetch leaves the screen open and on the old channel.
        assertEquals("5. Noticias", screen.textonumeronombrecanal.text.toString())

        // Once the server is back, the failed request is made again within 10 s.
        server = ChannelServer.start(port)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(screen.muestra("12"))
    }
}
