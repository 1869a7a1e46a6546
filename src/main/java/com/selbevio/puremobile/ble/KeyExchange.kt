/*
 * Runs a three-step handshake on notifications alone: the first writes the stored payload to the
 * cached characteristic, and the second records the reader as recent, posts COMPLETE and
 * disconnects. The notification bytes are never read; only how many have arrived matters.
 */
package com.selbevio.puremobile.ble

import com.selbevio.puremobile.bluetooth.BluetoothState
import com.selbevio.puremobile.bluetooth.GattUuids
import com.selbevio.puremobile.bluetooth.UserEvent
import com.selbevio.puremobile.bluetooth.UserEventType
import org.greenrobot.eventbus.EventBus

/**
 * The phone's side of the exchange with the reader. The reader speaks first: its first
 * notification is answered with the payload, its second ends the exchange.
 */
object KeyExchange {
  private var payload: ByteArray? = null
  // 0: waiting for the reader's first notification, 1: payload sent, 2: done
  private var step = 0

  fun setPayload(payload: ByteArray) {
    this.payload = payload
  }

  /**
   * Only this returns step to 0; once step is 2, every notification is ignored until it is called.
   */
  fun resetHandshake() {
    step = 0
  }

  fun onDataReceived(data: ByteArray) {
    if (step == 0) {
      step = 1
      val chrc = BluetoothState.getCharacteristicCache()[GattUuids.getCharacteristicUuid()]!!
      chrc.value = payload
      BluetoothState.getGatt()!!.writeCharacteristic(chrc)
    } else if (step == 1) {
      step = 2
      RecentDeviceCache.remember(BluetoothState.getDevice()!!)
      EventBus.getDefault().post(UserEvent(UserEventType.COMPLETE))
      // The service's DISCONNECTED handling closes the GATT and scans again.
      BluetoothState.getGatt()!!.disconnect()
    }
  }
}
