/*
 * Keeps the latest BLE scan result for each device address along with the time it was recorded.
 * While the purge timer runs, it drops entries not refreshed within a second and posts a
 * ScanTrackerEvent with the strongest remaining signal. The map is shared between the thread that
 * records results and the timer thread, hence the ConcurrentHashMap. startPurgeTimer begins the
 * cycle and stopPurgeTimer ends it.
 */
package com.selbevio.puremobile.bluetooth;

import kotlin.Pair;

import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public final class ScanTracker
{
    /**
     * Period of the purge timer. Each run drops stale results and posts
     * the result with the strongest RSSI.
     */
    private static long PURGE_PERIOD_MS = 300L;

    /**
     * Age at which records are purged by the periodic purge task.
     */
    private static long STALE_AFTER_MS = 1000L;

    /**
     * Keep track of the scan results, keyed by device address.
     */
    private static ConcurrentHashMap<String, Pair<ScanResult, Long>> results = null;

    /**
     * Runs the periodic purge of the seen results.
     */
    private static Timer timer = null;

    /**
     * Runs on the Timer's background thread; purging comes first, so a device that just went
     * silent cannot be picked as closest.
     */
    static final class PurgeTask extends TimerTask
    {
        @Override
        public void run()
        {
            ScanTracker.runPurgeStale(ScanTracker.instance);
            ScanTracker.runEmitClosest(ScanTracker.instance);
        }
    }

    private ScanTracker()
    {
        instance = this;
        results = new ConcurrentHashMap<>();
    }

    public static ScanTracker instance;

    public final ConcurrentHashMap<String, Pair<ScanResult, Long>> getResults() {
        return results;
    }

    public final void recordResult(ScanResult result)
    {
        // A newer result for the same address replaces the older one and refreshes its timestamp.
        ScanTracker.instance.getResults().put(result.getDevice().getAddress(), new Pair<ScanResult, Long>(result, System.currentTimeMillis()));
    }

    public static void runPurgeStale(ScanTracker tracker)
    {
        tracker.purgeStale();
    }

    public static void runEmitClosest(ScanTracker tracker)
    {
        tracker.emitClosest();
    }

    private void purgeStale()
    {
        long now = System.currentTimeMillis();
        Iterator<String> keys = ScanTracker.instance.getResults().keySet().iterator();

        while (keys.hasNext())
        {
            String key = keys.next();
            Pair<ScanResult, Long> record = ScanTracker.instance.getResults().get(key);

            // Example: a record stamped at 5000 survives at 6000 and is removed at 6001.
            if (record.getSecond() + STALE_AFTER_MS < now)
            {
                ScanTracker.instance.getResults().remove(key);
            }
        }
    }

    private void emitClosest()
    {
        ScanResult closest = null;
        Iterator<String> keys = ScanTracker.instance.getResults().keySet().iterator();

        while (keys.hasNext())
        {
            String key = keys.next();
            Pair<ScanResult, Long> record = ScanTracker.instance.getResults().get(key);

            ScanResult result = record.getFirst();

            if (closest != null)
            {
                // Ties keep the earlier result; a higher RSSI is stronger, so comparing -75
                // against a current best of -60 keeps -60.
                result = result.getRssi() <= closest.getRssi() ? closest : result;
            }

            closest = result;
        }

        // Posts on every run, with null when the map is empty.
        EventBus.getDefault().post(new ScanTrackerEvent(closest));
    }

    public final void startPurgeTimer() {
        Timer newTimer = new Timer();
        // The first run is immediate, then runs follow every 300 ms at a fixed rate.
        newTimer.scheduleAtFixedRate(new PurgeTask(), 0L, PURGE_PERIOD_MS);

        timer = newTimer;
    }

    public final void stopPurgeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * This block must stay after the results declaration: static initializers run in textual
     * order, so if it were placed earlier, the map it creates would be reset to null.
     */
    static
    {
        new ScanTracker();
    }
}
