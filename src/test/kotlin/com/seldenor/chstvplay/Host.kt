package com.seldenor.chstvplay

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// The host's part under Robolectric: it creates the manifest's provider, starts the launcher
// activity and the activities that the app starts, and runs the main looper.

fun abrirPortal(): ActivityController<MainActivity> {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.seldenor.chstvplay.com.squareup.picasso")
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(launcher, launch).setup()
}

fun MainActivity.bridge() = shadowOf(appwebview).getJavascriptInterface("Android") as JavascriptAppInterface

// What the portal page does to play a channel: Android.showPlay(url), then the activity it started.
fun MainActivity.abrirReproductor(url: String): ActivityController<PlayerActivity> {
    bridge().showPlay(url)
    return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(this).nextStartedActivity).setup()
}

// Runs the main looper, 10 ms of its clock at a time, until cond holds or 8 s of it have passed.
fun esperar(cond: () -> Boolean): Boolean {
    repeat(800) {
        if (cond()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    return cond()
}
