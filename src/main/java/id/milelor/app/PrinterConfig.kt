package id.milelor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONException
import org.json.JSONObject

/**
 * The settings that make the receipt line up on the printer: paper width, a horizontal
 * shift, darkness, scale and a couple of output options, plus the paired device.
 */
data class PrinterConfig(
    val address: String? = null,    // paired device: a MAC, or "usb:vid:pid"
    val name: String? = null,
    val paperMm: Int = 58,          // 58mm or 80mm roll
    val shiftMm: Int = 0,           // shift of the whole image, in mm
    val dark: Int = 170,            // darkness / contrast
    val scale: Int = 100,           // receipt size, percent
    val dither: Boolean = false,
    val copies: Int = 1,
    val feed: Int = 4,              // lines fed after the receipt
    val cut: Boolean = true,
    val auto: Boolean = true,       // print jobs automatically
) {
    /** Image width in dots for the paper width. */
    val dots: Int get() = if (paperMm >= 80) 576 else 384

    /** Write this config to disk, by default flagged as not yet synced. */
    fun save(c: Context, pending: Boolean = true) = store(c, this, pending)

    /**
     * Clamp the numeric values to their supported ranges and drop an address that is
     * neither a MAC nor a USB id. dither, cut and auto are kept as they are.
     */
    fun clamped(): PrinterConfig = copy(
        address = address?.takeIf { ADDRESS.matches(it) },
        name = name?.take(120),
        paperMm = if (paperMm >= 80) 80 else 58,
        shiftMm = shiftMm.coerceIn(-10, 10),
        dark = dark.coerceIn(100, 230),
        scale = scale.coerceIn(70, 110),
        copies = copies.coerceIn(1, 3),
        feed = feed.coerceIn(0, 10),
    )

    /** The clamped config as JSON. */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Output is clamped so it matches what fromJson accepts. For example, shiftMm 15 is
        // written as 10 and paperMm 60 as 58.
        val c = clamped()
        return JSONObject()
            .put("address", c.address ?: JSONObject.NULL)
            .put("name", c.name ?: JSONObject.NULL)
            .put("paper", c.paperMm)
            .put("shift", c.shiftMm)
            .put("dark", c.dark)
            .put("scale", c.scale)
            .put("dither", c.dither)
            .put("copies", c.copies)
            .put("feed", c.feed)
            .put("cut", c.cut)
            .put("auto", c.auto)
    }

    companion object {
        /**
         * Renaming the file would lose every saved printer setup.
         */
        private const val FILE = "printer"

        /** A Bluetooth MAC, or a USB printer as `usb:vid:pid`. */
        private val ADDRESS = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$|^usb:\\d{1,5}:\\d{1,5}$")

        private fun prefs(c: Context): SharedPreferences =
            c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

        /** The printer's saved setup; unset keys fall back to the defaults. */
        @Synchronized
        fun load(c: Context): PrinterConfig {
            // Values come back as they were saved, unclamped. Clamping happens only in toJson and
            // fromJson.
            val p = prefs(c); val d = PrinterConfig()
            return PrinterConfig(
                address = p.getString("address", null),
                name = p.getString("name", null),
                paperMm = p.getInt("paper", d.paperMm),
                shiftMm = p.getInt("shift", d.shiftMm),
                dark = p.getInt("dark", d.dark),
                scale = p.getInt("scale", d.scale),
                dither = p.getBoolean("dither", d.dither),
                copies = p.getInt("copies", d.copies),
                feed = p.getInt("feed", d.feed),
                cut = p.getBoolean("cut", d.cut),
                auto = p.getBoolean("auto", d.auto),
            )
        }

        @Synchronized
        fun store(c: Context, cfg: PrinterConfig, pending: Boolean) {
            // commit() writes before returning, so a later load, backupState or markDone on this
            // thread sees the new values.
            prefs(c).edit()
                .putString("address", cfg.address)
                .putString("name", cfg.name)
                .putInt("paper", cfg.paperMm)
                .putInt("shift", cfg.shiftMm)
                .putInt("dark", cfg.dark)
                .putInt("scale", cfg.scale)
                .putBoolean("dither", cfg.dither)
                .putInt("copies", cfg.copies)
                .putInt("feed", cfg.feed)
                .putBoolean("cut", cfg.cut)
                .putBoolean("auto", cfg.auto)
                .putLong("saved_at", System.currentTimeMillis())  // which version this is…
                .putBoolean("pending", pending)                  // …and whether it still has to be synced
                .commit()                                         // written synchronously
        }

        /** True if nothing has ever been saved. */
        @Synchronized fun isEmpty(c: Context): Boolean = prefs(c).all.isEmpty()

        /**
         * This phone's printer backup as JSON: device and app info, and, once something has
         * been saved, the pending flag, the saved version (`savedAt`) and the config.
         */
        @Synchronized @Throws(JSONException::class)
        fun backupState(c: Context, app: String): JSONObject {
            val p = prefs(c)
            val o = JSONObject()
                .put("ok", true)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80))
                .put("app", app)
            // Nothing saved yet
            if (p.all.isEmpty()) return o.put("saved", false)
            // Stored values without a saved_at stamp count as an initial config that has not been
            // synced.
            val stamped = p.contains("saved_at")
            return o.put("saved", true)
                .put("pending", if (stamped) p.getBoolean("pending", false) else true)
                .put("initial", !stamped)
                .put("savedAt", if (stamped) p.getLong("saved_at", 0) else 0L)
                .put("config", load(c).toJson())
        }

        /**
         * Clear the pending flag, but only if [savedAt] is still the stored version. An
         * unstamped config gets stamped now.
         */
        @Synchronized fun markDone(c: Context, savedAt: Long) {
            val p = prefs(c)
            val stamped = p.contains("saved_at")
            val mine = if (stamped) p.getLong("saved_at", 0) else 0L
            // backupState reports savedAt 0 for an unstamped config, so markDone(0) still matches
            // it. Any store() in between writes a real stamp, the values differ, and pending stays
            // set.
            if (mine != savedAt) return       // a newer config was saved in the meantime
            val e = p.edit().putBoolean("pending", false)
            // Stamping here makes the next backupState report initial false and pending false
            // instead of treating the same config as initial again.
            if (!stamped) e.putLong("saved_at", System.currentTimeMillis())
            e.commit()
        }

        /**
         * Build a clamped config from JSON. Absent fields fall back to the defaults; null when
         * there is no paper width at all.
         */
        fun fromJson(o: JSONObject): PrinterConfig? {
            // "paper" marks an answer that carries a config. Something like {"ok":true} yields
            // null.
            if (!o.has("paper")) return null
            val d = PrinterConfig()
            // Keys not read here are ignored. optInt also takes numeric strings such as "80".
            return PrinterConfig(
                address = o.optStringOrNull("address"),
                name = o.optStringOrNull("name"),
                paperMm = o.optInt("paper", d.paperMm),
                shiftMm = o.optInt("shift", d.shiftMm),
                dark = o.optInt("dark", d.dark),
                scale = o.optInt("scale", d.scale),
                dither = o.optBoolean("dither", d.dither),
                copies = o.optInt("copies", d.copies),
                feed = o.optInt("feed", d.feed),
                cut = o.optBoolean("cut", d.cut),
                auto = o.optBoolean("auto", d.auto),
            ).clamped()
        }

        // Null for a missing or JSON-null key and for a blank value.
        private fun JSONObject.optStringOrNull(k: String): String? =
            if (isNull(k)) null else optString(k).ifBlank { null }

        /**
         * Store the config from a server JSON answer, not flagged as pending. With
         * [onlyIfEmpty] only when nothing has been saved yet. False if nothing was stored.
         */
        @Synchronized fun applyFromServer(c: Context, json: String, onlyIfEmpty: Boolean): Boolean {
            // All companion methods lock the same monitor, so no save can happen between this
            // emptiness check and the store below.
            if (onlyIfEmpty && !isEmpty(c)) return false
            // Malformed JSON throws and an answer without "paper" gives null. Either way nothing
            // is stored and the result is false.
            val cfg = runCatching { fromJson(JSONObject(json)) }.getOrNull() ?: return false
            // A server config is not pending, so it is not reported back as unsynced. It still
            // gets a fresh saved_at, which makes older savedAt values stale for markDone.
            store(c, cfg, pending = false)
            return true
        }
    }
}
