/*
 * Shows the portal in a full-screen WebView and registers the bridge object under the name
 * "Android", so page scripts can call it. Navigation is kept on the portal's https host. The start
 * URL depends on the session stored in "datos": with a username and hashpass it opens the hotlogin
 * page, otherwise the portal home. The Back key steps back through WebView history before it
 * closes the activity. The window feature must be requested before setContentView, and the bridge
 * and clients are set up before the first loadUrl.
 */
package com.seldenor.chstvplay

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    lateinit var appwebview: WebView
    var primeracarga: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires this call before setContentView, and it throws if the order is
        // reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        appwebview = findViewById(R.id.appwebview)
        appwebview.getSettings().javaScriptEnabled = true
        // Only the exact stored string "false" makes this false. A missing key falls back to
        // "true".
        primeracarga =
            getSharedPreferences("app", Context.MODE_PRIVATE).getString(
                    "primeracarga",
                    "true"
                ) != "false"
        appwebview.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // This passes on to the String overload, so newer and older Android versions apply
                // the same host rule.
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            // Only the portal's own secure pages load here, as the bridge is open to the page;
            // links and redirects elsewhere are not followed. Before Android 7 only this form is called.
            @Deprecated("Called before Android 7")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return uri.scheme != "https" || uri.host != "tvplay.example"
            }
        })
        appwebview.getSettings().domStorageEnabled = true
        appwebview.getSettings().pluginState = WebSettings.PluginState.ON
        // It is registered before loadUrl, so window.Android is already there for scripts on the
        // first page.
        appwebview.addJavascriptInterface(JavascriptAppInterface(this@MainActivity), "Android")
        appwebview.getSettings().mediaPlaybackRequiresUserGesture = false
        appwebview.getSettings().allowContentAccess = true
        appwebview.getSettings().allowFileAccess = true
        appwebview.getSettings().domStorageEnabled = true
        appwebview.getSettings().displayZoomControls = false
        appwebview.getSettings().loadsImagesAutomatically = true
        appwebview.getSettings().builtInZoomControls = false
        appwebview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // In compatibility mode the https portal page can still load some http subresources.
            appwebview.getSettings().mixedContentMode =
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        appwebview.setWebChromeClient(object : WebChromeClient() {
        })

        val sharedPref = getSharedPreferences(
            "datos", Context.MODE_PRIVATE)
        val username = sharedPref.getString("username", "")
        val hashpass = sharedPref.getString("hashpass", "")
        val ipservidor = sharedPref.getString("ipservidor", "")
        var newurl = "https://tvplay.example/?tvplay_app"
        // With a saved session, log in directly
        if(username!="" && hashpass!=""){
            // The username and hashpass are percent-encoded with Uri.encode, and hashpass is sent
            // in both the ustoken and tokenapp parameters.
            newurl="https://tvplay.example/hotlogin.php?tvplay_app=&token=YOUR_APP_TOKEN&username="+Uri.encode(username)+"&ustoken="+Uri.encode(hashpass)+"&tokenapp="+Uri.encode(hashpass)
        }
        appwebview.loadUrl(newurl)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Back goes to the previous page while there is history. On the first loaded
                    // page it finishes the activity instead.
                    if (appwebview.canGoBack()) {
                        appwebview.goBack()
                    } else {
                        finish()
                    }
                    // Returning true consumes the event, so the default Back handling does not run
                    // a second time.
                    return true
                }

            }
        }
        // Other keys and non-down actions get the default Activity handling.
        return super.onKeyDown(keyCode, event)
    }

}
