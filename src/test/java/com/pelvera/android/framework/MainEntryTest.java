package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.LoadAppActivityLandscape;
import com.pelvera.android.framework.activities.LoadAppActivityPortrait;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.utils.Utils;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The launcher opens the demo app: login, main menu, a collection's list, an object's edit form. */
@RunWith(RobolectricTestRunner.class)
public class MainEntryTest {

    public static AlertDialog loginDialog() {
        Dialog dialog = Host.dialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                && dialog.findViewById(ResIds.login_user) != null ? (AlertDialog) dialog : null;
    }

    /** The texts that a view shows, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view of the type that shows the text. */
    public static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the launcher and logs on as admin (empty password); returns the host at the main menu. */
    public static Host logOn() throws InterruptedException {
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue("login dialog", host.runUntil(h -> loginDialog() != null, 20000));
        AlertDialog login = loginDialog();
        ((EditText) login.findViewById(ResIds.login_user)).setText("admin");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("main menu", host.runUntil(h -> h.top().findViewById(ResIds.main_menu_view) != null, 10000));
        return host;
    }

    /** Logs on and opens the Clientes entry of the main menu: its list. */
    public static Host openClientes() throws InterruptedException {
        Host host = logOn();
        ViewGroup menu = host.top().findViewById(ResIds.main_menu_view);
        assertTrue(texts(menu).contains("Clientes"));
        AdapterView<?> items = (AdapterView<?>) menu.getChildAt(0);
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue("list", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz"), 10000));
        return host;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheLoginAskedAgain() throws Exception {
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue("login dialog", host.runUntil(h -> loginDialog() != null, 20000));
        AlertDialog login = loginDialog();
        ((EditText) login.findViewById(ResIds.login_user)).setText("admin");
        ((EditText) login.findViewById(ResIds.login_password)).setText("secreto");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String refused = host.top().getString(ResStrings.login_failed);
        assertTrue("refused", host.runUntil(h -> Host.dialog() != null
                && texts(Host.dialog().getWindow().getDecorView()).contains(refused), 5000));
        assertNull(host.top().findViewById(ResIds.main_menu_view));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("login asked again", host.runUntil(h -> loginDialog() != null, 5000));
    }

    @Test
    public void theOptionsMenuSwitchesTheViewModeOpensTheReplicaConsoleAndExits() throws Exception {
        Host host = logOn();
        mainEntry entry = (mainEntry) host.top();
        assertEquals(1, entry.readMenuMode("demo"));
        shadowOf(entry).clickMenuItem(ResIds.menu_view_mode);
        assertEquals(2, entry.readMenuMode("demo"));
        assertNotNull(entry.findViewById(ResIds.main_menu_view));

        shadowOf(entry).clickMenuItem(ResIds.menu_replica);
        assertTrue("replica console", host.runUntil(h -> h.top() instanceof ReplicaConsoleActivity, 10000));
        assertNotNull(host.top().findViewById(ResIds.replicaLog));

        shadowOf(entry).clickMenuItem(ResIds.menu_exit);
        assertTrue("exit", host.runUntil(h -> entry.isFinishing(), 10000));
    }

    @Test
    public void logsOnAndOpensAClientFromTheMenusList() throws Exception {
        Host host = openClientes();
        List<String> list = texts(host.top().findViewById(ResIds.mainList));
        assertTrue(list.toString(), list.containsAll(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz")));

        ListView rows = host.top().findViewById(ResIds.mainList);
        int position = rows.getHeaderViewsCount() + 1;
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && texts(h.top().getWindow().getDecorView()).containsAll(List.of("Nombre", "Bruno Diaz", "Madrid")), 10000));
        edit(host, "Bruno Diaz", "Bruno Diaz Ruiz", "OK");
        assertTrue("saved", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz Ruiz"), 10000));
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), storedNames());
    }

    @Test
    public void cancelLeavesTheClientAsItWas() throws Exception {
        Host host = openClientes();
        ListView rows = host.top().findViewById(ResIds.mainList);
        int position = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, rows.getItemIdAtPosition(position));
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && texts(h.top().getWindow().getDecorView()).contains("Ana Torres"), 10000));
        edit(host, "Ana Torres", "Ana Gil", "Cancel");
        assertTrue("back", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Carla Ruiz"), 10000));
        rows = host.top().findViewById(ResIds.mainList);
        assertTrue(texts(rows).toString(), texts(rows).contains("Ana Torres"));
        assertFalse(texts(rows).contains("Ana Gil"));
        assertEquals(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz"), storedNames());
    }

    /** Closed and started again, the launcher opens the installed app: the login, the main menu, the first run's data. */
    @Test
    public void aSecondStartLogsOnToTheInstalledAppWithItsData() throws Throwable {
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), namesAfterASecondStart(() -> { }));
    }

    /** Without the appname preference the launcher finds the installed app by its marker file, not copying it again. */
    @Test
    public void withoutItsNameTheInstalledAppIsFoundByItsMarker() throws Throwable {
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), namesAfterASecondStart(
                () -> Utils.savePreference(RuntimeEnvironment.getApplication(), "", "appname")));
    }

    /** Mappings installed from an older bundle are replaced: the bundled app is installed again. */
    @Test
    public void anInstalledAppThatDiffersFromTheBundledOneIsInstalledAgain() throws Throwable {
        assertEquals(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz"), namesAfterASecondStart(() -> {
            File mappings = new File(xoneApp.getInstance().getAppPath(), "mappings.xml");
            Files.writeString(mappings.toPath(), Files.readString(mappings.toPath()) + "<!-- older -->");
        }));
    }

    /**
     * The load screen takes the screen-orientation of app.xml once it has read it, and the next start loads through that
     * orientation's variant of the load screen, which hands its result back as the plain one does: the login comes.
     */
    @Test
    public void theLoadScreensOrientationVariantsEndInTheLogin() throws Exception {
        Host host = logOn();
        String[] held = {"portrait", "landscape", "landscape"};
        Class<?>[] screens = {LoadAppActivity.class, LoadAppActivityPortrait.class, LoadAppActivityLandscape.class};
        for (int i = 0; i < held.length; i++) {
            File app = new File(xoneApp.getInstance().getAppPath(), "app.xml");
            Files.writeString(app.toPath(), Files.readString(app.toPath())
                    .replaceAll(" screen-orientation=\"\\w+\"", "").replace("<app ", "<app screen-orientation=\"" + held[i] + "\" "));
            close(host);
            host = logOn();
            LoadAppActivity screen = LoadAppActivity.getInstance();
            assertEquals(screens[i], screen.getClass());
            assertEquals(held[i].equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        }
    }

    /**
     * Logs on, renames a customer in the app's database, closes the launcher, does what is given between the two runs
     * and logs on again: the customers' names that the app then holds.
     */
    static List<String> namesAfterASecondStart(ThrowingRunnable between) throws Throwable {
        Host host = logOn();
        File db = new File(xoneApp.getInstance().getAppPath(), "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            sql.execSQL("UPDATE gen_clientes SET NOMBRE = ? WHERE NOMBRE = ?", new Object[] {"Bruno Diaz Ruiz", "Bruno Diaz"});
        }
        close(host);
        between.run();
        logOn();
        return storedNames();
    }

    /** Closes the launcher from its menu, as a user does. */
    static void close(Host host) throws InterruptedException {
        Activity entry = host.top();
        shadowOf(entry).clickMenuItem(ResIds.menu_exit);
        assertTrue("closed", host.runUntil(h -> entry.isFinishing(), 10000));
    }

    /** The customers' names as the app's database holds them. */
    static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        File db = new File(xoneApp.getInstance().getAppPath(), "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = sql.rawQuery("SELECT NOMBRE FROM gen_clientes ORDER BY NOMBRE", null)) {
            while (rows.moveToNext()) {
                names.add(rows.getString(0));
            }
        }
        return names;
    }

    /** Types a new text over the field that shows the old one, as a user does, and presses the button. */
    static void edit(Host host, String old, String text, String button) {
        View form = host.top().getWindow().getDecorView();
        EditText field = find(form, EditText.class, old);
        field.requestFocus();
        field.setText(text);
        find(form, Button.class, button).performClick();
    }
}
