/*
 * Sends raw ESC/POS bytes to a USB thermal printer through Android's UsbManager, and lists and
 * labels attached USB devices for picking one. A printer is identified by an address string
 * "usb:<vendorId>:<productId>" that addressOf builds and find parses back. Every operation goes
 * through open, which looks up the device, asks for permission if needed, picks a bulk-OUT
 * endpoint, opens and claims the interface, runs the given block, then releases the interface and
 * closes the connection. send and ping are the public entry points to that path.
 */
package id.milelor.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Cetak langsung ke printer thermal USB (kabel OTG) — raw ESC/POS via bulk-OUT
 * endpoint, memakai UsbManager. Address device: "usb:<vendorId>:<productId>".
 */
object UsbPrinter {

    const val PREFIX = "usb:"
    private const val ACTION = "id.milelor.app.USB_PERMISSION"

    fun isUsb(address: String?): Boolean = address != null && address.startsWith(PREFIX)
    /**
     * Ids are written in decimal, unlike the hex shown by label and describe; for example vendor
     * 1155 and product 22304 give "usb:1155:22304".
     */
    fun addressOf(d: UsbDevice): String = "$PREFIX${d.vendorId}:${d.productId}"
    fun label(d: UsbDevice): String {
        val name = d.productName?.takeIf { it.isNotBlank() } ?: "Printer USB"
        return String.format("USB · %s  (%04X:%04X)", name, d.vendorId, d.productId)
    }

    private fun manager(c: Context) = c.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Semua USB yang terdeteksi. Diurutkan: yang punya interface Printer (class 7)
     * paling atas, lalu yang punya jalur bulk-OUT, lalu sisanya (menurut nama produk).
     */
    fun devices(c: Context): List<UsbDevice> {
        // Descending on a boolean puts true first, so printer-class devices come first, then
        // devices with a bulk-OUT endpoint, then the rest by product name, with a null name sorted
        // as empty.
        return manager(c).deviceList.values.sortedWith(
            compareByDescending<UsbDevice> { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER } }
                .thenByDescending { findEndpoint(it) != null }
                .thenBy { it.productName ?: "" },
        )
    }

    /** Info ringkas perangkat USB: nama, vendor/product id dan kelas interface. */
    fun describe(d: UsbDevice): String {
        val classes = (0 until d.interfaceCount).joinToString(",") { d.getInterface(it).interfaceClass.toString() }
        return String.format("%s [%04X:%04X] kelas $classes", d.productName ?: d.deviceName, d.vendorId, d.productId)
    }

    private fun find(c: Context, address: String): UsbDevice {
        // A missing or non-numeric part becomes -1, which matches no real device, so the lookup
        // ends in the IOException. If two attached devices share both ids, the first one in the
        // device list is used.
        val parts = address.removePrefix(PREFIX).split(":")
        val vid = parts.getOrNull(0)?.toIntOrNull() ?: -1
        val pid = parts.getOrNull(1)?.toIntOrNull() ?: -1
        return manager(c).deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
            ?: throw IOException("Printer USB tidak terdeteksi. Sambungkan kabel OTG dan nyalakan printer.")
    }

    /** Cari interface + bulk-OUT endpoint dengan urutan: Printer(7) bulk-out > lainnya bulk-out. */
    fun findEndpoint(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // The sort is stable, so printer-class interfaces move to the front but keep their
        // original order among themselves.
        val ordered = (0 until d.interfaceCount).map { d.getInterface(it) }
            .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        for (itf in ordered) {
            for (e in 0 until itf.endpointCount) {
                val ep = itf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    return itf to ep
                }
            }
        }
        return null
    }

    /** Minta izin USB ke pengguna (dialog sistem) dan tunggu jawabannya paling lama 40 detik. */
    private fun ensurePermission(c: Context, d: UsbDevice) {
        val mgr = manager(c)
        if (mgr.hasPermission(d)) return
        // Any broadcast with this action releases the latch, whether the user grants or denies. A
        // 40-second timeout also just returns, so the real result is only decided by the
        // hasPermission check after the wait.
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) { latch.countDown() }
        }
        ContextCompat.registerReceiver(c, receiver, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            // From Android S onward a mutable PendingIntent is needed so the system can add the
            // permission result extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(c, 0, Intent(ACTION).setPackage(c.packageName), flags)
            mgr.requestPermission(d, pi)
            latch.await(40, TimeUnit.SECONDS)
        } finally {
            // The IllegalArgumentException is ignored so that a receiver which is no longer
            // registered does not hide the permission outcome.
            try { c.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
        if (!mgr.hasPermission(d)) throw IOException("Izin USB ditolak. Cetak lagi lalu pilih Izinkan.")
    }

    private fun <T> open(c: Context, address: String, block: (UsbDeviceConnection, UsbEndpoint) -> T): T {
        val d = find(c, address)
        ensurePermission(c, d)
        val (itf, ep) = findEndpoint(d)
            ?: throw IOException("Perangkat USB ini bukan printer (tidak ada jalur cetak).")
        val conn = manager(c).openDevice(d)
            ?: throw IOException("Tidak bisa membuka printer USB.")
        // The outer finally closes the connection even when claiming fails; the inner finally
        // releases the interface before that close.
        try {
            if (!conn.claimInterface(itf, true)) throw IOException("Printer USB sedang dipakai aplikasi lain.")
            try { return block(conn, ep) } finally { conn.releaseInterface(itf) }
        } finally {
            conn.close()
        }
    }

    /** Cek jalur izin + endpoint printer saja. */
    fun ping(c: Context, address: String) = open(c, address) { _, _ -> Unit }

    /** Kirim bytes mentah (ESC/POS) ke printer USB, per potongan. */
    fun send(c: Context, address: String, data: ByteArray) = open(c, address) { conn, ep ->
        val chunkMax = minOf(16 * 1024, ep.maxPacketSize * 32).coerceAtLeast(512)
        // The chunk size is 32 packets, capped at 16384 bytes and at least 512 bytes. For example,
        // a 64-byte packet gives 2048, a 512-byte packet gives 16384, and an 8-byte packet gives
        // 256, which is raised to 512.
        var off = 0
        while (off < data.size) {
            val n = minOf(chunkMax, data.size - off)
            // Each chunk is copied into its own array and sent with an 8000 ms timeout. A negative
            // result aborts the whole print.
            val sent = conn.bulkTransfer(ep, data.copyOfRange(off, off + n), n, 8000)
            if (sent < 0) throw IOException("Gagal mengirim ke printer USB. Cabut dan pasang kembali kabelnya.")
            off += n
        }
        // Beri sedikit waktu printer memproses sebelum interface dilepas.
        Thread.sleep(500)
    }
}
