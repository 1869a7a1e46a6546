/*
 * Keeps one process-wide copy of the Bluetooth adapter, its LE scanner, the connected device, its
 * GATT handle and a map of characteristics keyed by UUID string. init registers the adapter-state
 * receiver and then fetches the adapter. initAdapter can also be called alone to refresh the
 * adapter without registering again. clearConnection ends a link, reset drops everything but the
 * cache, and unregister resets before removing the receiver.
 */
package com.selbevio.puremobile.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context

object BluetoothState {
  private var adapter: BluetoothAdapter? = null
  private var scanner: BluetoothLeScanner? = null
  private var device: BluetoothDevice? = null
  private var gatt: BluetoothGatt? = null
  /**
   * Keyed by characteristic UUID string; only clearConnection empties it.
   */
  private val characteristicCache = HashMap<String, BluetoothGattCharacteristic>()

  fun init(context: Context) {
    AdapterStateReceiver.instance.register(context)
    initAdapter(context)
  }

  fun initAdapter(context: Context) {
      this.adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
      // The !! throws if the device has no Bluetooth adapter, and the scanner comes back null
      // while Bluetooth is off.
      this.scanner = this.adapter!!.bluetoothLeScanner
  }

  fun unregister(context: Context) {
    reset()
    context.unregisterReceiver(AdapterStateReceiver.instance)
  }

  fun clearConnection() {
    device = null
    gatt = null
    characteristicCache.clear()
  }

  // Drops adapter, scanner and connection; the characteristic cache is kept
  fun reset() {
    adapter = null
    scanner = null
    device = null
    gatt = null
  }

  fun getAdapter(): BluetoothAdapter? {
    return adapter
  }

  fun getScanner(): BluetoothLeScanner? {
    return scanner
  }

  fun getDevice(): BluetoothDevice? {
    return device
  }

  fun setDevice(device: BluetoothDevice?) {
    BluetoothState.device = device
  }

  fun getGatt(): BluetoothGatt? {
    return gatt
  }

  fun setGatt(gatt: BluetoothGatt?) {
    BluetoothState.gatt = gatt
  }

  /**
   * Returns the live map, so callers' writes change the shared state directly.
   */
  fun getCharacteristicCache(): HashMap<String, BluetoothGattCharacteristic> {
    return characteristicCache
  }
}
