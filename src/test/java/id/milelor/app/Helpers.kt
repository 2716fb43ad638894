package id.milelor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** Every view that [a] shows. */
fun viewsOf(a: Activity): List<View> = views(a.window.decorView)

private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The WebView that MainActivity shows. */
fun webOf(a: Activity): WebView = viewsOf(a).first { it is WebView } as WebView

/** Runs the main looper until [done] holds, for work that a background thread posts back. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Answers the last evaluateJavascript as the page would: [json] JSON-encoded again, or null. */
fun answerJs(web: WebView, json: String?) =
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(json?.let { org.json.JSONObject.quote(it) } ?: "null")

/** Answers the last permission request of [a] with [granted] for every permission asked. */
fun answerPermission(a: Activity, granted: Boolean) {
    val r = shadowOf(a).lastRequestedPermission
    val res = if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    // as Android's dispatch does, so that the activity may ask again
    org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false)
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { res })
}

/** The site stand-in for one test, serving the files that the test writes into [root]. */
class SiteRule : org.junit.rules.TemporaryFolder() {
    lateinit var stub: id.milelor.stub.SiteStub
    override fun before() {
        super.before(); stub = id.milelor.stub.SiteStub(root)
        // FileProvider keeps each authority's roots for the process; every test has a new cacheDir
        org.robolectric.util.ReflectionHelpers.getStaticField<MutableMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
    }
    override fun after() { stub.close(); super.after() }
}

/** MainActivity's JS bridge, as the page sees it. */
fun bridgeOf(a: Activity) = shadowOf(webOf(a)).getJavascriptInterface("AndroidPrinter") as MainActivity.Bridge
