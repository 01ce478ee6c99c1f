/*
 * Drives the UsbPrinter module through ModuleHost by its JavaScript function names, against
 * printers attached to Robolectric's UsbManager. It checks results through the settled JsPromise
 * and the bytes each bulk OUT endpoint recorded. Every test builds fresh endpoints and interfaces,
 * so the per-endpoint writes and the failure sets, which live in a companion object and outlive a
 * test, keep results of different tests apart. Async calls block in await until the module
 * settles, so the permission tests start a call, answer the dialog, and only then wait.
 */
package expo.modules.usbprinter

import android.app.PendingIntent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import expo.modules.kotlin.JsPromise
import expo.modules.kotlin.ModuleHost
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.printer.Printers
import stubs.printer.ShadowPrinterConnection

@RunWith(RobolectricTestRunner::class)
class UsbPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(app)

  /**
   * Synchronous functions hand back their value directly, with no promise.
   */
  private fun call(name: String, vararg args: Any?) = host.call("UsbPrinter", name, *args)

  /**
   * Waits up to ten seconds for the module to settle the promise and fails the test if it does
   * not.
   */
  private fun callAsync(name: String, vararg args: Any?) = host.callAsync("UsbPrinter", name, *args).await()

  private fun print(data: ByteArray) = callAsync("printAsync", Base64.getEncoder().encodeToString(data))

  /**
   * JsPromise.toString gives "rejected CODE: MESSAGE" only when a code was set, so a resolved
   * promise fails this check.
   */
  private fun assertRejected(code: String, message: String?, promise: JsPromise) =
    assertEquals("rejected $code: $message", promise.toString())

  /**
   * A one-byte print shows whether a session is open: with none, the module rejects with this code
   * and message.
   */
  private fun assertNotConnected() = assertRejected("ERR_USB_PRINT", "Not connected to a printer", print(byteArrayOf(1)))

  /**
   * The size of each bulkTransfer to this endpoint, in order; empty when the endpoint got none.
   */
  private fun writeSizes(endpoint: UsbEndpoint) =
    ShadowPrinterConnection.writes[endpoint].orEmpty().map { it.size }

  /**
   * Device 9, id 1009, is granted up front, so connectAsync needs no dialog and must resolve true.
   */
  private fun connectedPrinter(): UsbEndpoint {
    val endpoint = Printers.bulkOut()
    val printer = Printers.attach(app, 9, Printers.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, endpoint), granted = true)
    assertEquals(true, callAsync("connectAsync", printer.deviceId).value)
    return endpoint
  }

  @Test
  fun isSupportedWhenTheAppHasTheUsbService() {
    assertEquals(true, call("isSupported"))
  }

  @Test
  fun listDevicesNamesEachDeviceAndMakesANameFromItsIdsWhenItHasNone() {
    Printers.attach(app, 1, Printers.printerInterface())
    // A blank product name counts as none: the name is built from the ids in four uppercase hex
    // digits, 0x4b8 and 0xe15 giving "04B8:0E15".
    Printers.attach(app, 2, Printers.printerInterface(), productName = " ", vendorId = 0x4b8, productId = 0xe15)
    Printers.attach(app, 3, Printers.printerInterface(), productName = null, vendorId = 0xabc, productId = 1)
    // Sorting by id keeps the check from relying on the order listDevices returns.
    val devices = (call("listDevices") as List<*>).sortedBy { (it as Map<*, *>)["deviceId"] as Int }
    assertEquals(
      listOf(
        mapOf("deviceId" to 1001, "name" to "Receipt Printer", "vendorId" to 0x4b8, "productId" to 0xe15),
        mapOf("deviceId" to 1002, "name" to "USB Printer 04B8:0E15", "vendorId" to 0x4b8, "productId" to 0xe15),
        mapOf("deviceId" to 1003, "name" to "USB Printer 0ABC:0001", "vendorId" to 0xabc, "productId" to 1),
      ),
      devices,
    )
  }

  @Test
  fun hasPermissionOnlyForAnAttachedDeviceWhosePermissionIsGranted() {
    val granted = Printers.attach(app, 1, Printers.printerInterface(), granted = true)
    val notGranted = Printers.attach(app, 2, Printers.printerInterface())
    // 1003 is the id device 3 would have, but none is attached, so the module must answer false.
    assertEquals(listOf(true, false, false), listOf(granted.deviceId, notGranted.deviceId, 1003).map { call("hasPermission", it) })
  }

  @Test
  fun requestPermissionAsyncResolvesOnceWithTheUsersAnswer() {
    val printer = Printers.attach(app, 1, Printers.printerInterface())
    val promise = host.callAsync("UsbPrinter", "requestPermissionAsync", printer.deviceId)
    // From API 34 the system refuses a mutable PendingIntent whose intent is implicit.
    val request = shadowOf(Printers.permissionRequest(app, printer))
    // The lookup uses the module's request code, action and package with FLAG_NO_CREATE, so it
    // finds the PendingIntent only if the module created one.
    assertFalse(PendingIntent.isNewMutableDisallowedImplicitPendingIntent(request.flags, request.savedIntent, false))
    Printers.answerPermissionDialog(app, printer, granted = true)
    // This denying answer arrives after the promise is settled and must not change its result; it
    // also revokes nothing, so permission stays granted.
    Printers.answerPermissionDialog(app, printer, granted = false)
    assertEquals(true, promise.await().value)
    assertEquals(true, call("hasPermission", printer.deviceId))
  }

  @Test
  fun requestPermissionAsyncForAnUnknownDeniedOrGrantedDevice() {
    // No device is attached yet, so 1001 is unknown; since callAsync awaits with no dialog
    // answered, the module must resolve false on its own.
    assertEquals(false, callAsync("requestPermissionAsync", 1001).value)

    val denied = Printers.attach(app, 2, Printers.printerInterface())
    val promise = host.callAsync("UsbPrinter", "requestPermissionAsync", denied.deviceId)
    Printers.answerPermissionDialog(app, denied, granted = false)
    assertEquals(false, promise.await().value)

    val granted = Printers.attach(app, 3, Printers.printerInterface(), granted = true)
    assertEquals(true, callAsync("requestPermissionAsync", granted.deviceId).value)
    // A device already granted resolves true at once, and no PendingIntent for it exists.
    assertNull(Printers.permissionRequest(app, granted))
  }

  @Test
  fun connectAsyncClaimsThePrinter() {
    connectedPrinter()
  }

  @Test
  fun connectAsyncPrefersThePrinterClassElseTheFirstBulkOutInterface() {
    val vendorOut = Printers.bulkOut()
    val printerOut = Printers.bulkOut()
    val printer = Printers.attach(
      app, 1,
      Printers.usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, vendorOut),
      Printers.usbInterface(1, UsbConstants.USB_CLASS_PRINTER, printerOut),
      granted = true,
    )
    // Interface 0 is vendor-class yet has a bulk OUT endpoint; the printer-class interface 1 still
    // wins, so the byte lands on printerOut.
    callAsync("connectAsync", printer.deviceId)
    print(byteArrayOf(1))
    assertEquals(listOf(emptyList(), listOf(1)), listOf(writeSizes(vendorOut), writeSizes(printerOut)))

    val firstOut = Printers.bulkOut()
    val secondOut = Printers.bulkOut()
    val other = Printers.attach(
      app, 2,
      Printers.usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, Printers.bulkIn()),
      Printers.usbInterface(1, UsbConstants.USB_CLASS_VENDOR_SPEC, firstOut),
      Printers.usbInterface(2, UsbConstants.USB_CLASS_VENDOR_SPEC, secondOut),
      granted = true,
    )
    // Connecting again replaces the earlier session; interface 0 has only a bulk IN endpoint and
    // is skipped, so interface 1, the first with bulk OUT, is used.
    callAsync("connectAsync", other.deviceId)
    print(byteArrayOf(1))
    assertEquals(listOf(listOf(1), emptyList()), listOf(writeSizes(firstOut), writeSizes(secondOut)))
  }

  @Test
  fun connectAsyncRejectsAndDropsTheEarlierSession() {
    // Each case fails a different check: no bulk OUT endpoint, no permission, an id with no device
    // (no device 4 is attached, so 1004), and a claim the shadow refuses.
    val noBulkOut = Printers.attach(app, 1, Printers.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, Printers.bulkIn()), granted = true)
    val notGranted = Printers.attach(app, 2, Printers.printerInterface())
    val claimFails = Printers.printerInterface()
    ShadowPrinterConnection.failingClaims.add(claimFails)
    val unclaimable = Printers.attach(app, 3, claimFails, granted = true)
    val cases = listOf(
      noBulkOut.deviceId to "This USB device has no printable (bulk OUT) endpoint",
      notGranted.deviceId to "USB permission not granted",
      1004 to "USB printer not found — check the cable/adapter",
      unclaimable.deviceId to "Could not claim the USB printer interface",
    )
    for ((deviceId, message) in cases) {
      // A good session opened before each failure lets assertNotConnected show that the failed
      // connect dropped it.
      connectedPrinter()
      assertRejected("ERR_USB_CONNECT", message, callAsync("connectAsync", deviceId))
      assertNotConnected()
    }
  }

  @Test
  fun printAsyncWritesTheDecodedBytesIn4096ByteChunks() {
    val endpoint = connectedPrinter()
    val data = ByteArray(10000) { it.toByte() }
    assertEquals(true, print(data).value)
    // 10000 bytes split as 4096 + 4096 + 1808, the last chunk holding the remainder.
    assertEquals(listOf(4096, 4096, 1808), writeSizes(endpoint))
    assertArrayEquals(data, ShadowPrinterConnection.received(endpoint))
  }

  @Test
  fun printAsyncRejectsWhenNotConnectedOnBadBase64AndOnAFailedWrite() {
    assertNotConnected()
    val endpoint = connectedPrinter()
    // A session is open here, so this rejection comes from decoding the text, not from a missing
    // connection.
    assertRejected("ERR_USB_PRINT", "bad base-64", callAsync("printAsync", "#not base64#"))
    ShadowPrinterConnection.failingWrites.add(endpoint)
    // The shadow now returns -1 for this endpoint's bulkTransfer, which the module turns into this
    // rejection.
    assertRejected("ERR_USB_PRINT", "USB write failed", print(byteArrayOf(1)))
  }

  @Test
  fun disconnectAsyncEndsTheSession() {
    connectedPrinter()
    // After disconnectAsync resolves true, printing rejects as if no connect had happened.
    assertEquals(true, callAsync("disconnectAsync").value)
    assertNotConnected()
  }
}
