/*
 * Exposes native actions to the page script running in the WebView. Two methods write and blank
 * the session fields in the "datos" preferences, which MainActivity reads when it builds its start
 * URL. The other two start Android activities: an installed app by package name, or PlayerActivity
 * for a stream URL.
 */
package com.seldenor.chstvplay

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface

class JavascriptAppInterface(private val mContext: Context) {

    @JavascriptInterface
    fun guardarsesion(hashpass: String, username: String, ipservidor: String) {
        val sharedPref = mContext.getSharedPreferences(
            "datos", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString("username", username)
            putString("hashpass", hashpass)
            putString("ipservidor", ipservidor)
            // apply() saves all three values in one edit in the background, so the next onCreate
            // of MainActivity can log in with them.
            apply()
        }
    }

    @JavascriptInterface
    fun cerrarsesion() {
        val sharedPref = mContext.getSharedPreferences(
            "datos", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            // The keys are kept but set to empty strings, which MainActivity's empty-string check
            // treats as no saved session.
            putString("username", "")
            putString("hashpass", "")
            putString("ipservidor", "")
            apply()
        }
    }

    @JavascriptInterface
    fun abrirapp(apppackagename: String) {
        val pm: PackageManager = mContext.packageManager
        // This is null when the package is not installed or has no launcher activity, and then
        // nothing is started.
        var mIntent: Intent? = pm.getLaunchIntentForPackage(apppackagename)
        if (mIntent != null) {
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(mIntent)
        }
    }

    @JavascriptInterface
    fun showPlay(url: String) {
        val intent = Intent(mContext, PlayerActivity::class.java)
        intent.putExtra("url", url)
        // Host part of the URL: text between "//" and the next "/"
        intent.putExtra("ipservidor", url.split("//")[1].split("/")[0])
        mContext.startActivity(intent)
    }

}
