/*
 * Undoes a receiver registration when its DisposableEffect leaves composition, then clears the
 * activity's stored reference.
 */
package com.example.kamehamehapodcast

import android.content.BroadcastReceiver

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val activity: MainActivity,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterReceiver throws if the receiver is not registered. Catching that lets a
        // repeated or late dispose still reach the reset below.
        try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
        activity.broadcastReceiver = null
    }
}
