/*
 * An Expo native module that lets JavaScript print over USB: it lists attached devices, checks and
 * requests the user's permission, opens one device and writes raw bytes to it. The three fields
 * hold the single open connection, its claimed interface and its bulk OUT endpoint. connectAsync
 * fills them, printAsync reads them, and disconnectAsync or the next connect clears them through
 * disconnectInternal. Callers need permission before connecting and a connection before printing.
 * Each call finds the device again in the manager's current device list, using the deviceId values
 * that listDevices returns.
 */
package expo.modules.usbprinter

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
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean

class UsbPrinterModule : Module() {

  /**
   * connectAsync sets these three fields together and only after every check passes, and
   * disconnectInternal clears them together, so they are all null or all set.
   */
  private var connection: UsbDeviceConnection? = null
  private var claimedInterface: UsbInterface? = null
  private var endpointOut: UsbEndpoint? = null

  /**
   * Returns null when the React context is gone, and every caller treats that as USB being
   * unavailable.
   */
  private fun getUsbManager(): UsbManager? {
    return this.appContext.reactContext?.getSystemService(Context.USB_SERVICE) as? UsbManager
  }

  override fun definition() = ModuleDefinition {
    Name("UsbPrinter")

    // Only checks that the USB system service exists, not that any device is attached.
    Function("isSupported") {
      this.appContext.reactContext?.getSystemService(Context.USB_SERVICE) != null
    }

    Function("listDevices") {
      val usbManager = getUsbManager() ?: return@Function emptyList<Map<String, Any>>()
      usbManager.deviceList.values.map { d -> deviceToMap(d) }
    }

    // Returns false both when no attached device has this id and when the app lacks permission for
    // it.
    Function("hasPermission") { deviceId: Int ->
      val usbManager = getUsbManager() ?: return@Function false
      val device = usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }
      device != null && usbManager.hasPermission(device)
    }

