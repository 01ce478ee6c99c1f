// The start: attaches a stand-in printer, loads the module through the stand-in host and calls its
// jobs as the app's JavaScript does. Robolectric runs it; surefire picks it only when named:
//   mvn -q test -Dtest=UsbPrinterExample -Dfile=PATH
package example

import android.hardware.usb.UsbConstants
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.printer.Printers
import stubs.printer.ShadowPrinterConnection

@RunWith(RobolectricTestRunner::class)
class UsbPrinterExample {
  @Test
  fun run() {
    // The path comes from the system property that -Dfile sets; without it the run stops before
    // any device is attached.
    val file = File(System.getProperty("file") ?: error("name a file to print: -Dfile=PATH"))
    val app = RuntimeEnvironment.getApplication()
    val endpoint = Printers.bulkOut()
    // Device 5 sits at /dev/bus/usb/001/005, so its id is 1005; its one printer-class interface
    // has only the bulk OUT endpoint kept above, and no permission is granted yet.
    val printer = Printers.attach(app, 5, Printers.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, endpoint))
    val id = printer.deviceId
    val host = ModuleHost(app)

    println("isSupported() -> ${host.call("UsbPrinter", "isSupported")}")
    println("listDevices() -> ${host.call("UsbPrinter", "listDevices")}")
    println("hasPermission($id) -> ${host.call("UsbPrinter", "hasPermission", id)}")
    // The promise stays unsettled until the dialog is answered on the next line, so awaiting it
    // first would fail after ten seconds.
    val permission = host.callAsync("UsbPrinter", "requestPermissionAsync", id)
    Printers.answerPermissionDialog(app, printer, granted = true)
    println("requestPermissionAsync($id) -> ${permission.await()}")
    println("connectAsync($id) -> ${host.callAsync("UsbPrinter", "connectAsync", id).await()}")
    val data = file.readBytes()
    val base64 = Base64.getEncoder().encodeToString(data)
    println("printAsync(<Base64 of $file>) -> ${host.callAsync("UsbPrinter", "printAsync", base64).await()}")
    println("disconnectAsync() -> ${host.callAsync("UsbPrinter", "disconnectAsync").await()}")

    // Writes are kept per endpoint, so these are only the ones this printer received.
    val writes = ShadowPrinterConnection.writes[endpoint].orEmpty()
    val received = ShadowPrinterConnection.received(endpoint)
    // contentEquals compares the joined writes with the file's bytes, so how the module chunked
    // them does not matter.
    println("the printer received ${received.size} bytes in ${writes.size} writes, the file's bytes: ${received.contentEquals(data)}")
    println(String(received))
  }
}
