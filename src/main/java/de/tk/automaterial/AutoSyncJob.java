/*
 * Runs the queued sync work for AutoSync, LoadSync and SupplySync on a background thread, using
 * the job's network on API 28 and later. It then calls jobFinished on the main thread and asks for
 * a reschedule while any work remains. active holds the current parameters, so a result that
 * arrives after onStopJob is dropped.
 */
package de.tk.automaterial;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class AutoSyncJob extends JobService {
    private JobParameters active;

    @Override public boolean onStartJob(JobParameters params) {
        SharedPreferences preferences = getSharedPreferences("auto_material", MODE_PRIVATE);
        // With nothing pending, the job ends at once and no thread is started.
        if (!AutoSync.pending(preferences) && !LoadSync.pending(preferences) && !SupplySync.pending(preferences)) return false;
        active = params;
        Network network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? params.getNetwork() : null;
        new Thread(() -> {
            boolean autoPending = AutoSync.drain(preferences, network);
            // Each drain call is the left operand of ||, so all three run whatever the earlier
            // results were.
            boolean loadPending = LoadSync.drain(preferences, network) || autoPending;
            boolean supplyPending = SupplySync.drain(preferences, network) || loadPending;
            postToMain(() -> {
                if (active != params) return;
                active = null;
                // Checks pending() again to catch work queued while the drains were running.
                jobFinished(params, supplyPending || AutoSync.pending(preferences) || LoadSync.pending(preferences) || SupplySync.pending(preferences));
            });
        }, "fahrzeugbestand-sync-job").start();
        return true;
    }

    private void postToMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Clearing active stops the worker from calling jobFinished after a stop; the return value
        // asks for a reschedule while work is pending.
        if (active == params) active = null;
        SharedPreferences preferences = getSharedPreferences("auto_material", MODE_PRIVATE);
        return AutoSync.pending(preferences) || LoadSync.pending(preferences) || SupplySync.pending(preferences);
    }
}
