package com.norrovel.android.watch

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * GATT client for the watch link. The watch serves SERVICE_UUID with a write characteristic
 * (phone to watch) and a notify characteristic (watch to phone); every message travels as
 * WatchLinkCodec frames that fit the negotiated ATT MTU. One client serves one connection: after
 * onWatchDisconnected, or after disconnect(), a new client is needed.
 *
 * GATT callbacks arrive on a binder thread and are moved to the main thread, where all state
 * lives and the listener is called. send and setVoiceStreaming must be called on the main thread.
 */
@SuppressLint("MissingPermission")
class WatchBleClient(
    private val context: Context,
    private val device: BluetoothDevice,
    private val listener: Listener,
) {
    interface Listener {
        fun onWatchReady(client: WatchBleClient)
        fun onWatchMessage(message: WatchLinkMessage)
        fun onWatchDisconnected()
        fun onWatchError(message: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val reassembler = WatchLinkCodec.Reassembler()
    /**
     * Whole messages waiting to be written, each as its frames. Between messages, ordinary traffic
     * goes ahead of interleaved traffic (voice audio); the frames of one message are never split
     * by another, because the watch reassembles one message at a time.
     */
    private val outgoing = ArrayDeque<ArrayDeque<ByteArray>>()
    private val interleaved = ArrayDeque<ArrayDeque<ByteArray>>()
    private var current: ArrayDeque<ByteArray>? = null
    private var writing = false
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var discovering = false
    private var ready = false
    private var closed = false
    private var sequence = 0
    private val setupTimeout = Runnable { fail("Watch did not respond") }

    /** The ATT MTU agreed with the watch; the BLE default of 23 until the exchange completes. */
    var negotiatedAttMtu: Int = WatchProvisioning.DEFAULT_ATT_MTU
        private set

    fun connect() {
        if (closed || gatt != null) return
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) {
            // Reported after connect() returns, so the owner already holds this client.
            handler.post { fail("Watch connection could not start") }
            return
        }
        // Connecting, the MTU exchange, discovery and the subscription must all finish in time,
        // or the attempt ends with onWatchDisconnected so the owner can retry.
        handler.postDelayed(setupTimeout, SETUP_TIMEOUT_MS)
    }

    /** Ends the link. The listener is not called again after this. */
    fun disconnect() {
        closed = true
        release()
    }

    /**
     * Queues one message and returns whether it was queued; false while the link is not ready or
     * when the payload does not fit one message. With interleaveTraffic the message yields to
     * other queued messages, so a stream of voice audio does not hold back status and text.
     */
    fun send(type: Int, payload: ByteArray = ByteArray(0), interleaveTraffic: Boolean = false): Boolean {
        if (!ready || closed) return false
        val frames = runCatching {
            WatchLinkCodec.fragment(type, sequence, payload, negotiatedAttMtu - ATT_WRITE_HEADER_BYTES)
        }.getOrElse { return false }
        sequence = (sequence + 1) and 0xFFFF
        (if (interleaveTraffic) interleaved else outgoing).addLast(ArrayDeque(frames))
        writeNext()
        return true
    }

    /**
     * Voice needs the short connection interval; otherwise the balanced one spares the watch
     * battery. When streaming ends, voice audio that is still queued is dropped.
     */
    fun setVoiceStreaming(enabled: Boolean) {
        val link = gatt ?: return
        link.requestConnectionPriority(
            if (enabled) BluetoothGatt.CONNECTION_PRIORITY_HIGH else BluetoothGatt.CONNECTION_PRIORITY_BALANCED,
        )
        if (!enabled) interleaved.clear()
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (gatt !== this@WatchBleClient.gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery follows the MTU exchange, or starts at once if it cannot be asked.
                    if (!gatt.requestMtu(MAX_ATT_MTU)) discover(gatt)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    lost()
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (gatt !== this@WatchBleClient.gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) negotiatedAttMtu = mtu.coerceIn(WatchProvisioning.DEFAULT_ATT_MTU, MAX_ATT_MTU)
                discover(gatt)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (gatt !== this@WatchBleClient.gatt) return@post
                val service = gatt.getService(SERVICE_UUID)
                val write = service?.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
                val notify = service?.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
                val descriptor = notify?.getDescriptor(CCCD_UUID)
                if (status != BluetoothGatt.GATT_SUCCESS || write == null || descriptor == null) {
                    fail("Watch link service not found")
                    return@post
                }
                writeCharacteristic = write
                if (!gatt.setCharacteristicNotification(notify, true) || !enableNotifications(gatt, descriptor)) {
                    fail("Watch notifications could not be enabled")
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (gatt !== this@WatchBleClient.gatt || ready) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Watch notifications could not be enabled")
                    return@post
                }
                handler.removeCallbacks(setupTimeout)
                ready = true
                listener.onWatchReady(this@WatchBleClient)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                if (gatt !== this@WatchBleClient.gatt) return@post
                writing = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // The rest of this message is dropped; the watch discards an unfinished message
                    // when the next one starts.
                    current = null
                    listener.onWatchError("Watch write failed ($status)")
                }
                writeNext()
            }
        }

        @Deprecated("Android 13 callback retained for older devices")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The characteristic's value is overwritten by the next notification, so it is copied
            // before leaving this thread.
            @Suppress("DEPRECATION")
            receive(gatt, characteristic.uuid, characteristic.value?.copyOf())
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = receive(gatt, characteristic.uuid, value)
    }

    private fun discover(link: BluetoothGatt) {
        if (discovering) return
        discovering = true
        if (!link.discoverServices()) fail("Watch service discovery could not start")
    }

    private fun enableNotifications(link: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            link.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                link.writeDescriptor(descriptor)
            }
        }

    private fun receive(link: BluetoothGatt, uuid: UUID, value: ByteArray?) {
        if (uuid != NOTIFY_CHARACTERISTIC_UUID || value == null) return
        handler.post {
            if (link !== gatt || closed) return@post
            val message = try {
                reassembler.accept(value)
            } catch (error: IllegalArgumentException) {
                reassembler.reset()
                listener.onWatchError(error.message ?: "Invalid watch frame")
                return@post
            }
            if (message != null) listener.onWatchMessage(message)
        }
    }

    /** Writes the next frame; only one write is in flight at a time. */
    private fun writeNext() {
        if (writing || !ready) return
        val link = gatt ?: return
        val characteristic = writeCharacteristic ?: return
        if (current.isNullOrEmpty()) current = outgoing.removeFirstOrNull() ?: interleaved.removeFirstOrNull()
        val frames = current ?: return
        val frame = frames.removeFirst()
        // Writes without response, when the watch offers them, leave flow control to the stack
        // and carry voice audio faster; onCharacteristicWrite still reports each one.
        val writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            link.writeCharacteristic(characteristic, frame, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                characteristic.writeType = writeType
                characteristic.value = frame
                link.writeCharacteristic(characteristic)
            }
        }
        if (started) {
            writing = true
        } else {
            // The link is dropped after the caller's send returns; until then nothing more is
            // queued.
            ready = false
            handler.post { fail("Watch write could not start") }
        }
    }

    private fun fail(message: String) {
        if (closed) return
        listener.onWatchError(message)
        lost()
    }

    private fun lost() {
        if (closed) return
        closed = true
        release()
        listener.onWatchDisconnected()
    }

    private fun release() {
        handler.removeCallbacks(setupTimeout)
        ready = false
        writing = false
        current = null
        outgoing.clear()
        interleaved.clear()
        reassembler.reset()
        writeCharacteristic = null
        val link = gatt ?: return
        gatt = null
        runCatching { link.disconnect() }
        runCatching { link.close() }
    }

    companion object {
        /** The watch link service; the watch advertises it, which is how pairing finds the watch. */
        val SERVICE_UUID: UUID = UUID.fromString("4e6f7276-0001-4c69-6e6b-57617463680a")

        /** Phone to watch: frames are written here. */
        val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("4e6f7276-0002-4c69-6e6b-57617463680a")

        /** Watch to phone: frames arrive as notifications. */
        val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("4e6f7276-0003-4c69-6e6b-57617463680a")

        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val MAX_ATT_MTU = 517
        /** An ATT write carries 3 bytes of opcode and handle, so a frame holds at most MTU - 3. */
        private const val ATT_WRITE_HEADER_BYTES = 3
        private const val SETUP_TIMEOUT_MS = 45_000L
    }
}
