package com.lorvolor

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * A getter, so each use takes the DownloadManager shadow afresh instead of holding one from
     * construction time.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Runs before every test, so a served version of 1.0 is the baseline, and with it no update
     * dialog appears, as the download test checks after settling.
     */
    @Before
    fun portalAtAppVersion() = Host.serveVersion("1.0")

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility
    /**
     * Goes through the dispatcher, so the activity's registered back handling runs as it would on
     * a system back press.
     */
    private fun MainActivity.back() = onBackPressedDispatcher.onBackPressed()

    @Test
    fun startLoadsPortalInWebViewWithBridgeAndCookies() {
        val webView = Host.launch().webView()
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The bridge is registered under this name, and the script injected after page load calls
        // it by the same name.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun welcomeShowsUntilUnderstoodAndBackOnItCloses() {
        var activity = Host.launch()
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutWelcome))
        assertEquals(View.GONE, activity.visibility(R.id.webView))
        // Gives the WebView history, which shows that back on the welcome screen closes the
        // activity rather than going back in history.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.back()
        assertTrue(activity.isFinishing)

        activity = Host.launch()
        activity.findViewById<View>(R.id.btnWelcomeEntendido).performClick()
        assertEquals(View.GONE, activity.visibility(R.id.layoutWelcome))
        assertEquals(View.VISIBLE, activity.visibility(R.id.webView))
        // A fresh launch after the tap skips the welcome screen, so the choice is stored beyond
        // one activity instance.
        assertEquals(View.GONE, Host.launch().visibility(R.id.layoutWelcome))
    }

    @Test
    fun offlineScreenRetriesAndShowsOnMainFrameError() {
        // Kept so the real network can be restored later, because a null active network is what
        // makes the launch count as offline and load nothing.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = Host.launch()
        val webView = activity.webView()
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutOffline))
        assertNull(shadowOf(webView).lastLoadedUrl)

        // While still offline, retry only shows a toast and leaves the offline screen in place.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals("Ainda sem conexão...", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutOffline))

        shadowOf(connectivity).setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, activity.visibility(R.id.layoutOffline))
        assertEquals(View.VISIBLE, webView.visibility)
        // Once the network is back, retry reloads the WebView instead of loading a fresh URL, so
        // reloadInvocations is exactly 1.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val client = shadowOf(webView).webViewClient
        // An error for a subresource leaves the screen alone, and only a main-frame error brings
        // the offline layout back.
        client.onReceivedError(webView, request(mainFrame = false), null)
        assertEquals(View.GONE, activity.visibility(R.id.layoutOffline))
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals(View.VISIBLE, activity.visibility(R.id.layoutOffline))
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val activity = Host.launch()
        activity.findViewById<View>(R.id.btnWelcomeEntendido).performClick()
        val webView = shadowOf(activity.webView())
        webView.setCanGoBack(true)
        activity.back()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.back()
        // The count stays at 1, so with no history the activity finishes without trying goBack.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginPromptTwoSecondsAfterLoginSavesOrRefuses() {
        val webView = Host.launch().webView()
        // Finishing a page injects script that reports the typed email to the bridge on login.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://portal.example/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AndroidInterface.onLoginClick(currentEmail)"))
        val page = shadowOf(webView).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface
        // A blank email never prompts, and a new one does.
        assertFalse(page.shouldAskToSave(" "))
        assertTrue(page.shouldAskToSave("ana@portal.example"))

        page.onLoginClick("ana@portal.example")
        // At 1900 ms there is no dialog yet, and 100 ms more brings it, which pins the prompt's
        // delay at two seconds.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertNull(Host.dialog())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        var dialog = Host.dialog()!!
        assertEquals("Lembrar dados de acesso?", Host.title(dialog))
        // Accepting turns on form saving and stops asking for that email only, while a different
        // one still prompts.
        Host.answer(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(webView.settings.saveFormData)
        assertFalse(page.shouldAskToSave("ana@portal.example"))
        assertTrue(page.shouldAskToSave("bia@portal.example"))
        // The cookie set here must survive a new launch while saving is accepted.
        CookieManager.getInstance().setCookie("https://portal.example/", "sessao=1")
        Host.launch()
        assertNotNull(CookieManager.getInstance().getCookie("https://portal.example/"))

        page.onLoginClick("bia@portal.example")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        dialog = Host.dialog()!!
        // Refusing keeps asking for the same email, and the next launch turns form saving off and
        // clears the portal's cookies.
        Host.answer(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(page.shouldAskToSave("bia@portal.example"))
        assertFalse(Host.launch().webView().settings.saveFormData)
        assertNull(CookieManager.getInstance().getCookie("https://portal.example/"))
    }

    @Test
    fun updateDialogLaterQuietsThatVersionForADayAndDownloadFetchesIt() {
        Host.serveVersion("1.1", "Nova tela")
        Host.launch()
        var dialog = Host.waitForDialog()!!
        assertEquals("Atualização Disponível", Host.title(dialog))
        assertTrue(Host.message(dialog).contains("Nova tela"))
        // Later stores a dismissal, so a relaunch within a day shows no dialog during the 3 s
        // wait.
        Host.answer(dialog, AlertDialog.BUTTON_NEGATIVE)

        Host.launch()
        assertNull(Host.waitForDialog(3000))
        val prefs = app.getSharedPreferences("SolarShiftPrefs", Context.MODE_PRIVATE)
        // Moves the dismissal stamp 25 hours earlier, for example T to T − 90,000,000 ms, past the
        // one-day quiet window, so the next launch asks again.
        prefs.edit().putLong("updateDismissedAt", prefs.getLong("updateDismissedAt", 0) - 25 * 3600_000L).commit()
        Host.launch()
        Host.answer(Host.waitForDialog()!!, AlertDialog.BUTTON_NEGATIVE)

        // Version 1.1 was dismissed moments ago, yet 1.2 still prompts, so the quiet period covers
        // only the dismissed version.
        Host.serveVersion("1.2")
        Host.launch()
        dialog = Host.waitForDialog()!!
        Host.answer(dialog, AlertDialog.BUTTON_POSITIVE)
        // Accepting queues a download of the url given in version.json.
        assertEquals("https://portal.example/static/app.apk", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun versionRuleComparesEachNumber() {
        val activity = Host.launch()
        // isVersionLower is private, so it is reached by reflection.
        val rule = MainActivity::class.java.getDeclaredMethod("isVersionLower", String::class.java, String::class.java)
        rule.isAccessible = true
        fun lower(current: String, server: String) = rule.invoke(activity, current, server) as Boolean
        // Parts are compared as numbers: 9 < 10 makes 1.9 lower than 1.10, although text order
        // would say otherwise.
        assertTrue(lower("1.9", "1.10"))
        // A missing part counts as zero, so 1.0 is below 1.0.1 but equal to 1.0.0.
        assertTrue(lower("1.0", "1.0.1"))
        assertFalse(lower("1.0", "1.0.0"))
        assertFalse(lower("2.0", "1.9.9"))
    }

    @Test
    fun pageDownloadsApkOnlyWhenNewerAndOtherFilesThroughDownloadManager() {
        val activity = Host.launch()
        // Waits the full 3 s so the version check against the served 1.0 can finish, and no dialog
        // follows.
        Host.settle()
        assertNull(Host.dialog())
        val listener = shadowOf(activity.webView()).downloadListener
        // With no newer version served, an APK link only shows a toast and queues nothing.
        listener.onDownloadStart("https://portal.example/static/app.apk", "UA", "", "application/vnd.android.package-archive", 0)
        assertEquals("Você já está usando o aplicativo oficial SolarShift!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)

        // Other files go to DownloadManager with the page's MIME type and User-Agent header.
        listener.onDownloadStart("https://portal.example/relatorio.pdf", "UA", "", "application/pdf", 0)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "UA")))
        assertEquals("Iniciando download...", ShadowToast.getTextOfLatestToast())

        // An ftp URL is not queued but handed to another app through ACTION_VIEW.
        listener.onDownloadStart("ftp://portal.example/relatorio.pdf", "UA", "", "application/pdf", 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("ftp://portal.example/relatorio.pdf", opened.dataString)
    }

    @Test
    fun completedDownloadInstallsOnlyApkSignedLikeTheApp() {
        Host.serveVersion("1.1")
        val activity = Host.launch()
        val update = Host.waitForDialog()!!
        // Points public storage at the emulated external directory, so the Downloads folder is a
        // real directory the test can write into.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val packages = shadowOf(activity.packageManager)
        fun signedBy(signature: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }
        // The installed app is given signature 0a0b, and each downloaded archive is declared with
        // the signature passed to downloaded.
        packages.getInternalMutablePackageInfo("com.lorvolor").signingInfo = signedBy("0a0b")
        fun downloaded(id: Long, name: String, signature: String) {
            val file = File(folder, name).apply { writeText("apk") }
            packages.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = "com.lorvolor"; signingInfo = signedBy(signature) })
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            ShadowLooper.idleMainLooper()
        }

        // An existing file of the same name is deleted when the update download starts, so the
        // later completion cannot pick up a stale APK.
        val stale = File(folder, "SolarShift_1.1.apk").apply { writeText("old apk") }
        Host.answer(update, AlertDialog.BUTTON_POSITIVE)
        assertFalse(stale.exists())
        downloaded(0, "SolarShift_1.1.apk", "0a0b")
        val installer = shadowOf(activity).nextStartedActivity
        // A matching signature opens the installer through the FileProvider content URI with the
        // APK MIME type.
        assertEquals("content://com.lorvolor.fileprovider/downloads/SolarShift_1.1.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)

        val webView = activity.webView()
        // A page link to the APK is taken over by the WebView client, which returns true.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://portal.example/static/app.apk"))
        // A file signed 0c0d differs from the app's signature, so it is refused with a toast and
        // no installer starts.
        downloaded(1, "SolarShift_Manual_Update.apk", "0c0d")
        assertEquals("Arquivo de atualização inválido", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Only isForMainFrame varies, and the rest are fixed values that the error callback needs to
     * receive a request.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://portal.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
