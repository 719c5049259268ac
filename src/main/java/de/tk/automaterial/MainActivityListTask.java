package de.tk.automaterial;

import android.widget.LinearLayout;

import org.json.JSONArray;

/** Defers {@link MainActivity#addRows} with its captured arguments. */
public final class MainActivityListTask implements Runnable {
    public final MainActivity activity;
    public final boolean active;
    public final String label;
    public final JSONArray rows;
    public final LinearLayout layout;

    /**
     * Keeps the rows array itself, so entries added before run executes are included.
     */
    public MainActivityListTask(final MainActivity activity, final boolean active, final String label, final JSONArray rows, final LinearLayout layout) {
        this.activity = activity;
        this.active = active;
        this.label = label;
        this.rows = rows;
        this.layout = layout;
    }
    @Override public final void run() { this.activity.addRows(this.active, this.label, this.rows, this.layout); }
}
