package com.lorvolor

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start in its host, Robolectric (the README's start command, not part of the test run): brings up the
 * portal stand-in with stubs/portal, starts MainActivity through its lifecycle as Android would, lets pending
 * work finish, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Portal.start(File("stubs/portal"))
        val activity = Host.launch()
        Host.settle()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Screen:")
        if (activity.findViewById<View>(R.id.layoutWelcome).isShown) println("  welcome screen (layoutWelcome)")
        if (activity.findViewById<View>(R.id.layoutOffline).isShown) println("  offline screen (layoutOffline)")
        if (webView.isShown) println("  WebView at ${shadowOf(webView).lastLoadedUrl}")
        Host.dialog()?.let { println("Dialog: ${Host.title(it)}\n${Host.message(it)}") }
    }
}
