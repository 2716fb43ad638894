/*
 * Shared Robolectric helpers for the app's tests. They walk an activity's view tree to reach the
 * WebView and its "AndroidPrinter" bridge, and run the main looper until work posted from
 * background threads has arrived. They also answer a pending evaluateJavascript call or permission
 * request and build fake USB devices. SiteRule gives each test a new temporary folder, served by
 * SiteStub, and clears FileProvider's cached roots so that each test's cacheDir takes effect.
 */
package id.milelor.app

import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import id.milelor.stub.SiteStub
import org.json.JSONObject
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Every view that [a] shows. */
fun viewsOf(a: Activity): List<View> = views(a.window.decorView)

/**
 * Depth first, each parent before its children, starting from the decor view.
 */
private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The WebView that MainActivity shows. */
fun webOf(a: Activity): WebView = viewsOf(a).first { it is WebView } as WebView

/** MainActivity's JS bridge, as the page sees it. */
fun bridgeOf(a: Activity) = shadowOf(webOf(a)).getJavascriptInterface("AndroidPrinter") as MainActivity.Bridge

/** Runs the main looper until [done] holds, for work that a background thread posts back. */
fun idleUntil(done: () -> Boolean) {
    // The wait gives up after 10 seconds.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // On timeout the last toast is included in the error, since most flows report failures by
        // toast.
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        // Sleeping lets the worker thread make progress; idle then runs whatever it has posted to
        // the main thread.
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Answers the last evaluateJavascript as the page would: [json] JSON-encoded again, or null. */
fun answerJs(web: WebView, json: String?) =
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(json?.let { JSONObject.quote(it) } ?: "null")

/** Answers the last permission request of [a] with [granted] for every permission asked. */
fun answerPermission(a: Activity, granted: Boolean) {
    // Only the most recent request is answered; earlier ones are left as they are.
    val r = shadowOf(a).lastRequestedPermission
    val res = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // as Android's dispatch does, so that the activity may ask again
    ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false)
    // Every requested permission gets the same result, e.g. two permissions denied give two
    // PERMISSION_DENIED entries.
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { res })
}

/** The site stand-in for one test, serving the files that the test writes into [root]. */
class SiteRule : TemporaryFolder() {
    lateinit var stub: SiteStub
    override fun before() {
        // The stub is built on the fresh folder, so files a test writes under root are served for
        // that test only.
        super.before(); stub = SiteStub(root)
        // FileProvider keeps each authority's roots for the process; every test has a new cacheDir
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }
    /**
     * The stub is closed before the folder is deleted.
     */
    override fun after() { stub.close(); super.after() }
}

/** A USB printer interface: class 7 with one bulk-OUT endpoint. */
fun printerInterface() = UsbInterface(0, 0, "printer", 7, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0))) }

/** An attached USB device with [itf] (the hidden builder that android-all has). */
fun usbDevice(vararg itf: UsbInterface): UsbDevice {
    // Vendor id 1046 and product id 20497 are what the settings test expects back as
    // "usb:1046:20497".
    val conf = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(itf) }
    return UsbDevice.Builder("/dev/bus/usb/001/002", 1046, 20497, 0, 0, 0, "Maker", "POS58", "1.0",
        arrayOf(conf), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
}
