/*
 * Robolectric tests of work that fetches from the site: checking for app updates and sharing an
 * image. Each test writes the files it needs under the rule's folder with serve, builds
 * MainActivity and starts the job through the bridge. It waits with idleUntil for the dialog, the
 * started activity or the toast that the background thread posts back. The request headers
 * SiteStub records show which cookie and user agent were sent.
 */
package id.milelor.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

/** App update and image sharing, against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class SiteJobsTest {
    @get:Rule val site = SiteRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Parent folders are created, so nested paths such as "nota/5.png" can be served.
     */
    private fun serve(path: String, bytes: ByteArray) = File(site.root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun checkUpdateOffersANewerVersion() {
        val apk = "https://milelor.id/aplikasi/milelor-1.1.apk"
        // versionCode 2 is above the installed code 1, so an update is offered.
        serve("aplikasi/versi.json", """{"versionCode":2,"versionName":"1.1","url":"$apk"}""".toByteArray())
        // checked today already: onResume leaves it to the bridge
        app.getSharedPreferences("update", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit()
        val a = start()
        bridgeOf(a).checkUpdate()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's positive button starts a browser activity with the served url.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(apk, open.dataString)
    }

    @Test fun automaticAndManualCheckOfTheSameVersion() {
        // Equal to the installed code 1, so neither check offers an update.
        serve("aplikasi/versi.json", """{"versionCode":1,"versionName":"1.0","url":"x"}""".toByteArray())
        val b = bridgeOf(start())
        // onResume's automatic check asks quietly
        idleUntil { site.stub.headers.containsKey("/aplikasi/versi.json") }
        assertEquals("1.0", b.appVersion())
        b.checkUpdate()
        // The manual check of the same version reports that the app is up to date.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Aplikasi sudah versi terbaru." }
    }

    @Test fun shareImageDownloadsAndOpensTheShareSheet() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        serve("nota/5.png", png)
        val a = start()
        CookieManager.getInstance().setCookie("https://milelor.id/", "sesi=abc")
        // The file name "nota 12/3.png" is stored as "nota-12-3.png": both the space and the slash
        // become dashes.
        bridgeOf(a).shareImage("https://milelor.id/nota/5.png", "nota 12/3.png", "Nota 5")
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals("content://id.milelor.app.files/share/nota-12-3.png", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertArrayEquals(png, File(a.cacheDir, "share/nota-12-3.png").readBytes())
        val h = site.stub.headers["/nota/5.png"]!!
        // The WebView's cookie for the site goes with the download.
        assertEquals("sesi=abc", h.getFirst("Cookie"))
        // The same user agent suffix as the WebView's, as StartTest checks.
        assertTrue(h.getFirst("User-agent").endsWith(" MileLorApp/1.0"))

        // Nothing is served at nota/6.png, so the 404 reaches the user in a toast.
        bridgeOf(a).shareImage("https://milelor.id/nota/6.png", "6.png", "")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Gagal menyiapkan gambar: HTTP 404" }
    }
}
