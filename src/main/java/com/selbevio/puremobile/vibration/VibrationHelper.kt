/*
 * Gives one buzz through the system Vibrator service, lasting durationMs, 200 milliseconds.
 */
package com.selbevio.puremobile.vibration

import android.content.Context
import android.os.Vibrator

object VibrationHelper {
  private const val durationMs = 200L

  // One short vibration, e.g. when the key exchange is complete.
  fun vibrate(context: Context) {
    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(durationMs)
  }
}
