package com.lorvolor

import android.app.DownloadManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start in its host, Robolectric (the README's start command, not part of the test run): brings up the
 * portal stand-in with stubs/portal, starts MainActivity through its lifecycle as Android would, lets pending
 * work finish, and prints what the screen shows; then taps, in turn, each button named in -Dpress (comma-separated
 * texts, as a user would) and prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Portal.start(File("stubs/portal"))
        val activity = Host.launch()
        Host.settle()
        show(activity)
        for (text in System.getProperty("press", "").split(",").filter { it.isNotBlank() }) {
            val root = Host.dialog()?.window?.decorView ?: activity.window.decorView
            val button = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull { it is Button && it.isShown }
            println("> press $text" + if (button == null) ": no such button" else "")
            button?.performClick()
            ShadowLooper.idleMainLooper()
            show(activity)
        }
    }

    private fun show(activity: MainActivity) {
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Screen:")
        if (activity.findViewById<View>(R.id.layoutWelcome).isShown) println("  welcome screen (layoutWelcome)")
        if (activity.findViewById<View>(R.id.layoutOffline).isShown) println("  offline screen (layoutOffline)")
        if (webView.isShown) println("  WebView at ${shadowOf(webView).lastLoadedUrl}")
        Host.dialog()?.let { println("Dialog: ${Host.title(it)}\n${Host.message(it)}") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        for (i in 0L until downloads.requestCount) println("Download: ${shadowOf(downloads.getRequest(i)).uri}")
    }
}
