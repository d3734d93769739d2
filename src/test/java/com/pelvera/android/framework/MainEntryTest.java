/*
 * Drives the demo app through its launcher as a user would, in Robolectric: the static helpers log
 * on, open the client list, open a client's form, type over fields and read the app's SQLite
 * database, and the tests chain them. Each helper waits through `Host.runUntil` and asserts its
 * result, so a screen that never comes fails with a named message. The app's files sit under
 * `xoneApp.getInstance().getAppPath()`, and several tests edit them or the database directly
 * between two starts. This checks whether the app installs its bundled copy again or keeps what it
 * has.
 */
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
import com.pelvera.android.framework.activities.ReplicaConsoleActivityTest;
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

    /**
     * Finds the login among the dialogs: a `ProgressDialog` is also an `AlertDialog`, so it is
     * ruled out, and only a dialog holding the user field counts. Otherwise the method returns
     * null, which callers poll on.
     */
    public static AlertDialog loginDialog() {
        Dialog dialog = Host.dialog();
        // `findViewById` on a dialog finds nothing until its content exists, so a dialog that is
        // built but not yet laid out also yields null here.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                && dialog.findViewById(ResIds.login_user) != null ? (AlertDialog) dialog : null;
    }

    /** The texts that a view shows, depth first. */
    public static List<String> texts(View view) {
        // Each call builds its own list and merges the children's lists in order, giving a
        // pre-order walk: a parent's text comes before its children's.
        List<String> texts = new ArrayList<>();
        // Empty texts are skipped, so hint-only or blank fields add nothing to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Any `TextView` that is also a `ViewGroup` gives its own text and then its children's.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view of the type that shows the text. */
    public static <T extends TextView> T find(View view, Class<T> type, String text) {
        // `contentEquals` compares the characters of any `CharSequence`, so styled or spannable
        // text matches a plain string of the same characters.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        // The search is depth first and stops at the first match; with no match anywhere it
        // returns null.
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
        // The first start copies and loads the app before the login shows, which is why this wait
        // is longer than the later ones.
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue("login dialog", host.runUntil(h -> loginDialog() != null, 20000));
        AlertDialog login = loginDialog();
        ((EditText) login.findViewById(ResIds.login_user)).setText("admin");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main menu is recognised by its view on the top activity, not by the activity's
        // class.
        assertTrue("main menu", host.runUntil(h -> h.top().findViewById(ResIds.main_menu_view) != null, 10000));
        return host;
    }

    /** Logs on and opens the Clientes entry of the main menu: its list. */
    public static Host openClientes() throws InterruptedException {
        Host host = logOn();
        ViewGroup menu = host.top().findViewById(ResIds.main_menu_view);
        // Checks only that the menu shows this entry somewhere; the click below assumes it is the
        // first item of the menu's first child.
        assertTrue(texts(menu).contains("Clientes"));
        AdapterView<?> items = (AdapterView<?>) menu.getChildAt(0);
        // `performItemClick` fires the item listener directly, without touch events; the list is
        // ready once the top activity is the collection list and a known client appears in it.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue("list", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz"), 10000));
        return host;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheLoginAskedAgain() throws Exception {
        // Same start as `logOn`, but a password is typed so that the login is refused.
        Host host = Host.launch(mainEntry.class, new Intent(Intent.ACTION_MAIN));
        assertTrue("login dialog", host.runUntil(h -> loginDialog() != null, 20000));
        AlertDialog login = loginDialog();
        ((EditText) login.findViewById(ResIds.login_user)).setText("admin");
        ((EditText) login.findViewById(ResIds.login_password)).setText("secreto");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected message is read from the app's own string resource, so the check follows
        // whatever language the resources are in.
        String refused = host.top().getString(ResStrings.login_failed);
        assertTrue("refused", host.runUntil(h -> Host.dialog() != null
                && texts(Host.dialog().getWindow().getDecorView()).contains(refused), 5000));
        // While the refusal shows, no main menu may have been built behind it.
        assertNull(host.top().findViewById(ResIds.main_menu_view));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal must bring a fresh login dialog back.
        assertTrue("login asked again", host.runUntil(h -> loginDialog() != null, 5000));
    }

    @Test
    public void theOptionsMenuSwitchesTheViewModeOpensTheReplicaConsoleAndExits() throws Exception {
        // The view mode is read per app name; it starts at 1, and one click of the menu item makes
        // it 2, while the main menu view stays in place.
        Host host = logOn();
        mainEntry entry = (mainEntry) host.top();
        assertEquals(1, entry.readMenuMode("demo"));
        shadowOf(entry).clickMenuItem(ResIds.menu_view_mode);
        assertEquals(2, entry.readMenuMode("demo"));
        assertNotNull(entry.findViewById(ResIds.main_menu_view));

        // The options menu items are clicked through Robolectric's shadow, without opening the
        // menu.
        shadowOf(entry).clickMenuItem(ResIds.menu_replica);
        assertTrue("replica console", host.runUntil(h -> h.top() instanceof ReplicaConsoleActivity, 10000));
        assertNotNull(host.top().findViewById(ResIds.replicaLog));
        // The console is left first, so that the exit item is clicked on the launcher with nothing
        // on top of it.
        ReplicaConsoleActivityTest.leave(host.top());

        shadowOf(entry).clickMenuItem(ResIds.menu_exit);
        assertTrue("exit", host.runUntil(h -> entry.isFinishing(), 10000));
    }

    @Test
    public void logsOnAndOpensAClientFromTheMenusList() throws Exception {
        Host host = openClientes();
        List<String> list = texts(host.top().findViewById(ResIds.mainList));
        // The list's texts are passed as the message, so a failure shows what the list held.
        assertTrue(list.toString(), list.containsAll(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz")));

        // Index 1 is the second client row, counted after any header views (see `openClient`).
        openClient(host, 1, "Bruno Diaz");
        assertTrue(texts(host.top().getWindow().getDecorView()).containsAll(List.of("Nombre", "Madrid")));
        // The name field is found by the text it shows, retyped and confirmed with the form's OK
        // button.
        edit(host, "Bruno Diaz", "Bruno Diaz Ruiz", "OK");
        assertTrue("saved", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz Ruiz"), 10000));
        // The database must hold the new name as well, in the same id order as before.
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), stored("NOMBRE"));
    }

    @Test
    public void cancelLeavesTheClientAsItWas() throws Exception {
        Host host = openClientes();
        // Index 0 opens the first client row.
        openClient(host, 0, "Ana Torres");
        edit(host, "Ana Torres", "Ana Gil", "Cancel");
        // The wait is for a name that the edit did not touch, so it only shows that the list is
        // back and loaded.
        assertTrue("back", host.runUntil(h -> h.top() instanceof MainListCollectionActivity
                && texts(h.top().findViewById(ResIds.mainList)).contains("Carla Ruiz"), 10000));
        ListView rows = host.top().findViewById(ResIds.mainList);
        assertTrue(texts(rows).toString(), texts(rows).contains("Ana Torres"));
        assertFalse(texts(rows).contains("Ana Gil"));
        // After Cancel the stored names are exactly the seeded three.
        assertEquals(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz"), stored("NOMBRE"));
    }

    /** Closed and started again, the launcher opens the installed app: the login, the main menu, the first run's data. */
    @Test
    public void aSecondStartLogsOnToTheInstalledAppWithItsData() throws Throwable {
        // The renamed value survives the restart, which shows the installed database was kept
        // rather than copied over.
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), namesAfterASecondStart(() -> { }));
    }

    /** Without the appname preference the launcher finds the installed app by its marker file, not copying it again. */
    @Test
    public void withoutItsNameTheInstalledAppIsFoundByItsMarker() throws Throwable {
        // The app name is taken away between runs; the expected names are the renamed ones, so the
        // installed copy must have been found, not replaced.
        assertEquals(List.of("Ana Torres", "Bruno Diaz Ruiz", "Carla Ruiz"), namesAfterASecondStart(
                () -> Utils.savePreference(RuntimeEnvironment.getApplication(), "", "appname")));
    }

    /** Mappings installed from an older bundle are replaced: the bundled app is installed again. */
    @Test
    public void anInstalledAppThatDiffersFromTheBundledOneIsInstalledAgain() throws Throwable {
        // The expected names are the seeded ones: the reinstall replaced the database, so the
        // rename made before is gone.
        assertEquals(List.of("Ana Torres", "Bruno Diaz", "Carla Ruiz"), namesAfterASecondStart(() -> {
            File mappings = new File(xoneApp.getInstance().getAppPath(), "mappings.xml");
            // Appending an XML comment keeps the file well formed but makes its content differ
            // from the bundled mappings.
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
        // The screen class checked lags one step behind the orientation written, since a start
        // only learns the orientation once it reads `app.xml`. Round 0 writes portrait and loads
        // through the plain screen; round 1 writes landscape and loads through the portrait
        // variant; round 2 loads through the landscape variant.
        String[] held = {"portrait", "landscape", "landscape"};
        Class<?>[] screens = {LoadAppActivity.class, LoadAppActivityPortrait.class, LoadAppActivityLandscape.class};
        for (int i = 0; i < held.length; i++) {
            File app = new File(xoneApp.getInstance().getAppPath(), "app.xml");
            // Any existing orientation attribute is removed first, so `app.xml` ends with exactly
            // one, inserted right after `<app `.
            Files.writeString(app.toPath(), Files.readString(app.toPath())
                    .replaceAll(" screen-orientation=\"\\w+\"", "").replace("<app ", "<app screen-orientation=\"" + held[i] + "\" "));
            close(host);
            host = logOn();
            // The load screen of the start just made is read through its static instance, since it
            // has already handed back to the launcher.
            LoadAppActivity screen = LoadAppActivity.getInstance();
            assertEquals(screens[i], screen.getClass());
            // Whatever the variant, the requested orientation always follows the value just
            // written.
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
        // The database is written while the app is still logged on; the parameterised UPDATE
        // renames only the row that still holds the old name.
        File db = new File(xoneApp.getInstance().getAppPath(), "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            sql.execSQL("UPDATE gen_clientes SET NOMBRE = ? WHERE NOMBRE = ?", new Object[] {"Bruno Diaz Ruiz", "Bruno Diaz"});
        }
        close(host);
        // Runs after the launcher has finished and before the next start, so changes to files or
        // preferences are seen by that start.
        between.run();
        // The host from this second log on is not needed; only the database is read after it.
        logOn();
        return stored("NOMBRE");
    }

    /** Closes the launcher from its menu, as a user does. */
    static void close(Host host) throws InterruptedException {
        // The activity is captured before the click, so the wait checks that same launcher and not
        // whatever comes on top later.
        Activity entry = host.top();
        shadowOf(entry).clickMenuItem(ResIds.menu_exit);
        assertTrue("closed", host.runUntil(h -> entry.isFinishing(), 10000));
    }

    @Test
    public void theSortListOrdersTheListByTheFieldChosen() throws Exception {
        Host host = openClientes();
        host.top().findViewById(ResIds.sortButton).performClick();
        ListView sorts = host.top().findViewById(ResIds.sortList);
        // The sort list is built asynchronously; it holds one row per sortable field, in this
        // order.
        assertTrue("sort list", host.runUntil(h -> texts(sorts).equals(List.of("Nombre", "Ciudad")), 5000));
        // Row 0 is the first field in the list, and its descending button sorts the client list by
        // it, Z to A.
        sorts.getChildAt(0).findViewById(ResIds.sortDescButton).performClick();
        assertTrue("sorted", host.runUntil(h -> {
            List<String> names = texts(h.top().findViewById(ResIds.mainList));
            // The `>= 0` test matters because `indexOf` gives -1 for a missing name, and -1 would
            // pass the ordering comparisons below.
            return names.indexOf("Carla Ruiz") >= 0 && names.indexOf("Carla Ruiz") < names.indexOf("Bruno Diaz")
                    && names.indexOf("Bruno Diaz") < names.indexOf("Ana Torres");
        }, 10000));
    }

    /** The toolbar's search shows on a list that is no filter and reloads the list by the filter typed. */
    @Test
    public void theToolbarsSearchFiltersTheListByTheTextTyped() throws Exception {
        Host host = openClientes();
        View search = host.top().findViewById(ResIds.searchButton);
        EditText text = host.top().findViewById(ResIds.searchText);
        // Both the search button and its text field must show on a plain, unfiltered list.
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        // The typed text is a filter condition on a column, not free text; one client matches it
        // and another does not.
        text.setText("CIUDAD='Madrid'");
        search.performClick();
        assertTrue("searched", host.runUntil(h -> texts(h.top().findViewById(ResIds.mainList)).contains("Bruno Diaz")
                && !texts(h.top().findViewById(ResIds.mainList)).contains("Ana Torres"), 10000));
    }

    @Test
    public void aClientsFormShowsTheUserItIsLinkedTo() throws Exception {
        Host host = openClientes();
        openClient(host, 1, "Bruno Diaz");
        // The form's data object holds the linked user's value under this field, before anything
        // checks the screen.
        assertEquals("Admin", ((EditViewHyper) host.top()).getDataObject().get("MAP_USUARIO"));
        // The combo fills later than the data object, so its shown text is waited for.
        assertTrue("the combo shows the user", host.runUntil(h -> texts(h.top().getWindow().getDecorView()).contains("Admin"), 5000));
    }

    @Test
    public void aNewClientsFormComputesItsFormulaAndSavesTheBalanceTyped() throws Exception {
        Host host = openClientes();
        // The new button on the list opens an empty client form; the form counts as ready once its
        // formula field's label shows.
        host.top().findViewById(ResIds.newButton).performClick();
        assertTrue("new client's form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && texts(h.top().getWindow().getDecorView()).contains("Doble"), 10000));
        // DOBLE is [SALDO]*2 over a balance that is not set yet.
        assertEquals(0.0, ((Number) ((EditViewHyper) host.top()).getDataObject().get("DOBLE")).doubleValue(), 0);
        // The balance field starts showing `0.00`; typing a value and pressing OK saves the new
        // client.
        edit(host, "0.00", "12.5", "OK");
        assertTrue("saved", host.runUntil(h -> h.top() instanceof MainListCollectionActivity, 10000));
        // No dialog, such as a save error, may remain after the save.
        assertNull(Host.dialog());
        // Index 3 is the fourth row in id order, where the new client is expected after the three
        // seeded ones.
        assertEquals("12.5", stored("SALDO").get(3));
    }

    /** Opens the edit form of the client at the index of the list, as a tap on its row does. */
    static void openClient(Host host, int index, String name) throws InterruptedException {
        ListView rows = host.top().findViewById(ResIds.mainList);
        // List positions count header views first: with one header, index 1 becomes position 2.
        int position = rows.getHeaderViewsCount() + index;
        // A `ListView` only has child views for rows on screen, so the child index is the position
        // minus the first visible position; with nothing scrolled that is position 2, child 2.
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, rows.getItemIdAtPosition(position));
        // The form counts as open once the top activity is an edit view showing the client's name.
        assertTrue("edit form", host.runUntil(h -> h.top() instanceof EditViewHyper
                && texts(h.top().getWindow().getDecorView()).contains(name), 10000));
    }

    /** A column of the customers as the app's database holds them, in the order of their ids. */
    static List<String> stored(String column) {
        List<String> values = new ArrayList<>();
        File db = new File(xoneApp.getInstance().getAppPath(), "bd/gestion.db");
        // Read-only and closed by try-with-resources, so each call sees what is committed at that
        // moment without holding the file open.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = sql.rawQuery("SELECT " + column + " FROM gen_clientes ORDER BY ID", null)) {
            while (rows.moveToNext()) {
                // Each value is read as a string, so a numeric column comes back in SQLite's text
                // form, such as `12.5`.
                values.add(rows.getString(0));
            }
        }
        return values;
    }

    /** Types a new text over the field that shows the old one, as a user does, and presses the button. */
    static void edit(Host host, String old, String text, String button) {
        View form = host.top().getWindow().getDecorView();
        // The field is picked by its current text, so that text must be unique among the form's
        // edit fields.
        EditText field = find(form, EditText.class, old);
        // Focus moves to the field first, as a tap would, before its text changes.
        field.requestFocus();
        field.setText(text);
        // The button is found by its exact label on the same window.
        find(form, Button.class, button).performClick();
    }
}
