/*
 * save returns whatever saveDevice returns for the stored arguments. bulk, rd and maker are fixed
 * values taken when the action is built. The EditText and field-group objects are kept as
 * references, so their contents are read only when save runs.
 */
package de.tk.automaterial;

import android.widget.EditText;

/** Delegates {@link MainActivity.SaveAction#save} to {@link MainActivity#saveDevice} with its captured arguments. */
public final class MainActivitySaveAction implements MainActivity.SaveAction {
    public final MainActivity activity;
    public final EditText name;
    public final MainActivity.DeviceFields device;
    public final boolean bulk;
    public final String rd;
    public final EditText vendor;
    public final EditText qty;
    public final String maker;
    public final EditText prefix;
    public final MainActivity.ShelfFields place;
    public final MainActivity.CableFields cable;

    public MainActivitySaveAction(final MainActivity activity, final EditText name, final MainActivity.DeviceFields device, final boolean bulk, final String rd, final EditText vendor, final EditText qty, final String maker, final EditText prefix, final MainActivity.ShelfFields place, final MainActivity.CableFields cable) {
        this.activity = activity;
        this.name = name;
        this.device = device;
        this.bulk = bulk;
        this.rd = rd;
        this.vendor = vendor;
        this.qty = qty;
        this.maker = maker;
        this.prefix = prefix;
        this.place = place;
        this.cable = cable;
    }
    @Override public final boolean save() { return this.activity.saveDevice(this.name, this.device, this.bulk, this.rd, this.vendor, this.qty, this.maker, this.prefix, this.place, this.cable); }
}
