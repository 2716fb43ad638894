/*
 * Robolectric tests of SettingsActivity. One fills the list with a paired Bluetooth printer and an
 * attached USB printer, clicks the USB option, the 80 mm width and Simpan, then checks the stored
 * config, the pending backup flag and that the screen closes. The other saves a USB address with
 * no device attached and expects the connection test to toast the reason.
 */
package id.milelor.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbManager
import android.widget.Button
import android.widget.RadioButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Matches by text prefix, since option labels also carry a second line of detail.
     */
    private fun click(a: SettingsActivity, text: String) =
        viewsOf(a).first { it is Button && it.text.startsWith(text) }.performClick()

    @Test fun picksAUsbPrinterAndPaperAndSaves() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bt = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(bt).setEnabled(true)
        val paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("RPP02") }
        shadowOf(bt).setBondedDevices(setOf(paired))
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(usbDevice(printerInterface()), true)

        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val options = viewsOf(a).filterIsInstance<RadioButton>().map { it.text.toString() }
        assertTrue(options.any { it.startsWith("RPP02\n00:11:22:33:44:55") })
        assertTrue(options.any { it.startsWith("USB · POS58") })
        click(a, "USB · POS58"); click(a, "80 mm"); click(a, "Simpan")

        val cfg = PrinterConfig.load(app)
        // The saved address is built from the vendor and product ids in usbDevice, 1046 and 20497.
        assertEquals("usb:1046:20497", cfg.address)
        assertEquals(80, cfg.paperMm)
        // Saving marks the config as not yet backed up; the argument is the app version passed to
        // backupState.
        assertTrue(JSONObject(PrinterConfig.backupState(app, "1.0").toString()).getBoolean("pending"))
        assertTrue(a.isFinishing)
    }

    @Test fun connectionTestToastsTheReason() {
        // No device with ids 1 and 2 is attached, so ping fails without asking for Bluetooth.
        PrinterConfig(address = "usb:1:2").save(app)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(a, "Tes koneksi")
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("Gagal tersambung: Printer USB tidak terdeteksi") }
    }
}
