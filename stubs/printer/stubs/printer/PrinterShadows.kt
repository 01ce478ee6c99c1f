// Stand-in for a USB printer, a device: Robolectric's USB support plus these two shadows, which
// replace the native parts of Android's USB stack.
package stubs.printer

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Keeps what each bulkTransfer writes, per endpoint, instead of the stock shadow's 1 KB pipe.
@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection {
  @Implementation
  fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = intf !in failingClaims

  @Implementation
  fun releaseInterface(intf: UsbInterface): Boolean = true

  @Implementation
  fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    if (endpoint in failingWrites) return -1
    writes.getOrPut(endpoint) { Collections.synchronizedList(mutableListOf()) }.add(buffer.copyOf(length))
    return length
  }

  companion object {
    // The bytes of each write an endpoint received, in order.
    val writes: MutableMap<UsbEndpoint, MutableList<ByteArray>> = Collections.synchronizedMap(WeakHashMap())

    // All the bytes an endpoint received, its writes joined.
    fun received(endpoint: UsbEndpoint): ByteArray = writes[endpoint].orEmpty().fold(ByteArray(0)) { all, write -> all + write }
    // A test may switch the claim of an interface, or the writes to an endpoint, to failure.
    val failingClaims: MutableSet<UsbInterface> = Collections.synchronizedSet(mutableSetOf())
    val failingWrites: MutableSet<UsbEndpoint> = Collections.synchronizedSet(mutableSetOf())
  }
}

// Android's native getDeviceId(name) gives 0 under Robolectric; it is BBB*1000+DDD of /dev/bus/usb/BBB/DDD.
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
  companion object {
    @JvmStatic
    @Implementation
    fun getDeviceId(name: String): Int {
      val (bus, device) = name.split('/').takeLast(2).map { it.toInt() }
      return bus * 1000 + device
    }
  }
}
