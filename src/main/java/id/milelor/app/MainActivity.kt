/*
 * Hosts a full-screen WebView on the BASE site and connects it to native features: file and camera
 * pickers, runtime permissions for camera, location and Bluetooth, downloads, a browser login
 * handoff, image sharing and receipt printing. The WebViewClient records the top-level page URL in
 * topUrl, and Bridge methods read it through originOk before they touch printer settings. The
 * WebChromeClient keeps the page's pending callbacks (fileCallback, geoCallback, pendingCamera) in
 * fields until an activity-result launcher answers them. Printing starts from a JavaScript call to
 * startPrint, which measures the page's '.paper' element, checks the saved printer, draws that
 * region into a bitmap and sends it on a background thread; if no such element is found, it opens
 * the system print dialog instead. Login crosses the browser round trip through the "verifier"
 * entry in the "login" preferences, which startBrowserLogin writes and handleLoginLink consumes
 * once.
 */
package id.milelor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Single activity whose one WebView, created in onCreate, carries all web content; every native
 * callback below ends by answering that WebView or the page in it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Built in code in onCreate; onResume checks isInitialized before it uses this field.
     */
    private lateinit var web: WebView
    /**
     * Horizontal bar with range 0 to 100, matching WebView progress; onProgressChanged hides it
     * once loading reaches 100.
     */
    private lateinit var bar: ProgressBar

    /** URL halaman teratas; sebagian akses native dibatasi ke asal https://milelor.id. */
    @Volatile private var topUrl: String? = null
    /**
     * Recomputed on every read. topUrl is written by WebViewClient callbacks on the UI thread and
     * read by Bridge methods on the JavaScript bridge thread. It is false until the first page has
     * started.
     */
    private val originOk: Boolean get() = isOurs(topUrl)

    /**
     * BASE builds the start page, the error page's retry link and the login URLs; HOST is the
     * exact host that isOurs accepts.
     */
    companion object {
        const val BASE = "https://milelor.id"
        const val HOST = "milelor.id"
    }

    // ---------- callback izin / pemilih berkas ----------
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the file given to TakePicture; it is kept here because that contract reports
     * only a Boolean back.
     */
    private var cameraUri: Uri? = null
    /**
     * Saved together with geoOrigin while the location permission dialog is open, then cleared
     * once it has been answered.
     */
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Only one getUserMedia request is held at a time; onPermissionRequest denies an older one
     * before storing a newer one.
     */
    private var pendingCamera: PermissionRequest? = null   // izin kamera WebView (getUserMedia)

    /**
     * parseResult turns the result code and data intent into URIs, or null on cancel. The callback
     * is cleared so that it is never answered twice.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    /**
     * The saved URI goes back to the page only when the camera reports success; otherwise the page
     * receives null.
     */
    private val cameraShot = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val uri = cameraUri
        cameraUri = null
        fileCallback?.onReceiveValue(if (ok && uri != null) arrayOf(uri) else null)
        fileCallback = null
    }

    /**
     * Asked only from the capture path of onShowFileChooser. On grant, launchCamera reuses the
     * fileCallback still held. On denial the page's input is answered with null, so it is not left
     * waiting.
     */
    private val cameraForFile = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) launchCamera() else {
            toast("Izin kamera diperlukan untuk mengambil foto.")
            fileCallback?.onReceiveValue(null); fileCallback = null
        }
    }

    /**
     * Access counts as granted if either fine or coarse location was allowed. For example, if the
     * user picks approximate location, only coarse is true, and any() still returns true. Retain
     * is false, so the WebView asks again next time.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        geoCallback?.invoke(geoOrigin, grants.values.any { it }, false)
        geoCallback = null
    }

    // untuk getUserMedia
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        pendingCamera?.let { if (ok) it.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else it.deny() }
        // Cleared after answering, so a later onPermissionRequest finds no stale request to deny.
        pendingCamera = null
    }

    // izin Bluetooth diminta saat klik Cetak bila belum diberikan
    private val btPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> toast(if (ok) "Izin Bluetooth diberikan. Silakan cetak lagi." else "Izin Bluetooth diperlukan untuk mencetak.") }

    private fun isOurs(url: String?): Boolean {
        url ?: return false
        val u = Uri.parse(url)
        return (u.scheme == "https" && u.host == HOST)
    }

    // ---------- lifecycle ----------
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Agar seluruh halaman bisa digambar ke kanvas saat menangkap struk
        WebView.enableSlowWholeDocumentDraw()

        // Created only after enableSlowWholeDocumentDraw, which must run before any WebView exists
        // so that draw() can render beyond the visible area.
        web = WebView(this)
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = false
        }
        val root = FrameLayout(this)
        root.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The bar is 8 px tall over the top of the WebView.
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8))
        setContentView(root)

        // JavaScript and DOM storage are needed by the web app; enabling geolocation here still
        // routes each request through onGeolocationPermissionsShowPrompt.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Penanda aplikasi di User-Agent
            userAgentString = "$userAgentString MileLorApp/1.0"
        }
        // Session cookies live in CookieManager; onPause flushes them, and both the download
        // listener and shareImage copy them into their own native requests.
        CookieManager.getInstance().setAcceptCookie(true)

        // Jembatan JS untuk cetak dan fitur aplikasi
        web.addJavascriptInterface(Bridge(), "AndroidPrinter")

        web.webViewClient = object : WebViewClient() {
            // Lacak URL halaman teratas di semua jalur navigasi.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { topUrl = view.url ?: url }
            override fun onPageCommitVisible(view: WebView, url: String?) { topUrl = view.url ?: url }
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) { topUrl = view.url ?: url }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                val host = url.host.orEmpty()
                val inApp = host == HOST || host.endsWith(".$HOST") ||
                    host == "google.com" || host.endsWith(".google.com") ||
                    host == "gstatic.com" || host.endsWith(".gstatic.com")
                if (url.scheme == "https" && inApp) return false // muat di WebView
                // Selain itu buka di aplikasi luar
                try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Throwable) {}
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main-frame load replaces the page; subresource errors are ignored.
                // The retry link goes to BASE, not to the URL that failed. loadData reads its data
                // as a URL, so '#' in the colours is written %23.
                if (request.isForMainFrame) {
                    view.loadData(
                        "<html><body style='font-family:sans-serif;text-align:center;padding:48px 24px;color:%23334155'>" +
                        "<h2>Tidak ada koneksi</h2><p>Periksa internet Anda, lalu coba lagi.</p>" +
                        "<p><a href='$BASE' style='display:inline-block;padding:12px 24px;background:%231b62d6;color:%23fff;border-radius:12px;text-decoration:none'>Coba lagi</a></p>" +
                        "</body></html>", "text/html", "UTF-8")
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Dialog JS native. JsResult wajib dijawab (confirm/cancel) agar pemanggil JS tidak hang.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // Dismissing the dialog counts as OK for an alert and as Cancel in the two dialogs
                // below, so each JsResult is answered exactly once.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setOnCancelListener { result.confirm() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ -> result.confirm() }
                    .setNegativeButton("Batal") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            // A null default gives an empty field, and OK returns whatever text is in the field,
            // including an empty string.
            override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult): Boolean {
                val input = EditText(this@MainActivity).apply {
                    setText(defaultValue ?: "")
                    isSingleLine = false
                    setPadding(48, 32, 48, 32)
                }
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton("OK") { _, _ -> result.confirm(input.text.toString()) }
                    .setNegativeButton("Batal") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                return true
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                bar.progress = progress
                bar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                fileCallback?.onReceiveValue(null); fileCallback = callback
                // capture-camera: permintaan langsung kamera dari <input capture>
                if (params.isCaptureEnabled && params.acceptTypes.any { it.isBlank() || it.startsWith("image") }) {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) launchCamera()
                    else cameraForFile.launch(Manifest.permission.CAMERA)
                    return true
                }
                return try { filePicker.launch(params.createIntent()); true }
                catch (e: Exception) { fileCallback = null; false }
            }

            // Work is moved to the UI thread because permission launchers and grant are called
            // from here. Only video capture is ever granted: a request for both video and audio
            // gets video alone, and a request without video is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        else { pendingCamera?.deny(); pendingCamera = request; cameraPermission.launch(Manifest.permission.CAMERA) }
                    } else request.deny()
                }
            }

            // If fine location is already granted, the prompt is answered at once. Otherwise the
            // origin and callback wait in fields until locationPermission returns.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) callback.invoke(origin, true, false)
                else { geoOrigin = origin; geoCallback = callback
                    locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
        }

        // The request is sent with the page's cookies and User-Agent, so downloads that need the
        // signed-in session work. When no cookie exists, the Cookie header is empty.
        web.setDownloadListener { url, ua, cd, mime, _ ->
            // DownloadManager takes http/https only; a blob: or data: link gets a toast instead.
            if (!URLUtil.isNetworkUrl(url)) { toast("Berkas ini tidak bisa diunduh di aplikasi."); return@setDownloadListener }
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mime)
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                addRequestHeader("User-Agent", ua)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name is guessed from the URL, the Content-Disposition value and the
                // MIME type, and the file is saved in the public Downloads folder.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, cd, mime))
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            toast("Mengunduh… lihat di notifikasi.")
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first walks the WebView history and closes the activity only when there is
            // nothing left to go back to.
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })

        // A login link is handled on a fresh start only; a recreated activity restores its saved
        // state instead. The start page loads only when there is neither.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else if (handleLoginLink(intent)) { /* memuat tiket masuk dari Chrome */ }
        else web.loadUrl("$BASE/mulai?sumber=aplikasi")
    }

    /**
     * The event is dispatched on every resume, including returns from SettingsActivity, so the
     * page can reread the printer state.
     */
    override fun onResume() {
        super.onResume()
        AppUpdate.onResume(this)
        // dari layar Pengaturan printer: segarkan state cadangan printer di halaman web
        if (::web.isInitialized) web.evaluateJavascript("window.dispatchEvent(new Event('apk-printer-saved'))", null)
    }

    // ---------- deep-link servicehpapp://masuk?ticket= (hasil masuk di Chrome) ----------
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleLoginLink(intent) }

    /**
     * The verifier is removed before anything is checked, so it works only once even when the
     * ticket is missing. A false result makes onCreate load the start page; onNewIntent ignores
     * the result and keeps the current page.
     */
    private fun handleLoginLink(i: Intent?): Boolean {
        val data = i?.data ?: return false
        if (data.scheme != "servicehpapp" || data.host != "masuk") return false
        val ticket = data.getQueryParameter("ticket")
        val prefs = getSharedPreferences("login", MODE_PRIVATE)
        val verifier = prefs.getString("verifier", null)
        prefs.edit().remove("verifier").apply()
        if (ticket.isNullOrEmpty() || verifier == null) {
            toast("Masuk dari Chrome gagal. Coba lagi."); return false
        }
        web.loadUrl("$BASE/masuk/tiket/$ticket?v=$verifier")
        return true
    }

    /** Buka Chrome untuk login, dengan PKCE (verifier+challenge). */
    private fun startBrowserLogin() {
        // 32 random bytes become a 64-character lowercase hex verifier. The challenge is the
        // SHA-256 of that hex text's bytes, also written as 64 hex characters.
        val vbytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = vbytes.joinToString("") { "%02x".format(it) }
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Stored before the browser opens. Each new attempt overwrites it, so only the latest
        // ticket can be matched.
        getSharedPreferences("login", MODE_PRIVATE).edit().putString("verifier", verifier).apply()
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("$BASE/masuk/aplikasi?c=$challenge&p=id.milelor.app")))
    }

    /**
     * Pairs with restoreState in onCreate, so a recreated activity returns to its WebView history
     * instead of the start page.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    /**
     * Cookies are written to storage before the activity leaves the foreground, so the session
     * survives if the process is then ended.
     */
    override fun onPause() { CookieManager.getInstance().flush(); super.onPause() }

    // ---------- alur cetak ----------
    private fun startPrint() {
        // The script returns null when '.paper' is missing or has zero width. Otherwise it scrolls
        // to the top and returns the element's box in document coordinates (viewport position plus
        // page offset), measured in CSS pixels.
        val js = "(function(){var e=document.querySelector('.paper');if(!e||e.getBoundingClientRect().width<=0)return null;" +
            "window.scrollTo(0,0);var r=e.getBoundingClientRect();" +
            "return JSON.stringify({x:r.left+window.pageXOffset,y:r.top+window.pageYOffset,w:r.width,h:r.height});})()"
        web.evaluateJavascript(js) { raw ->
            val rect = parseRect(raw) ?: run { systemPrint(); return@evaluateJavascript }
            val cfg = PrinterConfig.load(this)
            val addr = cfg.address ?: run {
                toast("Pilih printer dulu di Pengaturan printer.")
                startActivity(Intent(this, SettingsActivity::class.java)); return@evaluateJavascript
            }
            // Izin BT dicek lebih dulu — adapterState() menyentuh adapter (butuh BLUETOOTH_CONNECT di Android 12+)
            if (!UsbPrinter.isUsb(addr) && !BtPrinter.hasPermission(this)) {
                btPermission.launch(Manifest.permission.BLUETOOTH_CONNECT); return@evaluateJavascript
            }
            // Bluetooth mati / tidak tersedia → beri tahu jelas, bukan error mentah
            if (!UsbPrinter.isUsb(addr)) {
                // adapterState returns a readable message when Bluetooth is off or unavailable,
                // and null when it can be used.
                BtPrinter.adapterState(this)?.let { toast(it); return@evaluateJavascript }
            }
            if (!UsbPrinter.isUsb(addr)) {
                // MAC addresses are compared case-insensitively, so a saved "aa:bb:…" matches a
                // bonded "AA:BB:…".
                val paired = BtPrinter.bondedDevices(this).any { it.address.equals(addr, ignoreCase = true) }
                if (!paired) {
                    toast("Printer ${cfg.name ?: addr} belum dipasangkan di Bluetooth HP ini. Pasangkan dulu, lalu pilih di Atur printer.")
                    startActivity(Intent(this, SettingsActivity::class.java)); return@evaluateJavascript
                }
            }
            val shot = capture(rect) ?: run { toast("Gagal mengambil gambar struk."); return@evaluateJavascript }
            toast("Mencetak…")
            // Sending runs off the UI thread; results return as toasts through runOnUiThread, and
            // the bitmap is recycled whether sending succeeds or fails.
            Thread {
                try {
                    // For example, a receipt 288 CSS px wide gives 288 × 25.4 / 96 = 76.2 mm.
                    val shotMm = rect.w * 25.4 / 96.0   // CSS px → mm (96 px per inci)
                    BtPrinter.send(this, addr, BtPrinter.toJob(shot, shotMm, cfg))
                    runOnUiThread { toast("Struk dikirim ke printer.") }
                } catch (e: Exception) {
                    runOnUiThread { toast("Gagal mencetak: ${e.message}") }
                } finally { shot.recycle() }
            }.start()
        }
    }

    /**
     * Document position and size of the '.paper' element, in CSS pixels.
     */
    private class Rect(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * A JavaScript null arrives as the text "null". Otherwise the result is a JSON string literal
     * that holds the JSON object, so it is unwrapped once before parsing. Any malformed or missing
     * field gives null, which makes startPrint fall back to system printing.
     */
    private fun parseRect(raw: String?): Rect? {
        if (raw == null || raw == "null") return null
        return try {
            val s = JSONTokener(raw).nextValue() as String   // evaluateJavascript mengembalikan string ber-kutip
            val o = JSONObject(s)
            Rect(o.getDouble("x"), o.getDouble("y"), o.getDouble("w"), o.getDouble("h"))
        } catch (_: Throwable) { null }
    }

    /**
     * CSS pixels are scaled to device pixels: at density 2.75, a width of 288 becomes 792 px. The
     * canvas is filled white first, and it is shifted so that the element's top-left corner lands
     * at the origin. The scroll is reset so that this shift matches the document coordinates that
     * the script measured.
     */
    @Suppress("DEPRECATION")
    private fun capture(r: Rect): Bitmap? {
        return try {
            val dens = resources.displayMetrics.density
            val w = (r.w * dens).toInt().coerceAtLeast(1)
            val h = (r.h * dens).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            canvas.translate((-r.x * dens).toFloat(), (-r.y * dens).toFloat())
            web.scrollTo(0, 0)
            web.draw(canvas)
            bmp
        } catch (_: Throwable) { null }
    }

    /**
     * Prints the whole current page through the platform print framework with default attributes.
     */
    private fun systemPrint() {
        val pm = getSystemService(PRINT_SERVICE) as PrintManager
        pm.print("MileLor", web.createPrintDocumentAdapter("MileLor"), PrintAttributes.Builder().build())
    }

    /**
     * Files older than 24 × 3,600,000 ms, which is one day, are deleted first. Each photo gets a
     * new time-stamped name. The FileProvider authority must match a provider declared as
     * "$packageName.files", or getUriForFile throws and the page receives null.
     */
    private fun launchCamera() {
        try {
            val dir = File(cacheDir, "camera").apply { mkdirs() }
            // Hapus foto kamera lama (lebih dari 24 jam).
            dir.listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 3_600_000L }
                ?.forEach { it.delete() }
            val file = File(dir, "foto-${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            cameraUri = uri; cameraShot.launch(uri)
        } catch (_: Exception) { toast("Kamera tidak bisa dibuka."); fileCallback?.onReceiveValue(null); fileCallback = null }
    }

    /**
     * Shows a long toast; callers on other threads wrap it in runOnUiThread.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Jembatan JS — metode yang menyentuh setelan printer hanya berlaku bila halaman teratas dari milelor.id;
     *  shareImage hanya menerima URL milelor.id. */
    inner class Bridge {
        // Bridge methods run on a JavaScript bridge thread, so this call moves to the UI thread
        // before startPrint touches the WebView.
        @JavascriptInterface
        fun printPage() { runOnUiThread { startPrint() } }

        // Reads the auto switch at call time, so a change made in settings applies to the next
        // call.
        @JavascriptInterface
        fun autoPrint() {
            runOnUiThread {
                // cetak otomatis mengikuti sakelar di setelan printer
                if (PrinterConfig.load(this@MainActivity).auto) startPrint()
                else toast("Cetak otomatis mati. Tekan Cetak bila ingin mencetak.")
            }
        }

        @JavascriptInterface
        fun loginViaBrowser() { runOnUiThread { startBrowserLogin() } }

        @JavascriptInterface
        fun openSettings() {
            runOnUiThread { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
        }

        /** Versi APK terpasang. */
        @JavascriptInterface
        fun appVersion(): String = AppUpdate.installed(this@MainActivity)

        /** Minta pemeriksaan pembaruan aplikasi. */
        @JavascriptInterface
        fun checkUpdate() { runOnUiThread { AppUpdate.check(this@MainActivity, true) } }

        // Returns "{}" when the top page is not on HOST, so other pages get no printer state.
        @JavascriptInterface
        fun printerBackupState(): String {
            if (!originOk) return "{}"
            return PrinterConfig.backupState(this@MainActivity, AppUpdate.installed(this@MainActivity)).toString()
        }

        // A savedAt value that is not a number, such as "" or "abc", is ignored.
        @JavascriptInterface
        fun printerBackupDone(savedAt: String) {
            if (!originOk) return
            savedAt.toLongOrNull()?.let { PrinterConfig.markDone(this@MainActivity, it) }
        }

        // The notice appears only when applyFromServer reports that it filled something.
        @JavascriptInterface
        fun fillPrinterConfigIfEmpty(json: String) {
            if (!originOk) return
            if (PrinterConfig.applyFromServer(this@MainActivity, json, true)) {
                runOnUiThread { toast("Setelan printer diisi dari cadangan toko. Printer Bluetooth tetap perlu dipasangkan sekali di HP ini.") }
            }
        }

        // The JSON is parsed on the bridge thread before any dialog appears; invalid JSON returns
        // silently. The label is cut to 120 characters, and the settings are stored only when the
        // user confirms.
        @JavascriptInterface
        fun restorePrinterConfig(json: String, label: String) {
            if (!originOk) return
            val cfg = try { PrinterConfig.fromJson(JSONObject(json)) } catch (_: Throwable) { null } ?: return
            runOnUiThread {
                // The activity may have closed between the bridge call and this UI-thread run, so
                // no dialog is shown then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Pulihkan setelan printer?")
                    .setMessage("Setelan printer HP ini diganti dengan cadangan toko${if (label.isNotBlank()) " (${label.take(120)})" else ""}.")
                    .setPositiveButton("Pulihkan") { _, _ ->
                        PrinterConfig.store(this@MainActivity, cfg, false)
                        toast("Setelan printer dipulihkan dari cadangan toko.")
                    }
                    .setNegativeButton("Batal", null)
                    .show()
            }
        }

        // Bagikan gambar nota (PNG): unduh dengan cookie+UA dari WebView, tulis ke cacheDir/share,
        // lalu buka share sheet.
        @JavascriptInterface
        fun shareImage(url: String, name: String, text: String) {
            // This checks the image URL itself, not topUrl, so only https links to HOST are
            // fetched.
            if (!isOurs(url)) return
            runOnUiThread {
                // The User-Agent and cookie are read on the UI thread before the background thread
                // starts, because WebView settings belong to the UI thread.
                val ua = web.settings.userAgentString
                val cookie = CookieManager.getInstance().getCookie(url) ?: ""
                Thread {
                    try {
                        val conn = URL(url).openConnection() as HttpURLConnection
                        conn.setRequestProperty("Cookie", cookie)
                        conn.setRequestProperty("User-Agent", ua)
                        // The connection times out after 20 s and reading after 30 s; any non-200
                        // response becomes an exception that is shown as a toast.
                        conn.connectTimeout = 20000; conn.readTimeout = 30000
                        if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw IllegalStateException("HTTP ${conn.responseCode}") }
                        val dir = File(cacheDir, "share").apply { mkdirs() }
                        // Every character outside A–Z, a–z, 0–9, dot, underscore and hyphen
                        // becomes a hyphen: "nota 12/3.png" becomes "nota-12-3.png". A blank name
                        // becomes "nota.png".
                        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "-").ifBlank { "nota.png" }
                        val file = File(dir, safe)
                        // A file with the same name in the share folder is overwritten.
                        conn.inputStream.use { ins -> FileOutputStream(file).use { ins.copyTo(it) } }
                        val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_TEXT, text)
                            // Lets the receiving app read the FileProvider URI without any storage
                            // permission.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        runOnUiThread { startActivity(Intent.createChooser(send, "Kirim gambar ke")) }
                    } catch (e: Exception) {
                        runOnUiThread { toast("Gagal menyiapkan gambar: ${e.message}") }
                    }
                }.start()
            }
        }
    }
}
