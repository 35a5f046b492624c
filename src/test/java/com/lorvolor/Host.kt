package com.lorvolor

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The host's part under Robolectric: the portal stand-in, starting the app, and what the screen shows. */
object Host {
    private val portal: File by lazy { File("target/portal").also { File(it, "static").mkdirs(); Portal.start(it) } }

    fun serveVersion(versao: String, notas: String = "Correções") =
        File(portal, "static/version.json").writeText(
            """{"versao": "$versao", "url": "https://portal.example/static/app.apk", "notas": "$notas"}"""
        )

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper for up to [millis] of real time, until [done]: the update check reads on another thread. */
    fun settle(millis: Long = 3000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    fun waitForDialog(millis: Long = 10000): AlertDialog? = if (settle(millis) { dialog() != null }) dialog() else null

    fun answer(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()
}
