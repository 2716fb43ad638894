/*
 * Robolectric tests of printing, from a bridge call on the page to the bytes a printer receives.
 * Two shadows capture the output: RecordingUsbConnection collects every bulk transfer in a shared
 * buffer, and RecordingPrintManager records the job name given to the system print dialog. Before
 * each test the Bluetooth permission is granted, the adapter is turned on and both recorders are
 * reset. A print starts from a bridge call; answerJs then answers the page's evaluateJavascript
 * with paper geometry JSON, and idleUntil waits for the toast that ends the background send.
 */
package id.milelor.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Records what reaches a USB printer; the stock shadow blocks past 1024 bytes. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Only the first length bytes are recorded, and returning length tells the sender the
        // whole chunk went through.
        sent.write(buffer, 0, length); return length
    }
    /**
     * The buffer is shared by all tests, which is why bluetooth() resets it.
     */
    companion object { val sent = ByteArrayOutputStream() }
}

/** Records the job handed to Android's print dialog. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? { job = name; return null }
    companion object { var job: String? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class, RecordingPrintManager::class])
class PrintTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "00:11:22:33:44:55"
    /**
     * 384 dots wide is 48 bytes of 8 dots, the row width assertReceipt expects; 100 rows fill one
     * 64-row strip and part of a second.
     */
    private val paper = """{"x":0,"y":0,"w":384,"h":100}"""

    @get:Rule val site = SiteRule()

    @Before fun bluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        RecordingUsbConnection.sent.reset(); RecordingPrintManager.job = null
    }

    /**
     * The activity is fully set up before the call, so its WebView and bridge exist.
     */
    private fun print(bridgeCall: (MainActivity.Bridge) -> Unit = { it.printPage() }): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridgeCall(bridgeOf(a))
        return a
    }

    /** 58 mm: init, raster header 48 bytes wide, strips of 64 rows; feed and cut at the end. */
    private fun assertReceipt(b: ByteArray) {
        // The first 10 bytes are 2 for init and an 8-byte strip header; width 48 and height 64
        // each come as a low byte and then a high byte.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 64, 0), b.copyOf(10))
        // The fixed 6-byte tail, whatever the page height.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 0), b.copyOfRange(b.size - 6, b.size))
    }

    @Test fun printPageSendsTheReceiptToTheBluetoothPrinter() {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(adapter).setBondedDevices(setOf(device))
        PrinterConfig(address = mac, name = "RPP02").save(app)
        val got = ByteArrayOutputStream()
        // The reader thread copies what the app writes to the socket into got; the IOException it
        // gets when the stream closes is ignored.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val reader = Thread { try { sink.copyTo(got) } catch (_: IOException) {} }.apply { start() }
        val a = print()
        answerJs(webOf(a), paper)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Struk dikirim ke printer." }
        // Waits at most 5 seconds for the reader to finish copying before the bytes are checked.
        reader.join(5000)
        assertReceipt(got.toByteArray())
    }

    @Test fun printPageSendsTheReceiptToTheUsbPrinter() {
        val usb = usbDevice(printerInterface())
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(usb, true)
        // The saved address is derived from the same device, so the app finds this printer among
        // the attached ones.
        PrinterConfig(address = UsbPrinter.addressOf(usb)).save(app)
        val a = print()
        answerJs(webOf(a), paper)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Struk dikirim ke printer." }
        assertReceipt(RecordingUsbConnection.sent.toByteArray())
    }

    @Test fun printGuards() {
        // auto off: no capture, a toast
        PrinterConfig(address = mac, auto = false).save(app)
        // autoPrint rather than printPage, because the auto switch only guards automatic prints.
        var a = print { it.autoPrint() }
        assertEquals("Cetak otomatis mati. Tekan Cetak bila ingin mencetak.", ShadowToast.getTextOfLatestToast())
        // The page is told through evaluateJavascript; only the marker text in the script is
        // checked.
        assertTrue(shadowOf(webOf(a)).lastEvaluatedJavascript.contains("apk-printer-saved"))
        // no .paper: Android's print dialog
        answerJs(webOf(print()), null)
        assertEquals("MileLor", RecordingPrintManager.job)
        // printer not paired: toast and settings
        a = print(); answerJs(webOf(a), paper)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("belum dipasangkan"))
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // no printer chosen: settings
        app.getSharedPreferences("printer", 0).edit().clear().commit()
        a = print { it.autoPrint() }; answerJs(webOf(a), paper)
        assertEquals("Pilih printer dulu di Pengaturan printer.", ShadowToast.getTextOfLatestToast())
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Bluetooth off: toast, nothing started
        PrinterConfig(address = mac).save(app); shadowOf(adapter).setEnabled(false)
        a = print(); answerJs(webOf(a), paper)
        assertEquals("Bluetooth mati. Nyalakan dulu.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        // no Bluetooth permission: asked for
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        a = print(); answerJs(webOf(a), paper)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun encodeSetsABitForABlackPixelOnly() {
        val page = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); setPixel(0, 0, Color.BLACK) }
        // With feed 0 and no cut the 6-byte tail is not written: 2 + 8 + 2 = 12 bytes.
        val b = BtPrinter.encode(page, PrinterConfig(feed = 0, cut = false))
        // A 16-dot row packs into two bytes; the black pixel at x 0 is the high bit of the first
        // byte, and white pixels are 0 bits.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0), b.copyOfRange(10, 12))
        assertEquals(12, b.size)
    }

    @Test fun toJobSizesFromMmScaleAndPaperAndCopies() {
        val src = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        // 40 mm at 8 dots/mm = 320 dots wide, so 160 rows; 58 mm paper is 48 bytes a row
        val one = 2 + 3 * 8 + 160 * 48 + 6
        // One copy is 2 + 24 + 7680 + 6 = 7712 bytes; 160 rows need three 64-row strips, each with
        // its 8-byte header.
        assertEquals(2 * one, BtPrinter.toJob(src, 40.0, PrinterConfig(copies = 2)).size)
        // scale 50 halves it: 80 rows; 80 mm paper is 72 bytes a row
        val job = BtPrinter.toJob(src, 40.0, PrinterConfig(paperMm = 80, scale = 50))
        // 80 rows make two strips, 64 and 16: 2 + 16 + 5760 + 6 = 5784.
        assertEquals(2 + 2 * 8 + 80 * 72 + 6, job.size)
        // Byte 6 is the low width byte of the first strip header, after 2 init bytes and 4 header
        // bytes.
        assertEquals(72, job[6].toInt())
    }

    @Test fun findEndpointPrefersThePrinterInterfacesBulkOut() {
        // The vendor interface has an OUT endpoint too, so the result shows that interface class 7
        // wins.
        val vendor = UsbInterface(0, 0, "vendor", 255, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x02, 2, 64, 0))) }
        val printer = UsbInterface(1, 0, "printer", 7, 1, 2)
            .apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x03, 2, 64, 0))) }
        val (itf, ep) = UsbPrinter.findEndpoint(usbDevice(vendor, printer))!!
        assertEquals(7, itf.interfaceClass)
        assertEquals(0x03, ep.address)
    }
}
