package id.milelor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** The WebView that MainActivity shows. */
fun webOf(a: Activity): WebView = find(a.window.decorView) as WebView

private fun find(v: View): View? = if (v is WebView) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

/** Runs the main looper until [done] holds, for work that a background thread posts back. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
}
