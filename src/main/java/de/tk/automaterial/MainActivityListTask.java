package de.tk.automaterial;

import android.widget.LinearLayout;

import org.json.JSONArray;

/** Defers {@link MainActivity#toggleBin} with its captured arguments. */
public final class MainActivityListTask implements Runnable {
    public final MainActivity activity;
    public final boolean open;
    public final String key;
    public final JSONArray stock;
    public final LinearLayout result;

    /**
     * Keeps the stock array itself, so entries added before run executes are included.
     */
    public MainActivityListTask(final MainActivity activity, final boolean open, final String key, final JSONArray stock, final LinearLayout result) {
        this.activity = activity;
        this.open = open;
        this.key = key;
        this.stock = stock;
        this.result = result;
    }
    @Override public final void run() { this.activity.toggleBin(this.open, this.key, this.stock, this.result); }
}
