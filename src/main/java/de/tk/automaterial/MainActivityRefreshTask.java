package de.tk.automaterial;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Defers {@link MainActivity#moveDailyStopUp} with its captured arguments. */
public final class MainActivityRefreshTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout container;
    public final List stops;
    public final String key;
    public final ScrollView scroll;
    public final int index;

    /**
     * Stores the references as given. Later changes to stops or container are therefore seen when
     * run executes.
     */
    public MainActivityRefreshTask(final MainActivity activity, final LinearLayout container, final List stops, final String key, final ScrollView scroll, final int index) {
        this.activity = activity;
        this.container = container;
        this.stops = stops;
        this.key = key;
        this.scroll = scroll;
        this.index = index;
    }
    @Override public final void run() { this.activity.moveDailyStopUp(this.container, this.stops, this.key, this.scroll, this.index); }
}
