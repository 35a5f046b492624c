/*
 * Wraps a web portal in a WebView and adds native screens around it: a first-run welcome panel, an
 * offline panel with a retry button, a dialog asking whether to remember the login, and an update
 * dialog. onCreate binds the views, configures the WebView, loads the portal and starts a
 * background version check. That check stores the server version in latestServerVersion, which
 * both WebView download hooks later read to refuse an APK that is not newer than the installed
 * app. After each page load, injected JavaScript calls back through the AndroidInterface bridge,
 * and the user's answer is kept in one private preferences file. APK downloads go through
 * DownloadManager, and a receiver that fires once per download checks the file's signature before
 * opening the system installer.
 */
package com.lorvolor

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.net.URL

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var layoutOffline: View
    private lateinit var layoutWelcome: View 
    private lateinit var btnRetry: Button
    private lateinit var btnWelcomeEntendido: Button 
    
    // Armazena a versão do servidor para validar downloads sem re-checar toda vez
    private var latestServerVersion: String? = null 
    
    /**
     * All keys live in the one PREFS_NAME file. KEY_SAVE_LOGIN works as three states: absent means
     * the user was never asked, and true or false is their last answer. KEY_LAST_USER holds the
     * email from that answer.
     */
    companion object {
        private const val PREFS_NAME = "SolarShiftPrefs"
        private const val KEY_UPDATE_DISMISSED_AT = "updateDismissedAt"
        private const val KEY_UPDATE_DISMISSED_VER = "updateDismissedVersion" 
        private const val KEY_FIRST_RUN = "isFirstRun"
        
        private const val KEY_SAVE_LOGIN = "saveLoginCredentials" 
        private const val KEY_LAST_USER = "lastLoggedUser" 
    }
    
    /**
     * Order matters here. installSplashScreen must come before super.onCreate, and the views must
     * be bound before any setup method touches them. checkFirstRun comes last so the welcome panel
     * can hide the WebView that loadMainUrl has just made visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen() 
        super.onCreate(savedInstanceState)
        
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE 
        window.decorView.setBackgroundColor(android.graphics.Color.BLACK)
        
        setContentView(R.layout.activity_main)
        
        webView = findViewById(R.id.webView)
        layoutOffline = findViewById(R.id.layoutOffline)
        layoutWelcome = findViewById(R.id.layoutWelcome) 
        btnRetry = findViewById(R.id.btnRetry)
        btnWelcomeEntendido = findViewById(R.id.btnWelcomeEntendido) 
        
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        
        setupWebView()
        setupRetryButton()
        setupWelcomeButton() 
        loadMainUrl()
        setupOnBackPressed()
        checkAppUpdate() 
        
        checkFirstRun() 
    }
    
    private fun checkFirstRun() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The default true means a fresh install shows the panel. The flag becomes false only when
        // the welcome button is pressed, so leaving the app from the panel shows it again on the
        // next launch.
        val isFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true)
        if (isFirstRun) {
            showWelcomeScreen() 
        }
    }
    
    private fun showWelcomeScreen() {
        webView.visibility = View.GONE
        layoutWelcome.visibility = View.VISIBLE
        // bringToFront keeps the welcome panel above the offline panel when both are visible, for
        // example on a first launch with no network.
        layoutWelcome.bringToFront()
    }
    
    private fun setupWelcomeButton() {
        btnWelcomeEntendido.setOnClickListener {
            layoutWelcome.visibility = View.GONE
            webView.visibility = View.VISIBLE 
            
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            // Writing false here is the only thing that stops checkFirstRun from showing the panel
            // on later launches.
            prefs.edit { 
                putBoolean(KEY_FIRST_RUN, false)
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cookieManager = CookieManager.getInstance()
        
        // Cookies and web storage are wiped only when the user has answered no. If the key is
        // absent, the stored session is kept, and the default true passed to getBoolean is never
        // used because contains is checked first.
        if (prefs.contains(KEY_SAVE_LOGIN) && !prefs.getBoolean(KEY_SAVE_LOGIN, true)) {
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData() 
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_NO_CACHE 
            // Form data saving follows the stored answer and stays off until the user accepts in
            // showSaveLoginDialog, which also switches it on for the running WebView.
            saveFormData = prefs.getBoolean(KEY_SAVE_LOGIN, false)
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        
        // The name "AndroidInterface" must match what the script in injectLoginInterceptor calls.
        // Only WebAppInterface methods marked @JavascriptInterface can be reached from the page.
        webView.addJavascriptInterface(WebAppInterface(), "AndroidInterface")
        
        cookieManager.apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        
        webView.setBackgroundColor(android.graphics.Color.BLACK)

        // APKs go to startInternalDownload so they can be installed once complete. Any other file
        // is queued straight into the public Downloads folder under the name guessed from the URL,
        // Content-Disposition and MIME type.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                
                // Usa a versão do servidor já carregada para validar o download
                if (url.endsWith(".apk") || mimetype == "application/vnd.android.package-archive") {
                    // If the version check has not finished or has failed, this is null and the
                    // APK downloads with no version test. Example: installed 1.2.0 and server
                    // 1.2.0 gives not-lower, so only the toast appears; installed 1.1.9 downloads.
                    val serverVer = latestServerVersion
                    if (serverVer != null) {
                        val currentVer = getCurrentVersion()
                        if (currentVer != null && !isVersionLower(currentVer, serverVer)) {
                            Toast.makeText(
                                this,
                                "Você já está usando o aplicativo oficial SolarShift!",
                                Toast.LENGTH_LONG
                            ).show()
                            return@setDownloadListener
                        }
                    }
                    startInternalDownload(url, filename)
                    return@setDownloadListener
                }
                
                val request = DownloadManager.Request(url.toUri()).apply {
                    setMimeType(mimetype)
                    addRequestHeader("User-Agent", userAgent)
                    setDescription("Baixando arquivo...")
                    setTitle(filename)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                }

                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Toast.makeText(this, "Iniciando download...", Toast.LENGTH_SHORT).show()
                
            } catch (_: Exception) {
                // Reached when building or queueing the request throws. The URL is handed to
                // another app through ACTION_VIEW, and if that also fails only a toast is shown.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Não foi possível abrir o link de download", Toast.LENGTH_LONG).show()
                }
            }
        }
        
        webView.webChromeClient = WebChromeClient()
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page because each navigation starts a fresh JavaScript
                // context. The script's own running flag stops repeated injections into the same
                // page from attaching twice.
                injectLoginInterceptor()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures switch to the offline panel. Failed images, scripts or
                // iframes leave the page as it is.
                if (request != null && request.isForMainFrame) {
                    showOfflineScreen()
                }
            }
            
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A URL is caught if it ends in .apk or contains the fixed file name. Returning
                // true stops the WebView from navigating there, and returning false lets it load
                // every other URL itself.
                if (url.endsWith(".apk") || url.contains("solarshift.apk")) {
                    // Valida a versão antes de chamar o download manager
                    val serverVer = latestServerVersion
                    if (serverVer != null) {
                        val currentVer = getCurrentVersion()
                        if (currentVer != null && !isVersionLower(currentVer, serverVer)) {
                            Toast.makeText(this@MainActivity, "Você já está usando o aplicativo oficial SolarShift!", Toast.LENGTH_LONG).show()
                            return true
                        }
                    }
                    startInternalDownload(url, "SolarShift_Manual_Update.apk")
                    return true 
                }
                return false
            }
        }
    }

    /**
     * The script attaches capture-phase listeners to every form's submit and to buttons whose text
     * or id mentions login or entrar, marking each with data-intercepted so later scans skip it. A
     * MutationObserver on body reruns the scan on each DOM change, which catches forms rendered
     * later. It never calls preventDefault, so the page's own login goes on unchanged.
     */
    private fun injectLoginInterceptor() {
        val jsCode = """
            (function() {
                if (window.loginInterceptorRunning) return;
                window.loginInterceptorRunning = true;

                function intercept(e) {
                    // Um botão dentro de um form dispara click e submit no mesmo toque: pergunta só uma vez
                    if (window.loginIntercepting) return;
                    window.loginIntercepting = true;
                    setTimeout(function() { window.loginIntercepting = false; }, 0);
                    var emailInput = document.querySelector('input[type="email"], input[name="email"], input[name="login"], input[id*="user"], input[id*="email"]');
                    var currentEmail = emailInput ? emailInput.value : "";
                    
                    if (window.AndroidInterface && AndroidInterface.shouldAskToSave(currentEmail)) {
                        // Apenas avisamos o Android, sem bloquear o login original (sem preventDefault)
                        AndroidInterface.onLoginClick(currentEmail);
                    }
                }

                function attach() {
                    var forms = document.getElementsByTagName('form');
                    for (var i = 0; i < forms.length; i++) {
                        if (!forms[i].dataset.intercepted) {
                            forms[i].addEventListener('submit', intercept, true);
                            forms[i].dataset.intercepted = 'true';
                        }
                    }

                    var buttons = document.querySelectorAll('button, input[type="submit"], a.btn, .login-button, [id*="login"], [class*="login"]');
                    for (var j = 0; j < buttons.length; j++) {
                        var btn = buttons[j];
                        if (!btn.dataset.intercepted) {
                            var text = (btn.innerText || btn.value || "").toLowerCase();
                            if (text.indexOf('entrar') !== -1 || text.indexOf('login') !== -1 || btn.id.indexOf('login') !== -1) {
                                btn.addEventListener('click', intercept, true);
                                btn.dataset.intercepted = 'true';
                            }
                        }
                    }
                }

                attach();
                var observer = new MutationObserver(attach);
                observer.observe(document.body, { childList: true, subtree: true });
            })();
        """.trimIndent()
        
        // The null callback means any value the script returns is thrown away.
        webView.evaluateJavascript(jsCode, null)
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread, so any work
     * on views must be posted to the main thread.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun shouldAskToSave(currentEmail: String): Boolean {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val lastUser = prefs.getString(KEY_LAST_USER, "")
            val isAlreadySaved = prefs.getBoolean(KEY_SAVE_LOGIN, false)
            
            // Se já salvou o mesmo usuário, não pergunta de novo
            if (isAlreadySaved && currentEmail == lastUser) return false
            return currentEmail.isNotBlank()
        }

        @JavascriptInterface
        fun onLoginClick(email: String) {
            // Aguarda 2s antes de perguntar se deve salvar o login
            webView.postDelayed({
                runOnUiThread { 
                    // The 2-second delay lets the page navigate after login. The isFinishing check
                    // avoids opening a dialog on an activity that closed during that wait.
                    if (!isFinishing) {
                        showSaveLoginDialog(email)
                    }
                }
            }, 2000)
        }
    }

    /**
     * Both buttons store the email as the last user. "Sim" also sets the flag, turns on form
     * saving and flushes cookies to storage so the session survives a restart. "Agora não" stores
     * false, which makes setupWebView wipe cookies and web storage on the next launch. Dismissing
     * the dialog stores nothing.
     */
    private fun showSaveLoginDialog(email: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Lembrar dados de acesso?")
            .setMessage("Deseja salvar suas informações de login para facilitar as próximas visitas ao aplicativo?")
            .setPositiveButton("Sim, salvar") { _, _ ->
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                prefs.edit { 
                    putBoolean(KEY_SAVE_LOGIN, true)
                    putString(KEY_LAST_USER, email)
                }
                webView.settings.saveFormData = true
                CookieManager.getInstance().flush()
            }
            .setNegativeButton("Agora não") { _, _ ->
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                prefs.edit { 
                    putBoolean(KEY_SAVE_LOGIN, false)
                    putString(KEY_LAST_USER, email)
                }
            }
            .setCancelable(true)
            .show()
    }
    
    private fun setupRetryButton() {
        btnRetry.setOnClickListener {
            // This uses the same transport test as loadMainUrl. While there is no transport, the
            // offline panel stays up and only a toast is shown.
            if (isNetworkAvailable()) {
                hideOfflineScreen()
                webView.reload()
            } else {
                Toast.makeText(this, "Ainda sem conexão...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Back presses are handled in this order. On the welcome panel the activity finishes. On the
     * offline panel, or when the WebView has no history, the callback disables itself and
     * re-dispatches, so the default back handling runs. Otherwise the WebView goes back one page.
     */
    private fun setupOnBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (layoutWelcome.visibility == View.VISIBLE) {
                    finish()
                } else if (layoutOffline.visibility == View.VISIBLE) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }
    
    private fun loadMainUrl() {
        // With no network the page is never requested; only the offline panel is shown, and the
        // retry button is the way forward.
        if (isNetworkAvailable()) {
            hideOfflineScreen()
            webView.loadUrl("https://portal.example/")
        } else {
            showOfflineScreen()
        }
    }
    
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // The answer depends only on the active network's transport: Wi-Fi, cellular or Ethernet
        // gives true, while no active network, no capabilities or any other transport gives false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
    
    private fun showOfflineScreen() {
        // stopLoading halts the failing load so it does not keep rendering behind the panel.
        webView.stopLoading()
        webView.visibility = View.GONE
        layoutOffline.visibility = View.VISIBLE
        layoutOffline.bringToFront()
    }
    
    private fun hideOfflineScreen() {
        layoutOffline.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }
    
    /**
     * The network read runs on the IO dispatcher, and the code switches to Main only to show the
     * dialog. If "versao" or "url" is missing, getString throws and the catch just logs it,
     * leaving latestServerVersion unchanged.
     */
    private fun checkAppUpdate() {
        if (!isNetworkAvailable()) return
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("https://portal.example/static/version.json")
                val jsonText = url.readText()
                val json = JSONObject(jsonText)
                
                val serverVersion = json.getString("versao")
                val downloadUrl = json.getString("url")
                val notes = json.optString("notas", "Melhorias de desempenho e estabilidade.")
                
                // Atualiza a versão global do servidor para a trava do WebView
                latestServerVersion = serverVersion

                val currentVersion = getCurrentVersion()
                
                if (isVersionLower(currentVersion, serverVersion)) {
                    val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    val dismissedAt = prefs.getLong(KEY_UPDATE_DISMISSED_AT, 0)
                    val dismissedVer = prefs.getString(KEY_UPDATE_DISMISSED_VER, "")
                    // A dismissal snoozes the dialog for 24 h, which is 86,400,000 ms, but only
                    // for the same version. Example: 1.3.0 dismissed ten hours ago with the server
                    // still on 1.3.0 shows nothing, while a server on 1.3.1 shows the dialog at
                    // once. With nothing stored, dismissedAt is 0, so the snooze counts as
                    // expired.
                    val isExpired = (System.currentTimeMillis() - dismissedAt) > (24 * 60 * 60 * 1000)
                    
                    if (isExpired || serverVersion != dismissedVer) {
                        withContext(Dispatchers.Main) {
                            showUpdateDialog(serverVersion, downloadUrl, notes)
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e("SolarShift", "Erro na checagem: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns versionName, or null if the lookup throws. On API 33 and above the PackageInfoFlags
     * overload replaces the deprecated int one.
     */
    private fun getCurrentVersion(): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Compares the dot-separated numbers left to right, treating missing parts as 0. mapNotNull
     * drops parts that are not numbers, which shifts the later parts left. Examples: "1.2" vs
     * "1.2.1" is lower, "1.10" vs "1.9" is not, and equal strings are not. A null current version
     * always counts as lower.
     */
    private fun isVersionLower(current: String?, server: String): Boolean {
        if (current == null) return true
        val c = current.split(".").mapNotNull { it.toIntOrNull() }
        val s = server.split(".").mapNotNull { it.toIntOrNull() }
        for (i in 0 until max(c.size, s.size)) {
            val vc = if (i < c.size) c[i] else 0
            val vs = if (i < s.size) s[i] else 0
            if (vc < vs) return true
            if (vc > vs) return false
        }
        return false
    }

    private fun showUpdateDialog(newVersion: String, downloadUrl: String, notes: String) {
        val message = "Uma nova versão ($newVersion) está disponível.\n\nO que mudou:\n$notes\n\nDeseja baixar agora?"
        // The dialog cannot be cancelled, so the user must pick a button. "Mais tarde" stores the
        // time and version for the snooze in checkAppUpdate. "Baixar" stores nothing, so the
        // dialog returns on the next launch while the installed version is still lower.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Atualização Disponível")
            .setMessage(message)
            .setPositiveButton("Baixar") { _, _ ->
                startInternalDownload(downloadUrl, "SolarShift_$newVersion.apk")
            }
            .setNegativeButton("Mais tarde") { _, _ ->
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                prefs.edit {
                    putLong(KEY_UPDATE_DISMISSED_AT, System.currentTimeMillis())
                    putString(KEY_UPDATE_DISMISSED_VER, newVersion)
                }
            }
            .setCancelable(false)
            .create()
            
        // The buttons are styled after show() because getButton returns null until the dialog has
        // been shown.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.brand_blue))
            setTextColor(android.graphics.Color.WHITE)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(android.graphics.Color.WHITE)
    }

    /**
     * Each call queues a new download and registers its own receiver. That receiver is
     * unregistered only when the download with its id completes. If the request cannot be built or
     * queued, the URL is opened in another app instead.
     */
    private fun startInternalDownload(url: String, fileName: String) {
        try {
            val request = DownloadManager.Request(url.toUri())
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setTitle("SolarShift Atualização")
            request.setDescription("Baixando nova versão...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // Apaga o APK antigo de mesmo nome, senão o download é salvo com outro nome e o instalador abre o antigo
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
            
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The id returned here is what the receiver compares against. Every download finishing
            // in DownloadManager sends the same broadcast, so other downloads must be ignored.
            val downloadId = downloadManager.enqueue(request)
            
            Toast.makeText(this, "Download iniciado...", Toast.LENGTH_SHORT).show()

            val onComplete = object : BroadcastReceiver() {
                override fun onReceive(ctxt: Context, intent: Intent?) {
                    // A missing extra gives -1, and a null intent gives null. Neither matches a
                    // real id, so the receiver keeps waiting.
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    if (downloadId == id) {
                        installApk(fileName)
                        unregisterReceiver(this)
                    }
                }
            }

            // The completion broadcast comes from the system download service. On API 33 and
            // above, registration takes an explicit export flag; older versions use the overload
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
            } else {
                registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
        } catch (_: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            startActivity(intent)
        }
    }

    private fun installApk(fileName: String) {
        // The path must match the one passed to setDestinationInExternalPublicDir in
        // startInternalDownload. If the file is missing, the method does nothing.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            if (!isSignedLikeThisApp(file)) {
                Toast.makeText(this, "Arquivo de atualização inválido", Toast.LENGTH_LONG).show()
                return
            }
            // The installer gets a content URI with a temporary read grant instead of a file path.
            // getUriForFile only works if a FileProvider with this authority covers the Downloads
            // folder.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Erro ao abrir o instalador", Toast.LENGTH_LONG).show()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            val usesSigningInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            val flags = if (usesSigningInfo) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
            if (archive.packageName != packageName) return false
            val installed = packageManager.getPackageInfo(packageName, flags)
            val archiveSigners = if (usesSigningInfo) archive.signingInfo?.apkContentsSigners else archive.signatures
            val installedSigners = if (usesSigningInfo) installed.signingInfo?.apkContentsSigners else installed.signatures
            !archiveSigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
                archiveSigners.toSet() == installedSigners.toSet()
        } catch (_: Exception) {
            false
        }
    }
}
