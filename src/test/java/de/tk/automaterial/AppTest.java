package de.tk.automaterial;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does: buttons, dialogs, scan results. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        app = controller.get();
        idle();
        return app;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static JSONObject state() throws Exception {
        return new JSONObject(prefs().getString("state", "{\"stock\":[]}"));
    }

    static android.content.SharedPreferences prefs() { return context().getSharedPreferences("auto_material", Context.MODE_PRIVATE); }

    static void putState(String json) {
        context().getSharedPreferences("auto_material", Context.MODE_PRIVATE).edit().putString("state", json).commit();
    }

    /** The views of the open dialog, else of the activity. */
    View root() {
        AlertDialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : app.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog alert && alert.isShowing()) return alert;
        return null;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        return out;
    }

    /** Clicks the first shown button whose text starts with the given words. */
    void click(String words) { click(words, 0); }

    /** Clicks the n-th such button. */
    void click(String words, int n) {
        for (Button button : views(root(), Button.class))
            if (button.getText().toString().startsWith(words) && n-- == 0) { button.performClick(); idle(); return; }
        fail("no button " + words + " in " + screen());
    }

    /** Picks an entry of a list dialog (setItems). */
    void choose(String words) {
        ShadowAlertDialog shadow = shadowOf(dialog());
        CharSequence[] items = shadow.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(words)) { shadow.clickOnItem(i); idle(); return; }
        fail("no item " + words);
    }

    /** Ticks entries of the open multi-choice dialog. */
    void tick(int... positions) {
        android.widget.ListView list = dialog().getListView() != null ? dialog().getListView() : views(root(), android.widget.ListView.class).get(0);
        for (int position : positions) list.performItemClick(null, position, position);
        idle();
    }

    /** Types into the n-th shown EditText of the open dialog (or page). */
    void type(int n, String text) { views(root(), EditText.class).get(n).setText(text); idle(); }

    EditText field(int n) { return views(root(), EditText.class).get(n); }

    /** The shown EditText of the open dialog (or page) with this hint. */
    EditText field(String hint) {
        for (EditText view : views(root(), EditText.class))
            if (view.getHint() != null && view.getHint().toString().startsWith(hint)) return view;
        throw new AssertionError("no field " + hint + " in " + screen());
    }

    void type(String hint, String text) { field(hint).setText(text); idle(); }

    /** Everything the open dialog (or page) shows as text. */
    String screen() {
        StringBuilder out = new StringBuilder();
        AlertDialog dialog = dialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append(shadow.getTitle()).append('\n').append(shadow.getMessage()).append('\n');
            try { for (CharSequence item : shadow.getItems()) out.append(item).append('\n'); } catch (NullPointerException none) { }
        }
        for (TextView view : views(root(), TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    String page() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(app.getWindow().getDecorView(), TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Presses a button of the open alert dialog. */
    void press(int which) { dialog().getButton(which).performClick(); idle(); }

    void dismissAll() { for (AlertDialog open = dialog(); open != null; open = dialog()) open.dismiss(); idle(); }

    /** Answers the activity that the app started for a result, as ScanActivity would. */
    Intent answer(int result, Intent data) {
        var started = shadowOf(app).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        shadowOf(app).receiveResult(started.intent, result, data);
        idle();
        return started.intent;
    }

    /** Runs the main looper until the condition holds (network work runs on threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** Waits until an alert with this title shows, and returns its message. */
    String alerted(String title) {
        waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getTitle()).startsWith(title));
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    void page(String area) { click("☰"); click(area + "\n"); }

    /** "Serveradresse und Schlüssel" on the Server page. */
    void connect(String url, String token) {
        page("Server");
        click("Serveradresse und Schlüssel");
        type("https://", url);
        type("Zugangsschlüssel", token);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The phone's network is validated, so the app syncs live. */
    static void online() {
        var connectivity = context().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities validated = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
    }

    Intent scanned(String code) { return answer(Activity.RESULT_OK, new Intent().putExtra("code", code).putExtra("format", "CODE_128")); }
}
