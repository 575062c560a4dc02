package com.norrovel.stubwatch

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import com.norrovel.android.protocol.MessagePackCodec
import com.norrovel.android.watch.WatchBleClient
import com.norrovel.android.watch.WatchLinkCodec
import com.norrovel.android.watch.WatchLinkMessage
import com.norrovel.android.watch.WatchMessageType
import com.norrovel.android.watch.WatchProvisioning
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * A plain stand-in for the watch, the device end of the BLE link, played through Robolectric's
 * Bluetooth shadows. It serves the link service (write and notify characteristics) on the device
 * at address; when the phone connects it accepts the connection, and once the phone has enabled
 * notifications it sends HELLO. It reassembles what the phone writes into WatchLinkCodec
 * messages (kept in received); a PROVISION is answered with PROVISIONED carrying the profile key
 * it was given, then a WATCH_STATUS with battery. send(type, payload) plays any other message,
 * sendMap a MessagePack one, speak a stretch of voice audio.
 */
class StandInWatch(adapter: BluetoothAdapter, address: String, private val battery: Int = 76) {
  val received = mutableListOf<WatchLinkMessage>()
  var provisioning: WatchProvisioning? = null
    private set
  private val reassembler = WatchLinkCodec.Reassembler()
  private val notify = BluetoothGattCharacteristic(
    WatchBleClient.NOTIFY_CHARACTERISTIC_UUID,
    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
    BluetoothGattCharacteristic.PERMISSION_READ,
  ).apply {
    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
  }
  private var gatt: BluetoothGatt? = null
  private var phone: BluetoothGattCallback? = null
  private var sequence = 0

  init {
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setGattConnectionInterceptor { link -> accept(address, link) }
  }

  private fun accept(address: String, link: BluetoothGatt) {
    val shadow = shadowOf(link) as ShadowBluetoothGatt
    val service = BluetoothGattService(WatchBleClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(
      BluetoothGattCharacteristic(
        WatchBleClient.WRITE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
      ),
    )
    service.addCharacteristic(notify)
    shadow.addDiscoverableService(service)
    shadow.allowCharacteristicNotification(notify)
    val callback = shadow.gattCallback
    gatt = link
    phone = callback
    // The phone's callback sees everything; the watch listens in on its writes.
    shadow.setGattCallback(object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = callback.onConnectionStateChange(gatt, status, newState)
      override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = callback.onMtuChanged(gatt, mtu, status)
      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = callback.onServicesDiscovered(gatt, status)
      override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        callback.onDescriptorWrite(gatt, descriptor, status)
        send(WatchMessageType.HELLO)
      }
      override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION")
        val frame = characteristic.value.copyOf()
        // The phone's GATT client takes one operation at a time, from its main thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "the phone wrote to the watch off its main thread" }
        callback.onCharacteristicWrite(gatt, characteristic, status)
        reassembler.accept(frame)?.let(::receive)
      }
    })
    shadow.notifyConnection(address)
  }

  private fun receive(message: WatchLinkMessage) {
    received += message
    if (message.type == WatchMessageType.PROVISION) {
      val profile = WatchProvisioning.decode(message.payload)
      provisioning = profile
      send(WatchMessageType.PROVISIONED, profile.profileKey.toByteArray())
      send(WatchMessageType.WATCH_STATUS, byteArrayOf(battery.toByte()))
    }
  }

  /** Sends one message to the phone as notifications of the link's notify characteristic. */
  fun send(type: Int, payload: ByteArray = ByteArray(0)) {
    val link = gatt ?: return
    for (frame in WatchLinkCodec.fragment(type, sequence, payload, WatchProvisioning.DEFAULT_ATT_MTU - 3)) {
      phone?.onCharacteristicChanged(link, notify, frame)
    }
    sequence = (sequence + 1) and 0xFFFF
  }

  /** Sends a MessagePack map of version 1 and fields, as the watch's motion, action and route messages go. */
  fun sendMap(type: Int, vararg fields: Pair<String, Any?>) = send(type, MessagePackCodec.packMap(mapOf("version" to 1, *fields)))

  /** Sends samples of a 16 kHz tone as VOICE_INPUT_PCM (PCM16LE), in messages of 20 ms. */
  fun speak(samples: Int) {
    val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(samples) { pcm.putShort((sin(it * 0.15) * 8000).toInt().toShort()) }
    pcm.array().toList().chunked(640).forEach { send(WatchMessageType.VOICE_INPUT_PCM, it.toByteArray()) }
  }

  private companion object {
    val CCCD: java.util.UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}
