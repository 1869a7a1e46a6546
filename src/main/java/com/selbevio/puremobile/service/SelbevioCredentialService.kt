/*
 * Runs as an Android service that scans for BLE devices advertising one service UUID under three
 * names, connects to the closest one above a signal threshold, and feeds its notifications to
 * KeyExchange. Control moves through EventBus. Scan results feed ScanTracker, and ScanTrackerEvent
 * picks a device. GATT callbacks then return as GattEvent and drive connect, service discovery,
 * enabling notifications, handshake reset and data receipt. Adapter on/off events start and stop
 * scanning, and a GATT error turns the adapter off and back on. UI status goes out as UserEvent.
 */
package com.selbevio.puremobile.service

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.IBinder
import android.os.ParcelUuid
import com.app.util.HexCodec.debugLog
import com.selbevio.puremobile.bluetooth.AdapterStateEvent
import com.selbevio.puremobile.bluetooth.BluetoothState
import com.selbevio.puremobile.bluetooth.DebounceGate
import com.selbevio.puremobile.bluetooth.GattCallbackHandler
import com.selbevio.puremobile.bluetooth.GattEvent
import com.selbevio.puremobile.bluetooth.GattEventType
import com.selbevio.puremobile.bluetooth.GattUuids
import com.selbevio.puremobile.bluetooth.ScanCallbackHandler
import com.selbevio.puremobile.bluetooth.ScanTracker
import com.selbevio.puremobile.bluetooth.ScanTrackerEvent
import com.selbevio.puremobile.bluetooth.UserEvent
import com.selbevio.puremobile.bluetooth.UserEventType
import com.selbevio.puremobile.ble.KeyExchange
import com.selbevio.puremobile.ble.RecentDeviceCache
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

class SelbevioCredentialService(): Service() {
  private val extraKey = "credentialuuid"
  /**
   * RSSI in dBm; a closest result at -75 passes because it is above -82, while -90 does not.
   */
  private val rssiThreshold = -82
  private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
  // Set on a GATT error so the adapter is re-enabled once it reports off
  private var restartAfterDisable = false

  companion object {
    /**
     * Companion flags are static, so other components can read them without binding to the
     * service.
     */
    private var serviceRunning = false
    fun setServiceRunning(status: Boolean) { serviceRunning = status }
    fun isServiceRunning(): Boolean { return serviceRunning }
    private var scanning = false
    fun setScanning(status: Boolean) { scanning = status }
    fun isScanning(): Boolean { return scanning }
    private var connecting = false
    fun setConnecting(status: Boolean) { connecting = status }
    fun isConnecting(): Boolean { return connecting }
  }

  override fun onBind(intent: Intent): IBinder {
    throw UnsupportedOperationException("Not yet implemented")
  }

