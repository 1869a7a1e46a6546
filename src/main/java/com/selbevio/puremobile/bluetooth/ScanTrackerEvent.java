/*
 * Immutable message from ScanTracker carrying the strongest recent scan result, or null when no
 * device was seen within the stale window. Equality and hash delegate to the ScanResult itself, so
 * two events match only when their results are equal. The no-argument constructor builds the empty
 * case.
 */
package com.selbevio.puremobile.bluetooth;

import android.bluetooth.le.ScanResult;

import kotlin.jvm.internal.Intrinsics;

public final class ScanTrackerEvent {
    private final ScanResult closestResult;

    public final ScanResult getClosestResult() {
        return this.closestResult;
    }

    public ScanTrackerEvent()
    {
        this(null);
    }

    public ScanTrackerEvent(ScanResult closestResult)
    {
        this.closestResult = closestResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ScanTrackerEvent) {
                ScanTrackerEvent other = (ScanTrackerEvent)obj;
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
        return this.closestResult != null ? this.closestResult.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "BtScanTrackerEvent(closestResult=" + this.closestResult + ")";
    }

}
