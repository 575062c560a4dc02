/*
 * Scans for Bluetooth LE devices that advertise heart-rate or cycling services and connects to at
 * most two of them. It confirms through service discovery which measurement characteristics each
 * device really exposes, then enables their notifications one at a time and reports every decoded
 * value through onReading. A device is first a candidate keyed by address, then gets confirmed
 * roles, and closeGatt is the one teardown path that clears every map and schedules a rescan. All
 * state is touched on the main-looper handler, which also runs scan windows, timeouts and rescans.
 */
package com.norrovel.android.watch

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.UUID

/** Connects to up to one heart-rate and one cycling-speed/cadence Bluetooth sensor. */
class WatchFitnessSensorClient(
    private val context: Context,
    private val onReading: (heartRate: Int, cadenceRpm: Int) -> Unit,
) {
    /**
     * One device may hold both roles at once.
     */
    private enum class Role { HEART_RATE, CADENCE }

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every GATT that is connecting or connected; its size is what MAX_SENSOR_CONNECTIONS caps.
     */
    private val gatts = mutableSetOf<BluetoothGatt>()
    /**
     * Filled only after discovery finds at least one measurement characteristic on that GATT.
     */
    private val roles = mutableMapOf<BluetoothGatt, Set<Role>>()
    /**
     * Roles promised by a still-connecting device's advertisement, so another device offering the
     * same role is not also connected meanwhile.
     */
    private val candidateRoles = mutableMapOf<String, Set<Role>>()
    /**
     * At most one pending timeout per GATT; cancelled once every subscription has finished.
     */
    private val connectionTimeouts = mutableMapOf<BluetoothGatt, Runnable>()
    private val pendingSubscriptions = mutableMapOf<BluetoothGatt, ArrayDeque<BluetoothGattCharacteristic>>()
    private var scanning = false
    private var stopped = true
    private var heartRate = 0
    private var cadence = 0
    /**
     * -1 means no crank sample yet, so the first sample only primes the deltas.
     */
    private var previousCranks = -1
    private var previousCrankTime = -1
    /**
     * Kept as one instance so removeCallbacks can find the posted scan-window stop.
     */
    private val stopScan = Runnable { stopScanning() }

    fun start() {
        // Without permissions stopped stays true, so later posted rescans also bail out.
        if (!hasPermissions()) return
        stopped = false
        ensureScanning()
    }

    fun stop() {
        stopped = true
        handler.removeCallbacks(stopScan)
        connectionTimeouts.values.forEach(handler::removeCallbacks)
        connectionTimeouts.clear()
        stopScanning()
        // Copied to a list because closeGatt removes from gatts during iteration.
        gatts.toList().forEach { closeGatt(it, rescan = false) }
    }

    private val scan = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Ignores results once two GATTs are open or when this device already has one.
            if (stopped || gatts.size >= MAX_SENSOR_CONNECTIONS ||
                gatts.any { it.device.address == result.device.address }) return
            val advertised = buildSet {
                val uuids = result.scanRecord?.serviceUuids.orEmpty().map { it.uuid }
                if (HEART_RATE_SERVICE in uuids) add(Role.HEART_RATE)
                if (CYCLING_SERVICE in uuids) add(Role.CADENCE)
            }
            // Roles held or being connected are subtracted: with a strap confirmed, a device
            // advertising both services becomes a cadence-only candidate, while another strap is
            // ignored.
            val assignedRoles = roles.values.flatten().toSet() + candidateRoles.values.flatten()
            val roleCandidates = advertised - assignedRoles
            if (roleCandidates.isEmpty()) return
            // The handler brings the GATT callbacks onto the main thread, where the scan callback,
            // the timeouts and stop() already run, so only that thread touches this client's state.
            val gatt = result.device.connectGatt(
                context,
                false,
                callback,
                BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK,
                handler,
            )
            if (gatt != null) {
                gatts += gatt
                candidateRoles[gatt.device.address] = roleCandidates
                scheduleConnectionTimeout(gatt)
            }
        }

        // Clearing the flag lets the next ensureScanning call try again.
        override fun onScanFailed(errorCode: Int) {
            scanning = false
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                cancelConnectionTimeout(gatt)
                // Rescheduling gives discovery and subscription a fresh CONNECTION_TIMEOUT_MS
                // counted from the connect.
                scheduleConnectionTimeout(gatt)
                if (!gatt.discoverServices()) closeGatt(gatt, rescan = true)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                closeGatt(gatt, rescan = true)
            }
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return closeGatt(gatt, rescan = true)
            val requestedCharacteristics = ArrayDeque<BluetoothGattCharacteristic>()
            // Roles come from what the GATT exposes, which may differ from what it advertised.
            val discoveredRoles = buildSet {
                gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)?.let {
                    add(Role.HEART_RATE); requestedCharacteristics.add(it)
                }
                gatt.getService(CYCLING_SERVICE)?.getCharacteristic(CYCLING_MEASUREMENT)?.let {
                    add(Role.CADENCE); requestedCharacteristics.add(it)
                }
            }
            if (discoveredRoles.isEmpty()) return closeGatt(gatt, rescan = true)
            roles[gatt] = discoveredRoles
            candidateRoles.remove(gatt.device.address)
            pendingSubscriptions[gatt] = requestedCharacteristics
            subscribeNext(gatt)
            // Once both roles are held, scanning stops before its window ends.
            if (roles.values.flatten().toSet().containsAll(Role.entries)) stopScanning()
        }
        // Each successful write advances the queue; a failed one drops the whole device.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return closeGatt(gatt, rescan = true)
            subscribeNext(gatt)
        }
        // Older platforms deliver the bytes on the characteristic, newer ones as a parameter; both
        // reach decode.
        @Deprecated("Android 13 callback retained for older devices")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            decode(characteristic.uuid, characteristic.value)
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) = decode(characteristic.uuid, value)
    }

    private fun ensureScanning() {
        // Rescans posted by closeGatt land here, so this guard makes them do nothing after stop or
        // while two GATTs are open.
        if (stopped || scanning || gatts.size >= MAX_SENSOR_CONNECTIONS || !hasPermissions()) return
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build(),
            ScanFilter.Builder().setServiceUuid(ParcelUuid(CYCLING_SERVICE)).build(),
        )
        // Without a scanner, scanning stays false and a later call retries.
        val scanner = adapter.bluetoothLeScanner ?: return
        scanner.startScan(
            filters,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
            scan,
        )
        scanning = true
        // Restarts the window so the scan lasts SCAN_WINDOW_MS from this start.
        handler.removeCallbacks(stopScan)
        handler.postDelayed(stopScan, SCAN_WINDOW_MS)
    }

    private fun stopScanning() {
        if (!scanning) return
        // The flag is cleared even if stopping the scanner throws.
        runCatching { adapter.bluetoothLeScanner?.stopScan(scan) }
        scanning = false
        handler.removeCallbacks(stopScan)
    }

    /** Enables notifications one characteristic at a time; the next one follows each descriptor write. */
    private fun subscribeNext(gatt: BluetoothGatt) {
        val queue = pendingSubscriptions[gatt] ?: return
        // An empty queue means every notification is on, so the connection timeout is cancelled
        // and the priority set to balanced.
        if (queue.isEmpty()) {
            pendingSubscriptions.remove(gatt)
            cancelConnectionTimeout(gatt)
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            return
        }
        val characteristic = queue.removeFirst()
        // The characteristic is already dequeued, so a missing descriptor ends the device instead
        // of retrying.
        val descriptor = characteristic.getDescriptor(CCCD)
            ?: return closeGatt(gatt, rescan = true)
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            closeGatt(gatt, rescan = true)
            return
        }
        // From TIRAMISU the write returns a status code; earlier the value is set on the
        // descriptor and the write returns a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }
        // A write that never started yields no onDescriptorWrite, so the device is closed instead
        // of waiting for the timeout.
        if (!started) closeGatt(gatt, rescan = true)
    }

    private fun closeGatt(gatt: BluetoothGatt, rescan: Boolean) {
        pendingSubscriptions.remove(gatt)
        cancelConnectionTimeout(gatt)
        candidateRoles.remove(gatt.device.address)
        // Captured before removal to decide which readings to zero.
        val lostRoles = roles.remove(gatt).orEmpty()
        gatts.remove(gatt)
        runCatching { gatt.disconnect() }
        runCatching { gatt.close() }
        // A reading is zeroed only if no remaining connection still supplies that role.
        if (Role.HEART_RATE in lostRoles && roles.values.none { Role.HEART_RATE in it }) heartRate = 0
        if (Role.CADENCE in lostRoles && roles.values.none { Role.CADENCE in it }) {
            cadence = 0
            previousCranks = -1
            // Clearing the crank history makes the next cadence source prime its deltas afresh.
            previousCrankTime = -1
        }
        // Reports after every close, so the listener sees zeroed values at once.
        onReading(heartRate, cadence)
        // ensureScanning rechecks stopped when the delayed call runs.
        if (rescan && !stopped) handler.postDelayed(::ensureScanning, RESCAN_DELAY_MS)
    }

    private fun scheduleConnectionTimeout(gatt: BluetoothGatt) {
        cancelConnectionTimeout(gatt)
        // The runnable closes this GATT and rescans if the connection stalls.
        val timeout = Runnable { closeGatt(gatt, rescan = true) }
        connectionTimeouts[gatt] = timeout
        handler.postDelayed(timeout, CONNECTION_TIMEOUT_MS)
    }

    private fun cancelConnectionTimeout(gatt: BluetoothGatt) {
        connectionTimeouts.remove(gatt)?.let(handler::removeCallbacks)
    }

    /** Parses heart-rate and cycling crank measurements; cadence comes from crank deltas in 1/1024 s ticks. */
    private fun decode(uuid: UUID, value: ByteArray) {
        if (uuid == HEART_RATE_MEASUREMENT && value.size >= 2) {
            // Flag bit 0 clear: 8-bit value at index 1; set: 16-bit little-endian at indices 1 and
            // 2, or 0 if too short.
            heartRate = if ((value[0].toInt() and 0x01) == 0) value[1].toInt() and 0xff
            else if (value.size >= 3) u16(value, 1) else 0
        } else if (uuid == CYCLING_MEASUREMENT && value.size >= 5) {
            val flags = value[0].toInt() and 0xff
            var offset = 1
            // Flag bit 0 set means wheel data precedes the crank data and is skipped.
            if (flags and 0x01 != 0) offset += 6
            // Crank data is read only when flag bit 1 is set and four more bytes exist.
            if (flags and 0x02 != 0 && value.size >= offset + 4) {
                val cranks = u16(value, offset)
                val time = u16(value, offset + 2)
                if (previousCranks >= 0) {
                    // Masking handles counter wraparound: previous 65530 and now 4 gives (4 -
                    // 65530) and 0xffff = 10 cranks.
                    val deltaCranks = (cranks - previousCranks) and 0xffff
                    val deltaTime = (time - previousCrankTime) and 0xffff
                    // Two cranks over 2048 ticks gives 2 * 60 * 1024 / 2048 = 60 rpm; a zero gap
                    // or one over 4096 ticks leaves cadence unchanged.
                    if (deltaTime in 1..4096) cadence = ((deltaCranks * 60 * 1024) / deltaTime).coerceIn(0, 300)
                }
                // History is updated even when the delta was rejected, so the next pair measures
                // from this sample.
                previousCranks = cranks
                previousCrankTime = time
            }
        }
        // A 16-bit heart rate up to 65535 is stored as is and clamped only in the report.
        onReading(heartRate.coerceIn(0, 300), cadence.coerceIn(0, 300))
    }

    /**
     * Below API 31 no runtime check is done here.
     */
    private fun hasPermissions(): Boolean = Build.VERSION.SDK_INT < 31 ||
        (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)

    /** Reads an unsigned little-endian 16-bit value. */
    private fun u16(value: ByteArray, offset: Int): Int =
        (value[offset].toInt() and 0xff) or ((value[offset + 1].toInt() and 0xff) shl 8)

    private companion object {
        // Also limits how many devices can be connecting at once.
        const val MAX_SENSOR_CONNECTIONS = 2
        const val SCAN_WINDOW_MS = 20_000L
        const val CONNECTION_TIMEOUT_MS = 20_000L
        // Wait before a rescan after a device is closed.
        const val RESCAN_DELAY_MS = 5_000L
        val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CYCLING_SERVICE: UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb")
        val CYCLING_MEASUREMENT: UUID = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
