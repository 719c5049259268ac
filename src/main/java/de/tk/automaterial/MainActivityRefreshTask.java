package de.tk.automaterial;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/** Defers {@link MainActivity#showRows} with its captured arguments. */
public final class MainActivityRefreshTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout layout;
    public final List items;
    public final String label;
    public final ScrollView scrollView;
    public final int position;

    /**
     * Stores the references as given. Later changes to items or layout are therefore seen when run
     * executes.
     */
    public MainActivityRefreshTask(final MainActivity activity, final LinearLayout layout, final List items, final String label, final ScrollView scrollView, final int position) {
        this.activity = activity;
        this.layout = layout;
        this.items = items;
        this.label = label;
        this.scrollView = scrollView;
        this.position = position;
    }
    @Override public final void run() { this.activity.showRows(this.layout, this.items, this.label, this.scrollView, this.position); }
}
