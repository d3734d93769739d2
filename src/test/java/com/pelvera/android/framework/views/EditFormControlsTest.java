/*
 * Robolectric tests that open the edit form activity over the demo app's data and drive its
 * controls as a user or a script would. Before each test, loadDemoApp sets the application and
 * loads the demo; a test may reload the demo with extra mapping XML or change loaded objects, and
 * must do so before openForm, which builds the form from that data. openForm starts the activity
 * with the list's intent and waits for its data, while field and child search the view tree for a
 * control by its property tag or by its type. waitFor polls a condition while running the main
 * looper, so work posted by controls or scripts finishes before the checks. Results are checked on
 * the form's data object, on the shown views or in the app's SQLite database.
 */
package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.xone.controls.views.XOneProgressBar;
import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.editor.EditViewController;
import app.slider.StarRatingView;
import app.views.LinkedSpinner;
import app.views.PageGroupLayout;
import app.views.PictureView;
import utils.NumberUtils;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * The edit form of an object, opened with the intent that the list uses, builds its page from
 * the collection's mapping, and its controls show and change the object's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFormControlsTest {
    /**
     * The Robolectric application cast to xoneApp; its app path holds the database file and the
     * files folder that several tests write pictures into.
     */
    private xoneApp app;
    /** A picture whose download fails, or a zoom image whose file stands nowhere, shows the field's error-image from the app folder. */
    @Test
    public void failedPicturesShowTheErrorImage() throws Exception {
        // The error image must be on disk before the form opens; isDirectory or mkdirs accepts a
        // files folder already left there as well as a new one.
        File files = new File(app.getAppPath(), "files");
        assertTrue(files.isDirectory() || files.mkdirs());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(files, "sinlogo.png"))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Binding to port 0 takes a free port from the system, and leaving the try block closes
        // it, so nothing listens there and the LOGO download is refused at once instead of waiting
        // for a timeout.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        // These puts change the loaded object itself; openForm calls LoadAll only on an empty
        // collection, so they are not read again over these values.
        fichas.get(0).put("LOGO", "http://127.0.0.1:" + closedPort + "/logo.png");
        // No file named falta.png is written to the files folder, so the zoom image finds nothing.
        fichas.get(0).put("FOTO", "falta.png");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneImageView logo = field(form.getWindow().getDecorView(), "LOGO", XOneImageView.class);
        XOneImageViewZoom zoom = field(form.getWindow().getDecorView(), "FOTO", XOneImageViewZoom.class);
        // Both drawables are awaited together; waitFor gives up after about five seconds without
        // failing, so the asserts below tell which image never came.
        waitFor(() -> logo.getDrawable() != null && zoom.getDrawable() != null);
        assertNotNull(logo.getDrawable());
        assertNotNull(zoom.getDrawable());
    }

    /**
     * The demo data that openForm reads; tests that call DemoApp.load with extra XML replace it
     * before opening the form.
     */
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        // Runs before each test, so every test starts from a fresh load of the demo.
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.load(null);
    }

    /** As MainListCollectionActivity.editObject opens the object at the index of its loaded collection. */
    static EditViewHyper openForm(XoneApplication appData, String collName, int index) throws Exception {
        // LoadAll runs only when the collection is empty, which keeps objects a test loaded and
        // changed beforehand; an empty load fails the test.
        XoneDataCollection coll = appData.GetCollection(collName);
        if (coll.getCount() == 0) {
            assertTrue(coll.LoadAll());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditViewHyper.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("collname", collName);
        intent.putExtra("saveandquit", true);
        // The index goes in boxed as an Integer, as the list puts it.
        intent.putExtra("index", Integer.valueOf(index));
        // setup drives the activity through create, start and resume; its data can still be
        // loading then, so isDataLoaded is polled before the form is handed back.
        EditViewHyper form = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
        waitFor(form::isDataLoaded);
        return form;
    }

    /**
     * The first client's form, in the demo loaded with the given props and a button (its prop the
     * node's name in capitals) whose node runs the script; as mainEntry, the app gets its ui object.
     */
    private EditViewHyper openFormWithButtonNode(String props, String node, String script) throws Exception {
        // For node "guardar" this adds a prop GUARDAR of type B titled guardar whose method is
        // executeNode(guardar), and a guardar node with refresh="false" whose runscript action
        // holds the script; Locale.ROOT keeps the upper-casing free of the device locale.
        appData = DemoApp.load(null, props + "<prop name=\"" + node.toUpperCase(java.util.Locale.ROOT) + "\" type=\"B\" title=\"" + node
                + "\" method=\"executeNode(" + node + ")\"/><" + node + " refresh=\"false\"><action name=\"runscript\">"
                + "<script language=\"javascript\">" + script + "</script></action></" + node + ">");
        // Gives scripts their ui object, which the button scripts use for getView, refresh and
        // hideGroup.
        appData.setUserInterface(new com.pelvera.android.framework.XoneGlobalUI());
        return openForm(appData, "Clientes", 0);
    }

    /**
     * Up to 250 rounds of 20 ms, about five seconds; each round sleeps so background threads can
     * move on, then runs what they posted to the main looper. A timeout returns quietly and leaves
     * the failure to the caller's asserts.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs tasks posted by the same step that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first view of the type whose tag equals the property
     * name; a null root, or a tree with no match, gives null.
     */
    static <T extends View> T field(View root, String propName, Class<T> type) {
        if (type.isInstance(root) && propName.equals(root.getTag())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = field(group.getChildAt(i), propName, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the date field's picker and confirms the day in it. */
    static void pickDate(XOneDateTime date, int year, int month, int day) throws InterruptedException {
        // The picker opens on a click of the date button and may be posted, so the test waits
        // until a DatePickerDialog is the latest dialog and showing.
        date.findViewById(ResIds.dateButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as the Calendar constants the callers pass.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The value must be a Calendar, or the cast fails; month is compared zero-based.
     */
    static void assertDay(int year, int month, int day, Object value) {
        Calendar set = (Calendar) value;
        assertEquals(year, set.get(Calendar.YEAR));
        assertEquals(month, set.get(Calendar.MONTH));
        assertEquals(day, set.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same depth-first walk as field but by type alone; the root is tested first, so a root of the
     * type is returned itself.
     */
    static <T extends View> T child(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = child(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pageShowsAControlForEachFieldOfTheMapping() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        View root = form.getWindow().getDecorView();
        // The first page container in the window, then the first edit page inside it, hold the
        // mapping's controls.
        PageContainerView pages = child(root, PageContainerView.class);
        EditFramePage page = child(pages, EditFramePage.class);
        assertNotNull(page);

        // The text control wraps an EditText; its text is the object's NOMBRE in the demo.
        assertEquals("Ana Torres", child(field(page, "NOMBRE", XOneEditText.class), EditText.class).getText().toString());
        assertNotNull(field(page, "ALTA", XOneDateTime.class));
        assertNotNull(field(page, "ACTIVA", XOneCheckBox.class));
        assertNotNull(field(page, "VALORACION", StarRatingView.class));
        assertNotNull(field(page, "MAP_USUARIO", LinkedSpinner.class));
        // LOGO holds no picture yet.
        assertNull(field(page, "LOGO", XOneImageView.class).getDrawable());
        assertNotNull(field(page, "WEB", XOneWebView.class));
        assertEquals("Renombrar", field(page, "RENOMBRAR", XOneButton.class).getText().toString());
        // IDUSUARIO is visible="0": not in the form.
        assertNull(field(page, "IDUSUARIO", View.class));
    }

    @Test
    public void typingInATextFieldSetsTheObjectsValue() throws Exception {
        EditViewHyper form = openForm(appData, "Clientes", 0);
        EditText text = child(field(form.getWindow().getDecorView(), "CIUDAD", XOneEditText.class), EditText.class);
        // Focus is taken before and dropped after the edit, as when a user leaves the field, and
        // the object's value is polled for afterwards.
        text.requestFocus();
        text.setText("Cadiz");
        text.clearFocus();
        waitFor(() -> "Cadiz".equals(form.getDataObject().get("CIUDAD")));
        assertEquals("Cadiz", form.getDataObject().get("CIUDAD"));
    }

    /** A text field's ontextlengthchanged, bound before the form shows, runs as the user types. */
    @Test
    public void typingRunsTheTextCallbackThatTheScriptBound() throws Exception {
        // The before-edit node binds the callback before the form shows; it writes "L" plus the
        // text length into NOMBRE, so typing "Cadiz", five characters, gives "L5".
        appData = DemoApp.load(null, "<before-edit><action name=\"runscript\"><script language=\"javascript\">"
                + "self.bind(\"CIUDAD\", \"ontextlengthchanged\", function(e) { self.setValue(\"NOMBRE\", \"L\" + e.length); });"
                + "</script></action></before-edit>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        child(field(form.getWindow().getDecorView(), "CIUDAD", XOneEditText.class), EditText.class).setText("Cadiz");
        waitFor(() -> "L5".equals(form.getDataObject().get("NOMBRE")));
        assertEquals("L5", form.getDataObject().get("NOMBRE"));
    }

    @Test
    public void textTypedIntoANewRecordIsSavedWithTheForm() throws Exception {
        // newobject asks the form for a new record instead of an index into the collection.
        Intent intent = new Intent(app, EditViewHyper.class).setAction(Intent.ACTION_MAIN)
                .putExtra("collname", "Clientes").putExtra("saveandquit", true).putExtra("newobject", true);
        EditViewHyper form = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
        waitFor(form::isDataLoaded);
        View root = form.getWindow().getDecorView();
        // Typed field after field, as a user does, the last one left for the city; then OK.
        for (String[] typed : new String[][]{{"NOMBRE", "Diana Paz"}, {"SALDO", "12.5"}}) {
            EditText text = child(field(root, typed[0], XOneEditText.class), EditText.class);
            text.requestFocus();
            text.setText(typed[1]);
        }
        // Moving focus to CIUDAD takes it off SALDO, as tapping the next field would; nothing is
        // typed there.
        child(field(root, "CIUDAD", XOneEditText.class), EditText.class).requestFocus();
        assertTrue(form.saveObject());
        assertEquals("Diana Paz", form.getDataObject().get("NOMBRE"));
        // The saved record is read back from the app's database file, so the check covers the
        // write, not only the object in memory.
        File db = new File(app.getAppPath(), "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = sql.rawQuery("SELECT SALDO FROM gen_clientes WHERE NOMBRE = ?", new String[]{"Diana Paz"})) {
            assertTrue(row.moveToFirst());
            // The text "12.5" typed into SALDO must come back as exactly 12.5, with a delta of 0.
            assertEquals(12.5, row.getDouble(0), 0);
        }
    }

    /** A button's node saves the form through ui.getView(self): the text still in its field is saved with it. */
    @Test
    public void scriptSavesTheFormWithTheTextTyped() throws Exception {
        // SALDO is set to 1 only when saveObject returns true, so SALDO reaching 1 shows that the
        // script's save succeeded.
        EditViewHyper form = openFormWithButtonNode("", "guardar", "if (ui.getView(self).saveObject()) self.setValue(\"SALDO\", 1);");
        View root = form.getWindow().getDecorView();
        EditText city = child(field(root, "CIUDAD", XOneEditText.class), EditText.class);
        // CIUDAD keeps focus while its text is set, so the text is still in the field when the
        // button's script saves.
        city.requestFocus();
        city.setText("Cadiz");
        assertTrue(field(root, "GUARDAR", XOneButton.class).performClick());
        waitFor(() -> NumberUtils.toLong(form.getDataObject().get("SALDO")) == 1);
        File db = new File(app.getAppPath(), "bd/gestion.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = sql.rawQuery("SELECT CIUDAD FROM gen_clientes WHERE ID = ?", new String[]{String.valueOf(form.getDataObject().get("ID"))})) {
            assertTrue(row.moveToFirst());
            assertEquals("Cadiz", row.getString(0));
        }
    }

    @Test
    public void pageSwipeOfTheCollectionSwipesToTheNextGroup() throws Exception {
        // page-swipe turns on swiping, and NOTA in group 2 gives the form a second group page to
        // swipe to.
        appData = DemoApp.load(null, "<platform name=\"android\" page-swipe=\"true\"/><prop name=\"NOTA\" type=\"T\" title=\"Nota\" group=\"2\"/>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        EditGroupViewPager groups = child(form.getWindow().getDecorView(), EditGroupViewPager.class);
        // A finger drawn from right to left over the form.
        int[] at = new int[2];
        groups.getLocationInWindow(at);
        float y = at[1] + groups.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View decor = form.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 280, y, 0));
        for (int i = 1; i <= 5; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + 280 - i * 50, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0] + 30, y, 0));
        assertEquals(1, groups.getCurrentItem());
    }

    @Test
    public void scriptSetsTheInputTypeOfATextField() throws Exception {
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneEditText city = field(form.getWindow().getDecorView(), "CIUDAD", XOneEditText.class);
        // The change may be posted to the main thread, so the looper is run before the input type
        // is read back.
        city.setInputType("phone");
        ShadowLooper.idleMainLooper();
        assertEquals("phone", city.getInputType());
    }

    @Test
    public void tappingAButtonRunsItsNode() throws Exception {
        // In the demo, the RENOMBRAR button's node changes NOMBRE from "Ana Torres" to "Ana Torres
        // SL".
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneButton button = field(form.getWindow().getDecorView(), "RENOMBRAR", XOneButton.class);
        assertTrue(button.performClick());
        waitFor(() -> "Ana Torres SL".equals(form.getDataObject().get("NOMBRE")));
        assertEquals("Ana Torres SL", form.getDataObject().get("NOMBRE"));
        // The node refreshes NOMBRE alone: its field in the edit form shows the new value.
        EditText name = child(field(form.getWindow().getDecorView(), "NOMBRE", XOneEditText.class), EditText.class);
        waitFor(() -> "Ana Torres SL".equals(name.getText().toString()));
        assertEquals("Ana Torres SL", name.getText().toString());
    }

    @Test
    public void scriptRefreshShowsTheNamedFieldsNewValue() throws Exception {
        // The node itself refreshes nothing: ui.refresh names the field to show again.
        EditViewHyper form = openFormWithButtonNode("", "mudar", "self.setValue(\"CIUDAD\", \"Lugo\"); ui.refresh(\"CIUDAD\");");
        EditText city = child(field(form.getWindow().getDecorView(), "CIUDAD", XOneEditText.class), EditText.class);
        assertTrue(field(form.getWindow().getDecorView(), "MUDAR", XOneButton.class).performClick());
        waitFor(() -> "Lugo".equals(city.getText().toString()));
        assertEquals("Lugo", form.getDataObject().get("CIUDAD"));
        assertEquals("Lugo", city.getText().toString());
    }

    @Test
    public void scriptHidesAGroupOfTheForm() throws Exception {
        // NOTA in group 2 makes two group pages; the button's script hides group 2, which should
        // leave one page and no dialog.
        EditViewHyper form = openFormWithButtonNode("<prop name=\"NOTA\" type=\"T\" title=\"Nota\" group=\"2\"/>", "ocultar", "ui.hideGroup(\"2\");");
        assertEquals(2, child(form.getWindow().getDecorView(), EditGroupViewPager.class).getAdapter().getCount());
        assertTrue(field(form.getWindow().getDecorView(), "OCULTAR", XOneButton.class).performClick());
        waitFor(() -> child(form.getWindow().getDecorView(), EditGroupViewPager.class).getAdapter().getCount() == 1);
        assertEquals(1, child(form.getWindow().getDecorView(), EditGroupViewPager.class).getAdapter().getCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkBoxAndRatingSetTheirFields() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        View root = form.getWindow().getDecorView();
        // A click toggles the check box that starts unchecked in the demo to checked, stored as 1;
        // the rating bar is set to four stars.
        child(field(root, "ACTIVA", XOneCheckBox.class), CheckBox.class).performClick();
        child(field(root, "VALORACION", StarRatingView.class), RatingBar.class).setRating(4f);
        waitFor(() -> NumberUtils.toLong(form.getDataObject().get("ACTIVA")) == 1 && NumberUtils.toLong(form.getDataObject().get("VALORACION")) == 4);
        assertEquals(1, NumberUtils.toLong(form.getDataObject().get("ACTIVA")));
        assertEquals(4, NumberUtils.toLong(form.getDataObject().get("VALORACION")));
        // The check box sets its field off the UI thread; showing the field again shows no error.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void comboListsTheLinkedCollectionAndSetsTheLinkedId() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        LinkedSpinner combo = field(form.getWindow().getDecorView(), "MAP_USUARIO", LinkedSpinner.class);
        // The adapter is filled from the linked collection, which in the demo has one item.
        waitFor(() -> combo.adapter != null && combo.adapter.getCount() == 1);
        assertEquals(1, combo.adapter.getCount());
        Spinner spinner = child(combo, Spinner.class);
        // Choosing that first item should store its ID, 1, in the IDUSUARIO field.
        spinner.setSelection(0);
        waitFor(() -> form.getDataObject().get("IDUSUARIO") != null);
        assertEquals(1, NumberUtils.toLong(form.getDataObject().get("IDUSUARIO")));
    }

    @Test
    public void pickingADateSetsTheDateField() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneDateTime date = field(form.getWindow().getDecorView(), "ALTA", XOneDateTime.class);
        // The demo's ALTA shows as 2024/03/01 before the pick.
        assertEquals("2024/03/01", ((TextView) date.findViewById(ResIds.editDate)).getText().toString());
        pickDate(date, 2025, Calendar.JUNE, 20);
        waitFor(() -> form.getDataObject().get("ALTA") instanceof Calendar
                && ((Calendar) form.getDataObject().get("ALTA")).get(Calendar.YEAR) == 2025);
        assertDay(2025, Calendar.JUNE, 20, form.getDataObject().get("ALTA"));
    }

    /** A date field without date-format shows the device's short date; the object takes the picked day. */
    @Test
    public void pickingADateInTheDevicesFormatStoresThatDay() throws Exception {
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneDateTime date = field(form.getWindow().getDecorView(), "ALTA", XOneDateTime.class);
        pickDate(date, 2025, Calendar.JANUARY, 15);
        ShadowLooper.idleMainLooper();
        // ALTA in Clientes has no date-format, so it shows the short date of the test's default
        // locale, M/d/yy, here 1/15/25.
        assertEquals("1/15/25", ((TextView) date.findViewById(ResIds.editDate)).getText().toString());
        assertDay(2025, Calendar.JANUARY, 15, form.getDataObject().get("ALTA"));
    }

    /** A date field with its own date-format and locale shows the picked day in that locale, stores it and runs its onchange. */
    @Test
    public void pickingADateInTheFieldsLocaleStoresThatDay() throws Exception {
        // FECHA shows dates as "d MMMM yyyy" in Spanish, and its onchange node adds 1 to SALDO, so
        // SALDO counts how many times onchange ran.
        appData = DemoApp.load(null, "<prop name=\"FECHA\" type=\"D\" title=\"Fecha\" date-format=\"d MMMM yyyy\" locale=\"es\" onchange=\"cambio\"/>"
                + "<cambio><action name=\"runscript\"><script language=\"javascript\">self.setValue(\"SALDO\", self.getValue(\"SALDO\") + 1);</script></action></cambio>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        // SALDO before any pick is the base for counting onchange runs.
        double saldo = NumberUtils.toDouble(form.getDataObject().get("SALDO"));
        int[][] days = {{2025, Calendar.JANUARY, 15}, {2024, Calendar.NOVEMBER, 3}};
        for (int i = 0; i < days.length; i++) {
            // The onchange shows the form again: each pick is made on the field shown then.
            pickDate(field(form.getWindow().getDecorView(), "FECHA", XOneDateTime.class), days[i][0], days[i][1], days[i][2]);
            // After pick i the count is the base plus i + 1, e.g. with a base of 100 the first
            // pick gives 101 and the second 102.
            final double runs = saldo + i + 1;
            waitFor(() -> NumberUtils.toDouble(form.getDataObject().get("SALDO")) == runs);
            assertDay(days[i][0], days[i][1], days[i][2], form.getDataObject().get("FECHA"));
            assertEquals(runs, NumberUtils.toDouble(form.getDataObject().get("SALDO")), 0);
        }
        // The last pick, 3 November 2024, shows with the Spanish month name as the date-format
        // writes it.
        assertEquals("3 noviembre 2024", ((TextView) field(form.getWindow().getDecorView(), "FECHA", XOneDateTime.class)
                .findViewById(ResIds.editDate)).getText().toString());
    }

    @Test
    public void confirmingATimeWithAnIntervalKeepsTheTime() throws Exception {
        // A time field: type T with the hour mask; its picker steps by 15 minutes.
        appData = DemoApp.load(null, "<prop name=\"HORA\" type=\"T\" title=\"Hora\" mask=\"Hh#:#Mm\" time-interval=\"15\"/>");
        XoneDataCollection clientes = appData.GetCollection("Clientes");
        assertTrue(clientes.LoadAll());
        // 14:30 falls on the 15-minute steps, so confirming the picker unchanged should store the
        // same time.
        clientes.get(0).put("HORA", "14:30");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneDateTime time = field(form.getWindow().getDecorView(), "HORA", XOneDateTime.class);
        assertNotNull(time);
        time.findViewById(ResIds.timeButton).performClick();
        // The time picker is confirmed without changing its time.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("14:30", form.getDataObject().get("HORA"));
    }

    @Test
    public void imageFieldShowsItsPicture() throws Exception {
        // An 8x8 PNG in the cache folder; LOGO gets its absolute path.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        fichas.get(0).put("LOGO", picture.getAbsolutePath());
        // The zoomable image names a file of the app's folder.
        File files = new File(app.getAppPath(), "files");
        assertTrue(files.isDirectory() || files.mkdirs());
        // FOTO names only a file name, so the picture is also copied into the files folder of the
        // app path.
        java.nio.file.Files.copy(picture.toPath(), new File(files, "foto.png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        fichas.get(0).put("FOTO", "foto.png");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneImageView image = field(form.getWindow().getDecorView(), "LOGO", XOneImageView.class);
        XOneImageViewZoom zoom = field(form.getWindow().getDecorView(), "FOTO", XOneImageViewZoom.class);
        waitFor(() -> image.getDrawable() != null && zoom.getDrawable() != null);
        assertNotNull(image.getDrawable());
        assertNotNull(zoom.getDrawable());
    }

    /** A photo field's camera button opens the in-app camera; the shot that the camera returns lands in the field. */
    @Test
    public void photoFieldsCameraButtonTakesAPictureIntoTheField() throws Exception {
        // type PH is a photo field, and use-internal-camera makes its camera button start the
        // app's own CameraActivity.
        appData = DemoApp.load(null, "<prop name=\"RETRATO\" type=\"PH\" title=\"Retrato\" use-internal-camera=\"true\"/>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        // Host follows the activities started from the form, so the test can wait for the camera
        // on top and for the return to the form.
        Host host = new Host(form);
        PictureView photo = field(form.getWindow().getDecorView(), "RETRATO", PictureView.class);
        assertTrue(photo.findViewById(ResIds.cameraButton).performClick());
        assertTrue("camera", host.runUntil(h -> h.top() instanceof CameraActivity, 10000));
        CameraActivity camera = (CameraActivity) host.top();
        // No dialog should be up once the camera has started.
        assertNull("set up without error", Host.dialog());
        String shot = shoot(camera);
        assertTrue("photo in the field", host.runUntil(h -> h.top() == form
                && shot.equals(form.getDataObject().get("RETRATO")), 10000));
        // The shot's file is looked for directly under the app path, by the name stored in the
        // field.
        assertTrue(new File(app.getAppPath(), shot).isFile());
    }

    /** The edit controller's camera button keeps the shot's file on the screen, so the camera's result lands in the field. */
    @Test
    public void controllersCameraButtonTakesAPictureIntoTheField() throws Exception {
        appData = DemoApp.load(null, "<prop name=\"RETRATO\" type=\"PH\" title=\"Retrato\" use-internal-camera=\"true\"/>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        Host host = new Host(form);
        PictureView photo = field(form.getWindow().getDecorView(), "RETRATO", PictureView.class);
        // A controller built over the form and its data object handles the click of the photo
        // field's camera button.
        new EditViewController(form, form.getDataObject()).onCameraClick(photo.findViewById(ResIds.cameraButton));
        assertTrue("camera", host.runUntil(h -> h.top() instanceof CameraActivity, 10000));
        String shot = shoot((CameraActivity) host.top());
        assertTrue("photo in the field", host.runUntil(h -> h.top() == form
                && shot.equals(form.getDataObject().get("RETRATO")), 10000));
    }

    /** The host has no camera: the shot is written where the camera saves it, and its preview is accepted. */
    private static String shoot(CameraActivity camera) throws Exception {
        // Writes an 8x8 JPEG to the camera's target file and returns that file's URI as the
        // camera's result; the file name given back is what the field is expected to hold.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(camera.targetFile)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        camera.returnResultUri(android.net.Uri.fromFile(camera.targetFile));
        return camera.targetFile.getName();
    }

    /** Rotating a .jpeg photo writes it as .jpg: the field then names the rotated file. */
    @Test
    public void rotatedPhotoIsTheFieldsNewFile() throws Exception {
        // rotate-button gives the photo field a rotate button; the photo is written with the .jpeg
        // extension before the form opens.
        appData = DemoApp.load(null, "<prop name=\"RETRATO\" type=\"PH\" title=\"Retrato\" rotate-button=\"true\"/>");
        File files = new File(app.getAppPath(), "files");
        assertTrue(files.isDirectory() || files.mkdirs());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(files, "retrato.jpeg"))) {
            android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        XoneDataCollection clientes = appData.GetCollection("Clientes");
        assertTrue(clientes.LoadAll());
        clientes.get(0).put("RETRATO", "retrato.jpeg");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        PictureView photo = field(form.getWindow().getDecorView(), "RETRATO", PictureView.class);
        assertTrue(photo.findViewById(ResIds.rotateButton).performClick());
        // After rotating, the field names retrato.jpg, and that file exists next to the original
        // in the files folder.
        waitFor(() -> "retrato.jpg".equals(form.getDataObject().get("RETRATO")));
        assertEquals("retrato.jpg", form.getDataObject().get("RETRATO"));
        assertTrue(new File(files, "retrato.jpg").isFile());
    }

    @Test
    public void secondGroupPageShowsItsInlineField() throws Exception {
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        // The value is put on the loaded object before opening, so the inline field shows it.
        fichas.get(0).put("NOTA", "Llamar el lunes");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        // NOTA is the one field of group 2: a page of its own.
        EditGroupViewPager groups = child(form.getWindow().getDecorView(), EditGroupViewPager.class);
        assertEquals(2, groups.getAdapter().getCount());
        // The jump has no animation; the page for group 2 is built by the pager and tagged
        // ##GROUP##2, so the test waits for that tag.
        groups.setCurrentItem(1, false);
        waitFor(() -> groups.findViewWithTag("##GROUP##2") != null);
        PageGroupLayout second = groups.findViewWithTag("##GROUP##2");
        XOneEditInline inline = field(second, "NOTA", XOneEditInline.class);
        assertNotNull(inline);
        // NOTA is shown only on its own group's page, not on the first one.
        assertNull(field(groups.findViewWithTag("##GROUP##1"), "NOTA", View.class));
        // String.valueOf lets the wait run while the combo text is still null.
        waitFor(() -> "Llamar el lunes".equals(String.valueOf(inline.getComboText().getText())));
        assertEquals("Llamar el lunes", inline.getComboText().getText().toString());
    }

    @Test
    public void webFieldShowsItsPage() throws Exception {
        // A device with a web view.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        fichas.get(0).put("WEB", "<p>Hola</p>");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        WebView web = child(field(form.getWindow().getDecorView(), "WEB", XOneWebView.class), WebView.class);
        assertNotNull(web);
        // The shadow records the last data passed to loadDataWithBaseURL; the field's HTML should
        // reach it unchanged.
        assertEquals("<p>Hola</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    /** A progress bar whose range starts at its min shows the field's value as it is. */
    @Test
    public void progressBarShowsTheFieldsValueAboveItsMin() throws Exception {
        // With min 10, a value of 25 should show as progress 25, not as 15 above the min.
        appData = DemoApp.load(null, "<prop name=\"AVANCE\" type=\"N\" title=\"Avance\" min=\"10\"/>");
        XOneEditText text = field(openForm(appData, "Clientes", 0).getWindow().getDecorView(), "AVANCE", XOneEditText.class);
        text.getDataObject().SetPropertyValue("AVANCE", 25);
        // The bar is built by hand over the same data object and property info as the form's text
        // field.
        XOneProgressBar bar = new XOneProgressBar(text.getContext(), false);
        bar.createView(text.getContext(), app, null, text.getDataObject(), text.propertyInfo, false, false, false, false, null, 0, 0, 100, 100, 0, null, 0, 0);
        assertEquals(25, bar.indicator.getProgress());
    }

    /** A property whose viewmode is progress is a progress bar that shows the field's value. */
    @Test
    public void progressViewModeShowsAProgressBar() throws Exception {
        // viewmode progress makes the form show AVANCE as a progress bar instead of a text field.
        appData = DemoApp.load(null, "<prop name=\"AVANCE\" type=\"N\" title=\"Avance\" viewmode=\"progress\"/>");
        XoneDataCollection clientes = appData.GetCollection("Clientes");
        assertTrue(clientes.LoadAll());
        clientes.get(0).put("AVANCE", 40);
        XOneProgressBar bar = field(openForm(appData, "Clientes", 0).getWindow().getDecorView(), "AVANCE", XOneProgressBar.class);
        assertEquals(40, bar.indicator.getProgress());
    }

    /** A drag over a view at the left edge, whose X is 0, keeps the field's left margin. */
    @Test
    public void dragOverAViewAtTheLeftEdgeKeepsTheMargin() throws Exception {
        // lmargin gives NOTA a 10dp left margin; the drag is at X 50.
        appData = DemoApp.load(null, "<prop name=\"NOTA\" type=\"T\" title=\"Nota\" lmargin=\"10dp\"/>");
        XOneEditText text = field(openForm(appData, "Clientes", 0).getWindow().getDecorView(), "NOTA", XOneEditText.class);
        DragEvent drag = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(50).build();
        // A new View that is not laid out has X 0, the left edge; the offset computed over it
        // should stay the field's own 10dp.
        assertEquals("10dp", text.getXoneViewInfo().computeLeftOffset(drag, new View(text.getContext())));
    }
}
