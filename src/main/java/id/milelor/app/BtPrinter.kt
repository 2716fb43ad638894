package id.milelor.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Printer thermal lewat Bluetooth SPP. Address yang dikenali [UsbPrinter.isUsb]
 * diteruskan ke [UsbPrinter]. Tiap kirim: buka koneksi, kirim, tutup; koneksi
 * tidak ditahan terus.
 */
@SuppressLint("MissingPermission") // dipanggil hanya setelah izin BLUETOOTH_CONNECT granted
object BtPrinter {
    private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private const val STRIP = 64 // tinggi strip raster (baris per blok)

    fun hasPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                c, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

    /** null = adapter siap dipakai; selain null = pesan error (buat ditampilkan). */
    fun adapterState(c: Context): String? {
        val adapter = (c.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return "HP ini tidak punya Bluetooth."
        if (!adapter.isEnabled) return "Bluetooth mati. Nyalakan dulu."
        return null
    }

    /** Daftar printer yang sudah di-pair di HP. */
    fun bondedDevices(c: Context): List<BluetoothDevice> {
        if (!hasPermission(c)) return emptyList()
        val adapter = (c.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter ?: return emptyList()
        return adapter.bondedDevices.orEmpty().sortedBy { it.name ?: it.address }
    }

    // -------------------- bitmap -> job --------------------

    /**
     * Bitmap asli -> job cetak: tempel ke PUTIH selebar printer (geser [cfg.shiftMm]
     * + skala [cfg.scale], kelebihan dipotong), lalu encode + salin [cfg.copies].
     */
    fun toJob(src: Bitmap, cssWidthMm: Double, cfg: PrinterConfig): ByteArray {
        val w = cfg.dots
        // lebar struk sesuai cssWidthMm + skala (dibatasi w); gambar ditengahkan
        // lalu digeser sebesar shiftMm.
        val contentDots = min(w, (cssWidthMm * 8.0 * cfg.scale / 100.0).roundToInt().coerceAtLeast(8))
        val h = ((src.height * contentDots).toFloat() / src.width).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, contentDots, h, true)
        val page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(page)
        cv.drawColor(Color.WHITE)
        cv.drawBitmap(scaled, ((w - contentDots) / 2 + cfg.shiftMm * 8).toFloat(), 0f, null)
        return job(page, cfg)
    }

    /** Bitmap struk ukuran bebas -> bytes cetak (hitam-putih) + feed + cut, disalin 1..3 kali. */
    fun job(page: Bitmap, cfg: PrinterConfig): ByteArray {
        val one = encode(page, cfg)
        val out = ByteArrayOutputStream()
        repeat(cfg.copies.coerceIn(1, 3)) { out.write(one) }
        return out.toByteArray()
    }

    /** Bitmap (lebar pas dots printer) -> bytes cetak sekali salin. */
    fun encode(page: Bitmap, cfg: PrinterConfig): ByteArray {
        val w = page.width
        val h = page.height
        val bytesPerRow = (w + 7) / 8
        val black = if (cfg.dither) dither(page, cfg.dark) else threshold(page, cfg.dark)

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @ (init)
        var y = 0
        while (y < h) {
            val rows = min(STRIP, h - y)
            // GS v 0 m xL xH yL yH
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                (rows and 0xFF).toByte(), (rows shr 8).toByte()))
            for (r in 0 until rows) {
                val base = (y + r) * w
                for (bx in 0 until bytesPerRow) {
                    var byte = 0
                    for (bit in 0 until 8) {
                        val x = bx * 8 + bit
                        // pixel hitam = bit 1; sisa padding (x>=w) dibiarkan putih
                        if (x < w && black[base + x]) byte = byte or (0x80 shr bit)
                    }
                    out.write(byte)
                }
            }
            y += rows
        }
        if (cfg.feed > 0) out.write(byteArrayOf(0x1B, 0x64, cfg.feed.coerceIn(0, 10).toByte())) // ESC d n
        if (cfg.cut) out.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0
        return out.toByteArray()
    }

    // luminance 0..255 (bobot 0.299 / 0.587 / 0.114); hitam = lum < level.
    private fun luminance(p: Int) =
        Color.red(p) * 0.299 + Color.green(p) * 0.587 + Color.blue(p) * 0.114

    /** Satu ambang [level]. */
    private fun threshold(page: Bitmap, level: Int): BooleanArray {
        val w = page.width; val h = page.height
        val px = IntArray(w * h); page.getPixels(px, 0, w, 0, 0, w, h)
        val black = BooleanArray(px.size)
        for (i in px.indices) black[i] = luminance(px[i]) < level
        return black
    }

    /** Floyd–Steinberg dither (grayscale). */
    private fun dither(page: Bitmap, level: Int): BooleanArray {
        val w = page.width; val h = page.height
        val px = IntArray(w * h); page.getPixels(px, 0, w, 0, 0, w, h)
        val g = FloatArray(px.size) { luminance(px[it]).toFloat() }
        val black = BooleanArray(px.size)
        val thr = level.toFloat()
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val old = g[i]
            val isBlack = old < thr
            black[i] = isBlack
            val err = old - (if (isBlack) 0f else 255f)
            if (x + 1 < w) g[i + 1] += 7f * err / 16f
            if (y + 1 < h) {
                if (x > 0) g[i + w - 1] += 3f * err / 16f
                g[i + w] += 5f * err / 16f
                if (x + 1 < w) g[i + w + 1] += 1f * err / 16f
            }
        }
        return black
    }

    // -------------------- koneksi + kirim --------------------

    private fun connect(c: Context, address: String): BluetoothSocket {
        val adapter = (c.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter ?: throw IOException("HP ini tidak punya Bluetooth.")
        if (!adapter.isEnabled) throw IOException("Bluetooth mati. Nyalakan dulu.")
        if (!hasPermission(c)) throw IOException("Izin Bluetooth belum diberikan.")
        try {
            if (adapter.isDiscovering) adapter.cancelDiscovery()
        } catch (_: SecurityException) { /* abaikan */ }

        val device = adapter.getRemoteDevice(address)
        var socket = device.createRfcommSocketToServiceRecord(SPP)
        try {
            socket.connect()
        } catch (_: IOException) {
            // coba ulang dengan koneksi insecure
            try { socket.close() } catch (_: IOException) {}
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP)
            try {
                socket.connect()
            } catch (e: IOException) {
                try { socket.close() } catch (_: IOException) {}
                throw IOException("Tidak bisa tersambung ke printer. Pastikan printer menyala dan sudah di-pair.")
            }
        }
        return socket
    }

    /** Tes tersambung tanpa cetak — diteruskan ke USB kalau address USB. */
    fun ping(c: Context, address: String) {
        if (UsbPrinter.isUsb(address)) { UsbPrinter.ping(c, address); return }
        connect(c, address).close() // lempar IOException kalau gagal
    }

    fun send(c: Context, address: String, data: ByteArray) {
        if (UsbPrinter.isUsb(address)) { UsbPrinter.send(c, address, data); return }
        connect(c, address).use { socket ->
            val outStream = socket.outputStream
            // kirim per potongan kecil dengan jeda di antaranya
            val chunk = 512
            var i = 0
            while (i < data.size) {
                val n = min(chunk, data.size - i)
                outStream.write(data, i, n)
                outStream.flush()
                i += n
                Thread.sleep(12)
            }
            Thread.sleep(700) // jeda sebelum socket ditutup
        }
    }
}
