/*
 * Reads the credential UUID from PersistStore, creating and saving a random one when none is
 * stored, then drops the four dashes so hexToBytes packs the 32 hex digits into 16 bytes.
 */
package com.selbevio.puremobile.ble

import android.content.Context
import com.app.util.HexCodec
import com.app.util.PersistStore
import java.util.UUID

/**
 * The phone's credential: a UUID made on first use and kept in PersistStore, so every call and
 * every restart gives the same 16 bytes.
 */
object HeaderBuilder {
  private const val credentialUuidKey = "credentialuuid"

  @JvmStatic
  fun getHeader(context: Context): ByteArray {
    var uuid = PersistStore.instance.readPref(context, credentialUuidKey)
    if (uuid == null) {
      uuid = UUID.randomUUID().toString()
      PersistStore.instance.writePref(context, credentialUuidKey, uuid)
    }
    return HexCodec.hexToBytes(uuid.replace("-", ""))
  }
}
