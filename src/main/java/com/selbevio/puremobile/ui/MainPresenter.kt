/*
 * Acts as the single presenter for the main screen. It keeps the attached activity and starts a
 * background credential service once coarse location is granted, then stops it when the screen
 * pauses or stops. It also turns Bluetooth user events from the event bus into connect-button
 * text, toasts, vibration or a request to enable Bluetooth. attachView must run before any other
 * call, because every other method dereferences the stored activity with !!. After a completed
 * connection, a millisecond deadline holds back further status updates.
 */
package com.selbevio.puremobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.app.util.HexCodec
import com.selbevio.puremobile.R
import com.selbevio.puremobile.ble.HeaderBuilder
import com.selbevio.puremobile.bluetooth.DebounceGate
import com.selbevio.puremobile.bluetooth.EnableBtLauncher
import com.selbevio.puremobile.bluetooth.LocationPermissionRequester
import com.selbevio.puremobile.bluetooth.UserEvent
import com.selbevio.puremobile.bluetooth.UserEventType
import com.selbevio.puremobile.service.SelbevioCredentialService
import com.selbevio.puremobile.ui.dialog.AboutDialog
import com.selbevio.puremobile.ui.dialog.DeviceIdDialog
import com.selbevio.puremobile.ui.dialog.ToastUtils
import com.selbevio.puremobile.ui.listener.Callback
import com.selbevio.puremobile.ui.listener.Listener
import com.selbevio.puremobile.vibration.VibrationHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object MainPresenter : Callback {

    /**
     * Held by a singleton, so the activity stays referenced until a later attachView replaces it.
     */
    private var activity: MainActivity? = null
    private var appContext: Context? = null
    private var credentialIntent: Intent? = null

    override fun attachView(activity: Listener) {
        // Throws ClassCastException if the given Listener is not a MainActivity.
        this.activity = activity as MainActivity
        this.appContext = this.activity!!.applicationContext
    }

    override fun onStart() {
        HexCodec.debugLog("main presenter onStart")
        // The user's answer comes back through onRequestPermissionsResult, which starts the
        // service on a grant.
        LocationPermissionRequester.instance.requestLocation(activity!!)
    }

    override fun onResume() {
        // Registered here and unregistered in onPause, so events reach this presenter only while
        // the screen is resumed.
        EventBus.getDefault().register(this)
        HexCodec.debugLog("onResume mainPresenter")
        var permissionCheckPassed = true;
        // Below API 23 permissions are granted at install, so the check stays true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionAccessCoarseLocationApproved =
                org.util.context.ContextExtensionsKt.identity(activity!!).checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            permissionCheckPassed = permissionAccessCoarseLocationApproved
        }

        if(permissionCheckPassed) {
            startCredentialService()
        }
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        stopCredentialService()
    }

    override fun onStop() {
        // Repeats the stop from onPause; the running check in stopCredentialService makes a second
        // call do nothing.
        stopCredentialService()
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: Array<Int>
    ) {
        if(requestCode == LocationPermissionRequester.instance.requestCode) {
            // An empty result array, as when the request is cancelled, counts as not granted.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCredentialService()
                }
            }
            return
        }
    }

    private fun startCredentialService() {
        HexCodec.debugLog("start credential service")
        // Skips the start if the service already runs, which also keeps the earlier stored intent.
        if(!SelbevioCredentialService.isServiceRunning()) {
            credentialIntent = Intent(
                this.appContext, SelbevioCredentialService::class.java
            )
            // The header from HeaderBuilder is passed to the service under the credentialUuidKey
            // extra.
            credentialIntent!!.putExtra(
                credentialUuidKey,
                HeaderBuilder.getHeader(activity!!.applicationContext)
            )
            activity!!.startService(credentialIntent);
        }
    }

    private fun stopCredentialService() {
        if(SelbevioCredentialService.isServiceRunning()) {
            HexCodec.debugLog("stop credentialservice")
            // Stops the service with the intent saved by startCredentialService.
            activity!!.stopService(credentialIntent);
        }
    }

    private fun extendDeadline() {
        // For example, at 10000 ms the deadline becomes 13000 ms.
        deadlineMillis = System.currentTimeMillis() + refreshIntervalMs
    }

    private fun isWithinDeadline():Boolean {
        return System.currentTimeMillis() < deadlineMillis
    }

    fun onMenuItemSelected(itemId: Int) {
        when (itemId) {
            R.id.menu_view_device_id -> DeviceIdDialog.instance.showDeviceId(activity!!)
            R.id.menu_about -> AboutDialog.showAboutDialog(activity!!)
        }
    }

    fun onConnectClicked() {
        DebounceGate.instance.mark()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtUserEvent(event: UserEvent) {
        when (event.type) {
            UserEventType.ERROR -> {
                deadlineMillis = 0 // an error is always shown, even while status updates are held back
            }
            else -> {}
        }
        // Events inside the deadline are dropped. After COMPLETE at 10000 ms, a RUNNING at 11500
        // ms is ignored, while one at 13000 ms is shown.
        if (!isWithinDeadline()) {
            when (event.type) {
                UserEventType.RUNNING -> activity!!.setConnectButtonText(R.string.idle)
                UserEventType.STOPPED -> activity!!.setConnectButtonText(R.string.idle)
                UserEventType.CONNECTING -> activity!!.setConnectButtonText(R.string.connecting)
                UserEventType.IN_RANGE -> activity!!.setConnectButtonText(R.string.reader_nearby)
                UserEventType.COMPLETE -> {
                    // Extending before the UI update makes the "complete" text stay up for the
                    // full interval.
                    extendDeadline()
                    activity!!.setConnectButtonText(R.string.complete)
                    VibrationHelper.vibrate(activity!!.applicationContext)
                }
                UserEventType.ERROR -> {
                    val message = appContext!!.getString(R.string.an_error_occurred)
                    ToastUtils.showToast(message, appContext!!)
                }
                UserEventType.ENABLE_BT -> EnableBtLauncher.instance.requestEnable(activity!!)
            }
        }
    }

    /**
     * Extra key under which the header is handed to the credential service.
     */
    private var credentialUuidKey: String = "credentialuuid"
    /**
     * Length of the hold-back window that extendDeadline adds to the current time.
     */
    private var refreshIntervalMs: Int = 3000 // 3.0 seconds
    /**
     * Zero means no hold-back, so every event passes isWithinDeadline.
     */
    private var deadlineMillis : Long = 0
}
