package com.seldenor.chstvplay

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: runs the app under Robolectric, its host here, and prints what the screen shows.
// mvn -q test -Dtest=StartApp                  the portal URL that the launcher activity loaded
// mvn -q test -Dtest=StartApp -Dcanal=<url>    then plays that channel data URL as the page does
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val portal = abrirPortal().get()
        println("portal: " + shadowOf(portal.appwebview).lastLoadedUrl)
        val canal = System.getProperty("canal") ?: return
        val screen = portal.abrirReproductor(canal).get()
        esperar { screen.player.currentMediaItem != null && screen.player.isPlaying }
        println("canal: " + screen.textonumeronombrecanal.text)
        println("stream: " + screen.player.currentMediaItem?.localConfiguration?.uri)
        println("estado: " + listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[screen.player.playbackState]
            + (if (screen.player.isPlaying) ", playing" else ""))
    }
}