    // Resolves false instead of rejecting when the context, manager or device is missing, and
    // resolves true at once if permission is already held. Otherwise the promise stays pending
    // until the system broadcasts the user's answer to the receiver below.
    AsyncFunction("requestPermissionAsync") { deviceId: Int, promise: Promise ->
      val ctx = this@UsbPrinterModule.appContext.reactContext
      val usbManager = getUsbManager()
      val device = usbManager?.deviceList?.values?.firstOrNull { it.deviceId == deviceId }
      if (ctx == null || usbManager == null || device == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      if (usbManager.hasPermission(device)) {
        promise.resolve(true)
        return@AsyncFunction
      }

      val action = "expo.modules.usbprinter.USB_PERMISSION"
      val done = AtomicBoolean(false)
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          // Only the answer for this device counts, and the flag lets only the first one unregister
          // the receiver and settle the promise, so a repeated delivery cannot resolve it twice.
          @Suppress("DEPRECATION")
          val answered = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
          if (intent.action == action && answered == device && done.compareAndSet(false, true)) {
            try { ctx.unregisterReceiver(this) } catch (_: Exception) {}
            promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
          }
        }
      }
      val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // The device id is the request code, so permission requests for different devices use
      // separate PendingIntents. On API 31+ the intent must be mutable so the system can add the
      // grant extras, and from API 34 a mutable one must be explicit, so it names the app's package.
      val pi = PendingIntent.getBroadcast(ctx, deviceId, Intent(action).setPackage(ctx.packageName), flags)
      // From API 33 a runtime receiver must state whether it is exported, and
      // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        ctx.registerReceiver(receiver, IntentFilter(action))
      }
      // The receiver is registered before this call, so it is already listening when the answer
      // arrives.
      usbManager.requestPermission(device, pi)
    }

    // Work runs on a new thread. Any earlier connection is torn down first, so the module holds at
    // most one device at a time.
    AsyncFunction("connectAsync") { deviceId: Int, promise: Promise ->
      Thread {
        try {
          disconnectInternal()
          val usbManager = getUsbManager()
            ?: throw IllegalStateException("USB is not available on this device")
          val device = usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }
            ?: throw IllegalStateException("USB printer not found — check the cable/adapter")
          if (!usbManager.hasPermission(device)) {
            throw IllegalStateException("USB permission not granted")
          }

          val iface = findPrinterInterface(device)
            ?: throw IllegalStateException("This USB device has no printable (bulk OUT) endpoint")

          val conn = usbManager.openDevice(device)
            ?: throw IllegalStateException("Could not open USB connection to the printer")
          // Passing true for force detaches a kernel driver bound to the interface if necessary.
          // The connection is closed here because the fields are not yet set, so
          // disconnectInternal would not reach it.
          if (!conn.claimInterface(iface.first, true)) {
            conn.close()
            throw IllegalStateException("Could not claim the USB printer interface")
          }

          connection = conn
          claimedInterface = iface.first
          endpointOut = iface.second
          promise.resolve(true)
        } catch (e: Exception) {
          // Leaves the module disconnected after any failure, including one where the previous
          // connection was already dropped.
          disconnectInternal()
          promise.reject("ERR_USB_CONNECT", e.message ?: "Failed to connect to printer", e)
        }
      }.start()
    }

    // The data arrives as base64 text and is sent in chunks of at most 4096 bytes, each with a
    // 5000 ms timeout. For example, 10000 bytes go out as 0–4096, 4096–8192 and 8192–10000, a
    // final chunk of 1808 bytes.
    AsyncFunction("printAsync") { base64Data: String, promise: Promise ->
      Thread {
        try {
          val conn = connection ?: throw IllegalStateException("Not connected to a printer")
          val ep = endpointOut ?: throw IllegalStateException("Not connected to a printer")
          val bytes = Base64.decode(base64Data, Base64.DEFAULT)

          val chunkSize = 4096
          var offset = 0
          while (offset < bytes.size) {
            val end = minOf(offset + chunkSize, bytes.size)
            val chunk = bytes.copyOfRange(offset, end)
            val sent = conn.bulkTransfer(ep, chunk, chunk.size, 5000)
            // A negative result aborts the job, so no later chunks are sent and the promise
            // rejects with ERR_USB_PRINT.
            if (sent < 0) throw IllegalStateException("USB write failed")
            offset = end
          }
          // Wait briefly after the last chunk before resolving.
          Thread.sleep(500)
          promise.resolve(true)
        } catch (e: Exception) {
          promise.reject("ERR_USB_PRINT", e.message ?: "Failed to send data to printer", e)
        }
      }.start()
    }

    // Resolves true even when nothing was connected, because disconnectInternal accepts null
    // fields.
    AsyncFunction("disconnectAsync") { promise: Promise ->
      disconnectInternal()
      promise.resolve(true)
    }
  }

  // Falls back to a generated name when the device reports no usable product name.
  private fun deviceToMap(d: UsbDevice): Map<String, Any> {
    // For example, a blank name with vendor 0x1A2B and product 0x3 becomes "USB Printer
    // 1A2B:0003".
    val name = d.productName?.takeIf { it.isNotBlank() }
      ?: String.format("USB Printer %04X:%04X", d.vendorId, d.productId)
    return mapOf(
      "deviceId" to d.deviceId,
      "name" to name,
      "vendorId" to d.vendorId,
      "productId" to d.productId,
    )
  }

  // Prefer a USB Printer-class interface (class 7) with a bulk OUT endpoint,
  // but fall back to the first interface exposing a bulk OUT endpoint.
  private fun findPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    // A printer-class interface returns as soon as one is found. The fallback keeps only the first
    // bulk OUT match of any class. If interface 0 is vendor-specific and interface 1 is a printer,
    // and both have bulk OUT endpoints, interface 1 wins.
    var fallback: Pair<UsbInterface, UsbEndpoint>? = null
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      for (j in 0 until iface.endpointCount) {
        val ep = iface.getEndpoint(j)
        if (ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
            return iface to ep
          }
          if (fallback == null) fallback = iface to ep
        }
      }
    }
    return fallback
  }

  /**
   * The interface is released before the connection closes. Each step has its own try, so a
   * failure in one still lets the other run and the fields always end null.
   */
  private fun disconnectInternal() {
    try {
      claimedInterface?.let { connection?.releaseInterface(it) }
    } catch (_: Exception) {
    }
    try {
      connection?.close()
    } catch (_: Exception) {
    }
    connection = null
    claimedInterface = null
    endpointOut = null
  }
}
