package com.selbevio.puremobile.bluetooth;

import android.bluetooth.le.ScanResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * ScanTracker posts this on every purge run. closestResult is null when no device is tracked.
 */
public final class ScanTrackerEvent {
    private final ScanResult closestResult;

    public final ScanResult getClosestResult() {
        return this.closestResult;
    }

    public ScanTrackerEvent()
    {
        // Equivalent to ScanTrackerEvent(null).
        this(null, 1, null);
    }

    public ScanTrackerEvent(ScanResult closestResult)
    {
        this.closestResult = closestResult;
    }

    // Default-argument constructor: mask bit 0x1 marks the result as omitted (null).
    public ScanTrackerEvent(ScanResult result, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? (ScanResult) null : result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ScanTrackerEvent) {
                ScanTrackerEvent other = (ScanTrackerEvent)obj;
                // Two events are equal when both results are null or ScanResult.equals matches.
                if (Intrinsics.areEqual(this.closestResult, other.closestResult)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        ScanResult result = this.closestResult;
        return result != null ? result.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "BtScanTrackerEvent(closestResult=" + this.closestResult + ")";
    }

}