  override fun onCreate() {
    super.onCreate()
    debugLog("service oncreate")
    setServiceRunning(true)
    EventBus.getDefault().register(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    debugLog("service onstart")
    // Work starts only when the intent carries a byte array under extraKey; a sticky restart with
    // a null intent leaves the service idle.
    val b = intent?.extras?.getByteArray(extraKey)
    b?.let {
      KeyExchange.setPayload(it)
      BluetoothState.init(baseContext)
      // When the adapter is off the user is asked to enable it, and scanning then starts from the
      // adapter-on event.
      if (BluetoothState.getAdapter()!!.isEnabled) {
        startScanning()
      } else {
        EventBus.getDefault().post(UserEvent(UserEventType.ENABLE_BT))
      }
    }
    return START_STICKY
  }

  @Subscribe
  @Throws(InterruptedException::class)
  fun onBtAdapterEvent(e: AdapterStateEvent) {
    if (e.getAdapterOn()) {
      debugLog("adapter on")
      startScanning()
    } else if (!e.getAdapterOn()) {
      debugLog("adapter off")
      stopScanning()
      if (restartAfterDisable) {
        restartAfterDisable = false
        // After the pause, initAdapter re-fetches both adapter and scanner, so the next
        // startScanning uses the new scanner.
        Thread.sleep(300)
        BluetoothState.initAdapter(baseContext)
        BluetoothState.getAdapter()!!.enable()
      } else {
        EventBus.getDefault().post(UserEvent(UserEventType.STOPPED))
      }
    }
  }

  @Subscribe
  fun onBtGattEvent(e: GattEvent) {
    // Any event flagged with errors is treated as an error, whatever its type.
    if (!e.getHasErrors()) {
      when (e.getType()) {
        GattEventType.CONNECTED -> onGattConnected()
        GattEventType.DISCONNECTED -> onGattDisconnected()
        GattEventType.MTU -> onMtuChanged()
        GattEventType.SVC_DISC -> onServicesDiscovered(e.getData() as BluetoothGatt)
        GattEventType.DESC_WRITE -> onDescriptorWritten()
        GattEventType.CHAR_CHANGE -> onCharacteristicChanged(e.getData() as BluetoothGattCharacteristic)
        GattEventType.ERROR -> onGattError()
        else -> {}
      }
    } else {
      onGattError()
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onBtScanTrackerEvent(e: ScanTrackerEvent) {
    // With no candidate, or while a connection is in progress, only RUNNING is reported.
    if (e.getClosestResult() != null && !isConnecting()) {
      // Devices that RecentDeviceCache reports as recent are skipped.
      if (!RecentDeviceCache.isRecent(e.getClosestResult()!!.device)) {
        debugLog("closest device: " + e.getClosestResult()!!.device.address)
        if (e.getClosestResult()!!.rssi > rssiThreshold) {
          // When DebounceGate refuses, the device is reported as IN_RANGE instead of connected.
          if (DebounceGate.instance.tryConsume()) {
            connectToDevice(e.getClosestResult()!!.device)
          } else {
            EventBus.getDefault().post(UserEvent(UserEventType.IN_RANGE))
          }
        }
      } else {
        EventBus.getDefault().post(UserEvent(UserEventType.RUNNING))
      }
    } else {
      EventBus.getDefault().post(UserEvent(UserEventType.RUNNING))
    }
  }

  @Subscribe
  fun onScanResult(r: ScanResult) {
    // Only negative RSSI values are recorded; 0 or above is dropped.
    if (r.rssi < 0) {
      debugLog("scanresult: " + r.device.name + " " + r.rssi)
      ScanTracker.instance.recordResult(r)
    }
  }

  override fun onDestroy() {
    debugLog("service ondestroy")
    stopScanning()
    // Clears tracked results so a later instance starts without stale candidates.
    ScanTracker.instance.getResults().clear()
    BluetoothState.unregister(baseContext)
    EventBus.getDefault().unregister(this)
    setServiceRunning(false)
    setConnecting(false)
    super.onDestroy()
  }

  private fun startScanning() {
    // The guard keeps startScan from being called twice with the same callback.
    if (!isScanning()) {
      debugLog("start finding")
      setScanning(true)
      // The filters combine as OR; each requires the exact name and the service UUID.
      BluetoothState.getScanner()!!.startScan(
        listOf(
          buildScanFilter("ISNS"),
          buildScanFilter("ETHS"),
          buildScanFilter("AMAG")
        ),
        scanSettings,
        ScanCallbackHandler.instance
      )
      ScanTracker.instance.startPurgeTimer()
    }
  }

  private fun stopScanning() {
    debugLog("stop finding")
    setScanning(false)
    ScanTracker.instance.stopPurgeTimer()
    // The ?. is needed because reset may already have dropped the scanner.
    BluetoothState.getScanner()?.stopScan(ScanCallbackHandler.instance)
  }

  private fun buildScanFilter(name: String): ScanFilter {
    return ScanFilter.Builder()
      .setDeviceName(name)
      .setServiceUuid(ParcelUuid.fromString(GattUuids.getServiceUuid()))
      .build()
  }

  private fun closeGatt() {
    BluetoothState.getGatt()?.close()
    // The handle is closed before the reference is cleared so it is released.
    BluetoothState.clearConnection()
  }

  private fun connectToDevice(d: BluetoothDevice) {
    // The connecting flag is set before scanning stops so later tracker events are ignored.
    if (!isConnecting()) {
      debugLog("connect")
      setConnecting(true)
      stopScanning()
      EventBus.getDefault().post(UserEvent(UserEventType.CONNECTING))
      BluetoothState.setDevice(d)
      // autoConnect false makes this a direct connection attempt.
      BluetoothState.setGatt(BluetoothState.getDevice()!!.connectGatt(baseContext, false, GattCallbackHandler.instance))
    }
  }

  private fun onGattConnected() {
    debugLog("connected")
    // The discovery result returns as a SVC_DISC event.
    BluetoothState.getGatt()!!.discoverServices()
  }

  private fun onGattDisconnected() {
    debugLog("disconnected")
    setConnecting(false)
    closeGatt()
    // Scanning resumes so the next device can be picked up.
    startScanning()
  }

  private fun onMtuChanged() {

  }

  private fun onServicesDiscovered(gatt: BluetoothGatt) {
    debugLog("svcs discovered")
    // If the service is missing nothing happens, and the link stays open without notifications.
    gatt.getService (
      UUID.fromString(GattUuids.getServiceUuid())
    )?.let {
      val chrc = it.getCharacteristic(
        UUID.fromString(GattUuids.getCharacteristicUuid())
      )
      BluetoothState.getCharacteristicCache()[GattUuids.getCharacteristicUuid()] = chrc
      // Writes to this characteristic go out without waiting for an acknowledgement.
      chrc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      // Completion of the descriptor write comes back as DESC_WRITE.
      GattCallbackHandler.instance.enableNotifications(chrc, gatt)
    }
  }

  private fun onDescriptorWritten() {
    debugLog("descr written")
    // Handshake state is reset once notifications are on, before any data arrives.
    KeyExchange.resetHandshake()
  }

  private fun onCharacteristicChanged(gch: BluetoothGattCharacteristic) {
    debugLog("notification")
    KeyExchange.onDataReceived(gch.value)
  }

  private fun onGattError() {
    debugLog("error")
    setConnecting(false)
    EventBus.getDefault().post(UserEvent(UserEventType.ERROR))
    closeGatt()
    // The flag is set before disable so that the off event re-enables the adapter instead of
    // posting STOPPED.
    restartAfterDisable = true
    BluetoothState.getAdapter()!!.disable()
  }
}
