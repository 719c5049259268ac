package de.tk.automaterial;

import android.widget.EditText;

/** Delegates {@link MainActivity.SaveAction#save} to {@link MainActivity#saveDevice} with its captured arguments. */
public final class MainActivitySaveAction implements MainActivity.SaveAction {
    public final MainActivity activity;
    public final EditText primaryText;
    public final MainActivity.DeviceFields deviceFields;
    public final boolean creating;
    public final String key;
    public final EditText secondText;
    public final EditText thirdText;
    public final String kind;
    public final EditText fourthText;
    public final MainActivity.ShelfFields shelfFields;
    public final MainActivity.CableFields cableFields;

    /**
     * Holds the EditText views rather than their text, so save passes the views in whatever state
     * they are in when it runs.
     */
    public MainActivitySaveAction(final MainActivity activity, final EditText primaryText, final MainActivity.DeviceFields deviceFields, final boolean creating, final String key, final EditText secondText, final EditText thirdText, final String kind, final EditText fourthText, final MainActivity.ShelfFields shelfFields, final MainActivity.CableFields cableFields) {
        this.activity = activity;
        this.primaryText = primaryText;
        this.deviceFields = deviceFields;
        this.creating = creating;
        this.key = key;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.kind = kind;
        this.fourthText = fourthText;
        this.shelfFields = shelfFields;
        this.cableFields = cableFields;
    }
    /**
     * Argument order must match saveDevice exactly. Four arguments share the type EditText, so
     * swapping two would still compile.
     */
    @Override public final boolean save() { return this.activity.saveDevice(this.primaryText, this.deviceFields, this.creating, this.key, this.secondText, this.thirdText, this.kind, this.fourthText, this.shelfFields, this.cableFields); }
}
