package de.tk.automaterial;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Defers {@link MainActivity#applyFilter} with its captured arguments. */
public final class MainActivityFilterTask implements Runnable {
    public final MainActivity activity;
    public final ArrayList source;
    public final ArrayList filtered;
    public final EditText search;
    public final ListView listView;
    public final ArrayAdapter adapter;
    public final LinkedHashMap entries;
    public final Runnable onChange;

    /**
     * All collections are kept by reference and handed unchanged to applyFilter. Edits made to
     * them before run executes take effect.
     */
    public MainActivityFilterTask(final MainActivity activity, final ArrayList source, final ArrayList filtered, final EditText search, final ListView listView, final ArrayAdapter adapter, final LinkedHashMap entries, final Runnable onChange) {
        this.activity = activity;
        this.source = source;
        this.filtered = filtered;
        this.search = search;
        this.listView = listView;
        this.adapter = adapter;
        this.entries = entries;
        this.onChange = onChange;
    }
    /**
     * The raw ArrayList and LinkedHashMap types mean element types are not checked here.
     */
    @Override public final void run() { this.activity.applyFilter(this.source, this.filtered, this.search, this.listView, this.adapter, this.entries, this.onChange); }
}
