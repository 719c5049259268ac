/*
 * run calls applyFilter with exactly the references given to the constructor. The lists, views,
 * adapter and map are stored, not copied, so whatever they contain when run executes is what
 * applyFilter receives.
 */
package de.tk.automaterial;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Defers {@link MainActivity#applyFilter} with its captured arguments. */
public final class MainActivityFilterTask implements Runnable {
    public final MainActivity activity;
    public final ArrayList matches;
    public final ArrayList items;
    public final EditText search;
    public final ListView listView;
    public final ArrayAdapter adapter;
    public final LinkedHashMap picked;
    public final Runnable onChange;

    public MainActivityFilterTask(final MainActivity activity, final ArrayList matches, final ArrayList items, final EditText search, final ListView listView, final ArrayAdapter adapter, final LinkedHashMap picked, final Runnable onChange) {
        this.activity = activity;
        this.matches = matches;
        this.items = items;
        this.search = search;
        this.listView = listView;
        this.adapter = adapter;
        this.picked = picked;
        this.onChange = onChange;
    }
    @Override public final void run() { this.activity.applyFilter(this.matches, this.items, this.search, this.listView, this.adapter, this.picked, this.onChange); }
}
