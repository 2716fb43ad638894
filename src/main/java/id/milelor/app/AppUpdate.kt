/*
 * Checks a JSON file on the site for a versionCode newer than the installed one and, if there is
 * one, offers to open its url in a browser. onResume limits automatic checks to one per DAY with
 * the "checked_at" preference, then calls check quietly. check reads the installed code on the
 * calling thread, fetches on a new thread and posts the outcome back to the UI thread. Quiet
 * checks show only an available update; manual ones also report "up to date" and errors.
 */
package id.milelor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Pembaruan aplikasi: baca BASE/aplikasi/versi.json {versionCode, versionName, url};
 * bila versionCode lebih baru, tawarkan unduhan APK lewat browser.
 */
object AppUpdate {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private const val DAY = 24 * 3_600_000L

    /** versionName terpasang. */
    fun installed(c: Context): String = c.packageManager.getPackageInfo(c.packageName, 0).versionName.orEmpty()

    /** Cek otomatis, paling sering sekali sehari. */
    fun onResume(a: Activity) {
        val p = a.getSharedPreferences("update", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing stamp reads as 0, so the first resume checks; if the clock moved back, now
        // minus the stamp is negative and the check is skipped.
        if (now - p.getLong("checked_at", 0) < DAY) return
        // The stamp is written before the fetch, so a failed automatic check is not retried until
        // a day later.
        p.edit().putLong("checked_at", now).apply()
        check(a, false)
    }

    /** [manual]: hasil "sudah terbaru" dan error ikut ditampilkan. */
    fun check(a: Activity, manual: Boolean) {
        val code = PackageInfoCompat.getLongVersionCode(a.packageManager.getPackageInfo(a.packageName, 0))
        Thread {
            try {
                val conn = URL("${MainActivity.BASE}/aplikasi/versi.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 15000
                // A non-200 reply is turned into an IOException so the catch below reports it the
                // same way as a network failure.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw IOException("HTTP ${conn.responseCode}") }
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // A missing versionCode throws into the catch; an equal code, such as 1 against 1,
                // is not newer.
                val newer = o.getLong("versionCode") > code
                a.runOnUiThread {
                    // The reply can arrive after the screen closed; no dialog or toast is shown on
                    // a finishing or destroyed activity.
                    if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                    if (newer) AlertDialog.Builder(a)
                        .setTitle("Pembaruan tersedia")
                        .setMessage("Versi ${o.optString("versionName")} sudah tersedia. Perbarui sekarang?")
                        .setPositiveButton("Perbarui") { _, _ ->
                            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.getString("url"))))
                        }
                        .setNegativeButton("Nanti", null)
                        .show()
                    else if (manual) toast(a, "Aplikasi sudah versi terbaru.")
                }
            } catch (e: Exception) {
                // Automatic checks drop every failure without a message.
                if (manual) a.runOnUiThread { toast(a, "Gagal memeriksa pembaruan: ${e.message}") }
            }
        }.start()
    }

    private fun toast(a: Activity, msg: String) = Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
}
