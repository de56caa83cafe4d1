/*
 * Robolectric tests of the launcher activity. They check its WebView setup and which URLs its
 * WebViewClient keeps out. They also check how a session saved through the bridge in the "datos"
 * preferences changes the URL loaded at the next start, and how logout clears it. The remaining
 * tests cover how the back key walks the WebView history and how bridge calls start other
 * activities. Several tests call abrirPortal more than once, so the preferences written by one
 * activity are read by the next.
 */
package com.seldenor.chstvplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    /**
     * The start URL when no session is stored.
     */
    private val portalUrl = "https://tvplay.example/?tvplay_app"

    /**
     * The values come in the order username, hashpass, ipservidor.
     */
    private fun datos() = listOf("username", "hashpass", "ipservidor").map {
        RuntimeEnvironment.getApplication().getSharedPreferences("datos", Context.MODE_PRIVATE).getString(it, null)
    }

    /**
     * The shadow records the last URL handed to loadUrl.
     */
    private fun MainActivity.cargada() = shadowOf(appwebview).lastLoadedUrl

    // Whether the WebView stays off url when a link or redirect of the page leads there.
    private fun MainActivity.rehusa(url: String) = shadowOf(appwebview).webViewClient.shouldOverrideUrlLoading(appwebview,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun opensPortalFullScreenWithTheBridge() {
        val portal = abrirPortal().get()
        assertTrue(portal.appwebview.settings.javaScriptEnabled)
        assertTrue(portal.appwebview.settings.domStorageEnabled)
        assertTrue(portal.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(shadowOf(portal.appwebview).getJavascriptInterface("Android") is JavascriptAppInterface)
        assertEquals(portalUrl, portal.cargada())

        // Only the portal's own secure pages may reach the bridge.
        assertFalse(portal.rehusa("https://tvplay.example/canales.php"))
        assertTrue(portal.rehusa("https://otro.example/"))
        assertTrue(portal.rehusa("http://tvplay.example/"))
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, portal.appwebview.settings.mixedContentMode)
    }

    @Test
    fun savedSessionLogsInUntilLogout() {
        abrirPortal().get().bridge().guardarsesion("h4sh", "ana", "127.0.0.1:8080")
        assertEquals(listOf("ana", "h4sh", "127.0.0.1:8080"), datos())

        val again = abrirPortal().get()
        // The stored hash is sent twice, as ustoken and as tokenapp.
        assertEquals("https://tvplay.example/hotlogin.php?tvplay_app=&token=YOUR_APP_TOKEN&username=ana&ustoken=h4sh&tokenapp=h4sh",
            again.cargada())

        again.bridge().cerrarsesion()
        // Logout writes empty strings rather than removing the keys, and the next start loads the
        // plain portal URL again.
        assertEquals(listOf("", "", ""), datos())
        assertEquals(portalUrl, abrirPortal().get().cargada())
    }

    @Test
    fun backGoesBackInThePortalThenLeaves() {
        val portal = abrirPortal().get()
        // Two history entries are pushed, so the first back press has somewhere to go.
        shadowOf(portal.appwebview).pushEntryToHistory(portalUrl)
        shadowOf(portal.appwebview).pushEntryToHistory("https://tvplay.example/canales.php")
        portal.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(portalUrl, portal.appwebview.url)
        assertFalse(portal.isFinishing)

        // With only the first entry left, back finishes the activity.
        portal.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(portal.isFinishing)
    }

    @Test
    fun opensAnInstalledAppOnly() {
        val portal = abrirPortal().get()
        val otra = ComponentName("com.example.otra", "com.example.otra.Inicio")
        // Registers a launchable activity of another package, so the package manager finds a
        // launch intent for it.
        shadowOf(portal.packageManager).addActivityIfNotPresent(otra)
        shadowOf(portal.packageManager).addIntentFilterForActivity(otra,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        portal.bridge().abrirapp("com.example.ninguna")
        // A package that is not installed starts nothing.
        assertNull(shadowOf(portal).nextStartedActivity)
        portal.bridge().abrirapp("com.example.otra")
        assertEquals(otra, shadowOf(portal).nextStartedActivity.component)
    }

    @Test
    fun showPlayStartsThePlayerWithTheServerHost() {
        val portal = abrirPortal().get()
        for ((url, host) in listOf("http://127.0.0.1:8080/tvplay/canal?numero=5" to "127.0.0.1:8080",
                "http://localhost/tvplay/canal?numero=2" to "localhost")) {
            portal.bridge().showPlay(url)
            val started = shadowOf(portal).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, started.component!!.className)
            assertEquals(url, started.getStringExtra("url"))
            assertEquals(host, started.getStringExtra("ipservidor"))
        }
    }
}
