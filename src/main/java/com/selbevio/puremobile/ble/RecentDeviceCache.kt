/*
 * Stamps a reader's address when its exchange completes and reports it recent for ten seconds
 * afterwards.
 */
package com.selbevio.puremobile.ble

import android.bluetooth.BluetoothDevice

/**
 * Readers whose exchange completed lately, by address, so that the service does not connect to
 * the same reader again at once.
 */
object RecentDeviceCache {
  private const val recentForMs = 10000L
  private val completedAt = HashMap<String, Long>()

  fun remember(device: BluetoothDevice) {
    completedAt[device.address] = System.currentTimeMillis()
  }

  fun isRecent(device: BluetoothDevice): Boolean {
    val at = completedAt[device.address] ?: return false
    // The comparison is strict: a reader stamped at 5000 ms is recent up to 14999 ms.
    return System.currentTimeMillis() < at + recentForMs
  }
}
