/*
 * Builds the printer settings screen in code: a list of paired Bluetooth and attached USB
 * printers, the paper width, numeric fields and switches, all seeded from the saved PrinterConfig.
 * Choosing a printer only sets address and name in memory. Simpan copies the form over the loaded
 * config, clamps it, saves it and closes the screen. The printer list is filled on create and
 * again when BLUETOOTH_CONNECT is granted. Tes koneksi pings the chosen address on a background
 * thread and reports the result in a toast.
 */
package id.milelor.app

import android.Manifest
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/** Pengaturan printer: pilih printer BT/USB, atur kertas dan hasil cetak, tes koneksi, simpan. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var cfg: PrinterConfig
    /**
     * The chosen printer. It starts as the saved one and changes only when an option is clicked,
     * so a saved printer that is not listed now is still kept on save.
     */
    private var address: String? = null
    private var name: String? = null

    private lateinit var col: LinearLayout
    private lateinit var state: TextView
    private lateinit var printers: RadioGroup
    private lateinit var paper: RadioGroup
    private lateinit var shift: EditText
    private lateinit var dark: EditText
    private lateinit var scale: EditText
    private lateinit var copies: EditText
    private lateinit var feed: EditText
    private lateinit var dither: Switch
    private lateinit var cut: Switch
    private lateinit var auto: Switch

    // daftar printer Bluetooth diisi setelah izin diberikan
    private val btPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> if (ok) fillPrinters() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loaded config is also the base that edited() copies, so settings not shown on this
        // form keep their saved values.
        cfg = PrinterConfig.load(this)
        address = cfg.address; name = cfg.name

        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 24, 40, 40) }
        label("Printer")
        state = TextView(this).also { col.addView(it) }
        printers = RadioGroup(this).also { col.addView(it) }

        label("Lebar kertas")
        paper = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // Each button's id is its width in mm, so checkedRadioButtonId is the paper width itself,
        // e.g. 80 for the 80 mm button.
        for (mm in listOf(58, 80)) paper.addView(RadioButton(this).apply { id = mm; text = "$mm mm" })
        // The clamped width is checked, the same value that save would store.
        paper.check(cfg.clamped().paperMm)
        col.addView(paper)

        shift = number("Geser (mm, -10 s/d 10)", cfg.shiftMm)
        dark = number("Kepekatan (100 s/d 230)", cfg.dark)
        scale = number("Skala (%, 70 s/d 110)", cfg.scale)
        copies = number("Jumlah salinan (1 s/d 3)", cfg.copies)
        feed = number("Dorong kertas (baris, 0 s/d 10)", cfg.feed)
        dither = switch("Dither (gambar/foto)", cfg.dither)
        cut = switch("Potong kertas", cfg.cut)
        auto = switch("Cetak otomatis", cfg.auto)

        col.addView(Button(this).apply { text = "Tes koneksi"; setOnClickListener { testConnection() } })
        col.addView(Button(this).apply { text = "Simpan"; setOnClickListener { save() } })
        setContentView(ScrollView(this).apply { addView(col) })

        fillPrinters()
        // fillPrinters has already run once and shows the permission message; the callback fills
        // the list again only if the request is granted.
        if (!BtPrinter.hasPermission(this)) btPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun label(t: String) = col.addView(TextView(this).apply { text = t; setPadding(0, 24, 0, 8) })

    private fun number(t: String, v: Int): EditText {
        label(t)
        return EditText(this).apply {
            // The signed flag is needed because the shift can be negative, down to -10.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            setText(v.toString())
        }.also { col.addView(it) }
    }

    private fun switch(t: String, v: Boolean) = Switch(this).apply { text = t; isChecked = v }.also { col.addView(it) }

    /** Printer Bluetooth yang sudah di-pair + perangkat USB yang tersambung. */
    private fun fillPrinters() {
        // The group is cleared first so that refilling after a permission grant does not add the
        // same printers twice.
        printers.removeAllViews()
        state.text = if (BtPrinter.hasPermission(this)) BtPrinter.adapterState(this).orEmpty()
            else "Izin Bluetooth diperlukan untuk menampilkan printer Bluetooth."
        // A device without a name is shown by its address, which is also what gets saved.
        for (d in BtPrinter.bondedDevices(this)) option(d.name ?: d.address, d.address, d.address)
        for (d in UsbPrinter.devices(this)) option(UsbPrinter.label(d), UsbPrinter.describe(d), UsbPrinter.addressOf(d))
        if (printers.childCount == 0) state.append("\nBelum ada printer. Pasangkan printer di Bluetooth HP atau sambungkan printer USB.")
    }

    private fun option(title: String, detail: String, addr: String) {
        val b = RadioButton(this).apply {
            text = "$title\n$detail"
            setOnClickListener { address = addr; name = title }
        }
        printers.addView(b)
        // RadioGroup gives the button an id when it is added, so check must come after addView;
        // addresses are compared ignoring case.
        if (addr.equals(address, ignoreCase = true)) printers.check(b.id)
    }

    /**
     * Blank or non-numeric text falls back to d, e.g. "" or "-" keeps the loaded value.
     */
    private fun EditText.int(d: Int) = text.toString().trim().toIntOrNull() ?: d

    /**
     * No range checks happen here: save clamps afterwards, but this config also goes unclamped to
     * nothing else.
     */
    private fun edited() = cfg.copy(
        address = address, name = name,
        paperMm = paper.checkedRadioButtonId,
        shiftMm = shift.int(cfg.shiftMm), dark = dark.int(cfg.dark), scale = scale.int(cfg.scale),
        copies = copies.int(cfg.copies), feed = feed.int(cfg.feed),
        dither = dither.isChecked, cut = cut.isChecked, auto = auto.isChecked,
    )

    private fun testConnection() {
        // Without a chosen printer the test stops with a toast and never starts a thread.
        val addr = address ?: run { toast("Pilih printer dulu."); return }
        toast("Menyambungkan…")
        Thread {
            try {
                // Any exception from ping, including the one for a USB address with no matching
                // device, is shown with its message.
                BtPrinter.ping(this, addr)
                runOnUiThread { toast("Printer tersambung.") }
            } catch (e: Exception) {
                runOnUiThread { toast("Gagal tersambung: ${e.message}") }
            }
        }.start()
    }

    private fun save() {
        // Out-of-range entries, such as 5 copies against the 1 to 3 in the label, are clamped
        // before they are stored.
        edited().clamped().save(this)
        toast("Setelan printer disimpan.")
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
