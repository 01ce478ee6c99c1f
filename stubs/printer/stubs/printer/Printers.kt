// Stand-in for a USB printer, a device: builds the device and attaches it to Robolectric's UsbManager.
package stubs.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.Shadows.shadowOf

object Printers {
  fun bulkOut(address: Int = 1) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)

  fun bulkIn(address: Int = 0x81) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)

  fun usbInterface(id: Int, interfaceClass: Int, vararg endpoints: UsbEndpoint) =
    UsbInterface(id, 0, null, interfaceClass, 1, 2).apply { setEndpoints(endpoints) }

  // A printer-class interface with a bulk OUT endpoint.
  fun printerInterface() = usbInterface(0, UsbConstants.USB_CLASS_PRINTER, bulkIn(), bulkOut())

  // Attaches a device at /dev/bus/usb/001/DDD, whose id is 1000 + DDD.
  fun attach(
    context: Context,
    device: Int,
    vararg interfaces: UsbInterface,
    productName: String? = "Receipt Printer",
    vendorId: Int = 0x04b8,
    productId: Int = 0x0e15,
    granted: Boolean = false,
  ): UsbDevice {
    val configuration = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(interfaces) }
    val name = String.format("/dev/bus/usb/001/%03d", device)
    val usbDevice = UsbDevice.Builder(
      name, vendorId, productId, 0, 0, 0, "Stand-in", productName, "1.0", arrayOf(configuration), "0001",
      false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, granted)
    return usbDevice
  }

  // The system's part of a permission request: the user answers the dialog, and the system sends the
  // module's PendingIntent with the device and the answer.
  fun answerPermissionDialog(context: Context, device: UsbDevice, granted: Boolean) {
    if (granted) context.getSystemService(UsbManager::class.java)!!.grantPermission(device)
    val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
    permissionRequest(context, device)!!.send(context, 0, answer)
    shadowOf(Looper.getMainLooper()).idle()
  }

  // The PendingIntent the module handed to the system for this device, or null if it asked for none.
  fun permissionRequest(context: Context, device: UsbDevice): PendingIntent? {
    val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
    return PendingIntent.getBroadcast(context, device.deviceId, Intent("expo.modules.usbprinter.USB_PERMISSION").setPackage(context.packageName), flags)
  }
}
