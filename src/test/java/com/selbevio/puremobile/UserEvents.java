/*
 * Subscribes to the default EventBus and appends each UserEvent's type and each ScanTrackerEvent,
 * in the order received, to public lists that tests read and clear directly.
 */
package com.selbevio.puremobile;

import com.selbevio.puremobile.bluetooth.ScanTrackerEvent;
import com.selbevio.puremobile.bluetooth.UserEvent;
import com.selbevio.puremobile.bluetooth.UserEventType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/** Test helper: records the UserEvents and ScanTrackerEvents posted while it is registered. */
public class UserEvents {
    public final List<UserEventType> seen = new ArrayList<>();
    public final List<ScanTrackerEvent> tracker = new ArrayList<>();

    /**
     * Returns itself so that a test can create and register it in one expression.
     */
    public UserEvents register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        seen.add(event.getType());
    }

    @Subscribe
    public void onTrackerEvent(ScanTrackerEvent event) {
        tracker.add(event);
    }
}
