/*
 * Robolectric tests of how MainActivity's WebView clients and bridge treat the page: link routing,
 * the offline page and JS dialogs. They also cover file upload with camera capture, web permission
 * requests, downloads, the back key, browser login with its deep link, and printer config backup
 * that works only on the shop site. Each test instance builds its own activity through c. The
 * properties a, web and chrome are getters, so they follow c.get() after newIntent. click presses
 * a dialog button and runs the main looper so the button's callback has run before the asserts.
 */
package id.milelor.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.EditText
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    @get:Rule val site = SiteRule()
    private val app = RuntimeEnvironment.getApplication()
    private val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a get() = c.get()
    private val web get() = webOf(a)
    private val chrome get() = shadowOf(web).webChromeClient

    /**
     * Only the URL and the main-frame flag differ between calls; the other answers are fixed.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun click(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun shopLinksStayAndOthersOpenOutside() {
        val client = shadowOf(web).webViewClient
        // False keeps the page inside the WebView, for the shop host and for the other allowed
        // host.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://milelor.id/nota")))
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://www.google.com/maps")))
        assertNull(shadowOf(a).nextStartedActivity)
        // A different host, a tel: link and plain http to the shop all return true and open an
        // outside activity with the same data.
        for (url in listOf("https://example.com/", "tel:08123", "http://milelor.id/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, req(url)))
            assertEquals(url, shadowOf(a).nextStartedActivity.dataString)
        }
    }

    @Test fun mainFrameErrorShowsTheOfflinePage() {
        val client = shadowOf(web).webViewClient
        val err = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a subresource such as a stylesheet leaves the page alone.
        client.onReceivedError(web, req("https://milelor.id/app.css", false), err)
        assertNull(shadowOf(web).lastLoadData)
        client.onReceivedError(web, req("https://milelor.id/nota"), err)
        // loadData reads its data as a URL: a bare '#' would cut the page off there.
        val page = Uri.parse("data:text/html," + shadowOf(web).lastLoadData.data).schemeSpecificPart
        assertTrue(page.contains("Tidak ada koneksi") && page.contains("href='https://milelor.id'"))
    }

    @Test fun jsDialogsAnswerTheirResult() {
        var ok = false
        // The positive button confirms with true.
        chrome.onJsConfirm(web, "u", "Hapus?", JsResult { ok = it.result }); click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ok)
        val no = JsResult {}
        chrome.onJsConfirm(web, "u", "Hapus?", no); click(AlertDialog.BUTTON_NEGATIVE)
        // The negative button cancels the JsResult.
        assertTrue(shadowOf(no).wasCancelled())
        val p = JsPromptResult {}
        chrome.onJsPrompt(web, "u", "Nama?", "", p)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Budi")
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Budi", p.stringResult)
    }

    @Test fun fileUploadWithCapture() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        var got: Array<Uri>? = arrayOf()
        chrome.onShowFileChooser(web, { got = it }, params)
        // With the camera permission denied, the callback gets null, so the page's chooser is not
        // left waiting.
        answerPermission(a, false)
        assertNull(got)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // After the grant, the same request starts a camera intent for a result.
        chrome.onShowFileChooser(web, { got = it }, params)
        @Suppress("DEPRECATION")
        val out = shadowOf(a).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // The photo target is a FileProvider Uri under camera/ with a "foto-" prefix.
        assertTrue(out.toString().startsWith("content://id.milelor.app.files/camera/foto-"))
    }

    @Test fun webPermissionsFollowTheAndroidOnes() {
        var granted: Array<String>? = null
        val cam = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(MainActivity.BASE)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { granted = r }
            override fun deny() {}
        }
        chrome.onPermissionRequest(cam)
        // A request for video capture becomes an Android CAMERA permission request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        answerPermission(a, true)
        // Once Android grants, the page gets exactly the resources it asked for.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        var geo: Boolean? = null
        // Geolocation goes through an Android permission request too, and allow follows the
        // answer.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.BASE) { _, allow, _ -> geo = allow }
        answerPermission(a, true)
        assertEquals(true, geo)
    }

    @Test fun downloadCarriesCookieAndUserAgent() {
        // A blob: URL cannot be handed to DownloadManager, so it ends in a toast and no request.
        shadowOf(web).downloadListener.onDownloadStart("blob:https://milelor.id/1f2e", "UA/1", "", "application/pdf", 10)
        assertEquals("Berkas ini tidak bisa diunduh di aplikasi.", ShadowToast.getTextOfLatestToast())
        CookieManager.getInstance().setCookie("https://milelor.id/", "sesi=abc")
        shadowOf(web).downloadListener.onDownloadStart("https://milelor.id/nota.pdf", "UA/1",
            "attachment; filename=nota.pdf", "application/pdf", 10)
        // Request 0 is the nota.pdf one, since the blob attempt queued nothing.
        val r = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertTrue(r.requestHeaders.any { it.first == "Cookie" && it.second == "sesi=abc" })
        assertTrue(r.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        // The file name comes from the Content-Disposition header and is saved under Download.
        assertTrue(r.destination.toString().endsWith("/Download/nota.pdf"))
    }

    @Test fun backGoesBackElseCloses() {
        shadowOf(web).setCanGoBack(true)
        // With history, back goes back in the WebView and the activity stays.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(web).setCanGoBack(false)
        // Without history, back closes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun browserLoginAndItsDeepLink() {
        bridgeOf(a).loginViaBrowser()
        val open = shadowOf(a).nextStartedActivity.data.toString()
        // The verifier is kept in the "login" preferences until the deep link comes back.
        val v = app.getSharedPreferences("login", 0).getString("verifier", null)!!
        // The browser is sent the lowercase hex SHA-256 of the verifier, never the verifier
        // itself.
        val c256 = MessageDigest.getInstance("SHA-256").digest(v.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("https://milelor.id/masuk/aplikasi?c=$c256&p=id.milelor.app", open)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("servicehpapp://masuk?ticket=T1"))
        // The manifest routes the deep link to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        c.newIntent(link)
        // The ticket from the link is loaded together with the stored verifier.
        assertEquals("https://milelor.id/masuk/tiket/T1?v=$v", shadowOf(web).lastLoadedUrl)
        web.loadUrl("https://milelor.id/")
        c.newIntent(link)
        // A second delivery of the same link toasts a failure, and lastLoadedUrl stays on the page
        // loaded just before.
        assertEquals("Masuk dari Chrome gagal. Coba lagi.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://milelor.id/", shadowOf(web).lastLoadedUrl)
    }

    private fun open(url: String) {
        // The page-load callbacks are run first so the load goes through the WebViewClient before
        // the looper idles.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); web.loadUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun printerBackupSyncOnlyOnTheShopSite() {
        val b = bridgeOf(a)
        open("https://example.com/")
        // Off the shop site the backup state is the empty object "{}".
        assertEquals("{}", b.printerBackupState())
        b.fillPrinterConfigIfEmpty("""{"paper":80}""")
        // The fill is ignored off the site, so the config stays empty.
        assertTrue(PrinterConfig.isEmpty(app))
        open("https://milelor.id/pengaturan")
        b.fillPrinterConfigIfEmpty("""{"paper":80}""")
        // The second fill does nothing because the config is no longer empty, so 80 stays.
        b.fillPrinterConfigIfEmpty("""{"paper":58}""")
        assertEquals(80, PrinterConfig.load(app).paperMm)
        PrinterConfig(copies = 2).save(app)
        val st = JSONObject(b.printerBackupState())
        assertTrue(st.getBoolean("pending"))
        val savedAt = st.getLong("savedAt")
        // Confirming an older savedAt leaves the backup pending.
        b.printerBackupDone((savedAt - 1).toString())
        assertTrue(JSONObject(b.printerBackupState()).getBoolean("pending"))
        // Only the exact savedAt clears the pending flag.
        b.printerBackupDone(savedAt.toString())
        assertFalse(JSONObject(b.printerBackupState()).getBoolean("pending"))
        // A restore asks first in a dialog, posted to the main looper; copies 3 applies only after
        // the positive button.
        b.restorePrinterConfig("""{"paper":80,"copies":3}""", "Toko A")
        shadowOf(Looper.getMainLooper()).idle()
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(3, PrinterConfig.load(app).copies)
    }
}
