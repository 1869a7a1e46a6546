/*
 * Drives MainActivity through Robolectric's activity controller, posting UserEvents on the default
 * EventBus and answering permission requests by hand. It then checks the button text, menus,
 * dialogs, started and stopped services and vibration that MainPresenter produces. launch brings
 * the activity to resumed and idles the main looper, and tearDown takes it down in lifecycle order
 * and destroys any service a test built.
 */
package com.selbevio.puremobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import com.app.util.HexCodec;
import com.selbevio.puremobile.ble.HeaderBuilder;
import com.selbevio.puremobile.bluetooth.DebounceGate;
import com.selbevio.puremobile.bluetooth.UserEvent;
import com.selbevio.puremobile.bluetooth.UserEventType;
import com.selbevio.puremobile.service.SelbevioCredentialService;
import com.selbevio.puremobile.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<SelbevioCredentialService> service;

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume to visible; the idle
        // afterwards runs anything those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String buttonText() {
        return ((Button) controller.get().findViewById(R.id.connect_button)).getText().toString();
    }

    @After
    public void tearDown() {
        // Pause and stop come first so that the presenter's onPause and onStop run, as they would
        // on a real exit.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void launchShowsIdleButtonAndMenu() {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.idle), buttonText());
        ShadowActivity shadow = shadowOf(activity);
        assertNotNull(shadow.getOptionsMenu().findItem(R.id.menu_view_device_id));
        assertNotNull(shadow.getOptionsMenu().findItem(R.id.menu_about));
        // A tap opens the 2 s window in which the service may connect.
        activity.findViewById(R.id.connect_button).performClick();
        // The tap marked the gate, so the first tryConsume succeeds; it also takes the mark,
        // leaving none for the next test.
        assertTrue(DebounceGate.instance.tryConsume());
    }

    @Test
    public void permissionAnswerStartsServiceOnlyWhenGranted() {
        MainActivity activity = launch();
        // Without the coarse location grant, launching asks for it and starts no service.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(69, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // An empty result, as when the request is interrupted, and a denial both leave the service
        // unstarted.
        activity.onRequestPermissionsResult(69, permissions, new int[0]);
        activity.onRequestPermissionsResult(69, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        activity.onRequestPermissionsResult(69, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SelbevioCredentialService.class.getName(), started.getComponent().getClassName());
        // The started intent carries the credential bytes under the credentialuuid extra.
        assertArrayEquals(HeaderBuilder.getHeader(app), started.getByteArrayExtra("credentialuuid"));
    }

    @Test
    public void resumeWithPermissionStartsServiceAndPauseStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        // With the permission already granted, nothing is requested and resume starts the service
        // at once.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The system creates the service from the intent the presenter sent.
        service = Robolectric.buildService(SelbevioCredentialService.class, started).create().startCommand(0, 1);
        controller.pause();
        // Pausing stops the service by the very intent that started it.
        assertEquals(started, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void statusEventsSetTheButtonAndCompleteHoldsIt() {
        launch();
        // Each check follows its post directly, so the subscriber must update the button before
        // post returns.
        EventBus bus = EventBus.getDefault();
        bus.post(new UserEvent(UserEventType.IN_RANGE));
        assertEquals(app.getString(R.string.reader_nearby), buttonText());
        bus.post(new UserEvent(UserEventType.CONNECTING));
        assertEquals(app.getString(R.string.connecting), buttonText());
        bus.post(new UserEvent(UserEventType.STOPPED));
        assertEquals(app.getString(R.string.idle), buttonText());

        // ENABLE_BT opens the system request to enable Bluetooth for a result, with request code
        // 96.
        bus.post(new UserEvent(UserEventType.ENABLE_BT));
        ShadowActivity.IntentForResult enable = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", enable.intent.getAction());
        assertEquals(96, enable.requestCode);

        bus.post(new UserEvent(UserEventType.COMPLETE));
        assertEquals(app.getString(R.string.complete), buttonText());
        // COMPLETE also starts a vibration.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Within the 3 s hold, status events are dropped but an error is still shown.
        bus.post(new UserEvent(UserEventType.RUNNING));
        assertEquals(app.getString(R.string.complete), buttonText());
        bus.post(new UserEvent(UserEventType.ERROR));
        assertEquals(app.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsDeviceIdAndVersion() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_view_device_id);
        // The device id shown is the credential in hex, as HexCodec.toHex formats it.
        assertEquals(HexCodec.toHex(HeaderBuilder.getHeader(app)), dialogMessage());
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(dialogMessage().endsWith("version 1.0"));
    }

    private String dialogMessage() {
        // Reads the newest dialog, which must be showing, through the view with the framework's
        // message id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
