/*
 * Opens edit forms on demo data and checks contents fields that show a collection's rows in each
 * view mode: list, recycler list, slider, pager, multi-level tree, expandable groups, chips and
 * calendar. loadDemoApp loads the demo before each test, and some tests reload it with extra XML
 * for the form's fields and collections before opening a form with openForm. Each test finds its
 * field's view by name, then polls with waitFor until the adapter holds the expected rows, since
 * loading runs apart from the test thread. Touch tests feed MotionEvents and idle the main looper;
 * script tests bind callbacks or nodes that write a field or a global macro, which the test then
 * awaits.
 */
package com.pelvera.android.framework.views;

import static com.pelvera.android.framework.views.EditFormControlsTest.child;
import static com.pelvera.android.framework.views.EditFormControlsTest.field;
import static com.pelvera.android.framework.views.EditFormControlsTest.openForm;
import static com.pelvera.android.framework.views.EditFormControlsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.pelvera.android.calendarcontent.views.XoneContentCalendar;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.multilevelexpand.XOneMultiLevelExpandView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.contentpager.ContentPager;
import calendar.adapter.CalendarCellAdapter;
import com.pelvera.android.utils.Utils;
import app.data.PageListAdapter;
import app.data.XOneRecyclerListAdapter;
import app.list.CachedListItem;
import expandable.ExpandItem;
import model.CalendarEventItem;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/** The contents fields of an edit form show the rows of their collection: as a list, slider, pages, a tree, groups that expand, chips, and by date in a calendar. */
@RunWith(RobolectricTestRunner.class)
public class ContentsViewsTest {
    /**
     * Tests that reload the demo with their own definitions reassign this, so later reads of
     * macros and collections use the app each test loaded.
     */
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        // Called before every test, so each test starts from its own freshly loaded demo app.
        appData = DemoApp.load(null);
    }

    @Test
    public void contentsListShowsTheRowsOfItsCollection() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentNormalView list = field(form.getWindow().getDecorView(), "CLIENTES", XOneContentNormalView.class);
        assertNotNull(list);
        ListAdapter adapter = list.getAdapter();
        // A ListView wraps its adapter in a HeaderViewListAdapter when it has header or footer
        // views; unwrapping reaches the PageListAdapter in either case.
        PageListAdapter rows = (PageListAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
        // Rows load asynchronously; the assert after the wait checks the count again.
        waitFor(() -> rows.size() == 3);
        assertEquals(3, rows.size());
        // One row for each object of the collection, in its sort order, holding the fields the row shows.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // GetRawStringField reads the NOMBRE value cached in the row item.
            shown.add(((CachedListItem) rows.getItem(i)).GetRawStringField("NOMBRE"));
        }
        assertEquals("[Ana Torres, Bruno Diaz, Carla Ruiz]", shown.toString());
        // A row is a frame that shows the fields of its object.
        View row = rows.getView(0, null, list);
        assertTrue(row instanceof ContentFramePage);
        // The row's texts fill in after the view is made, so the search for them is polled.
        waitFor(() -> text(row, "Ana Torres") != null);
        assertNotNull(text(row, "Ana Torres"));
    }

    /** A list that loads on its first refresh and shows no footer is made, waiting for that refresh. */
    @Test
    public void contentsListWithoutFooterOrFirstLoadIsMade() throws Exception {
        // The extra collection turns off both autocreatefill and show-footer, the two settings
        // this case combines.
        appData = DemoApp.load(null, "<contents name=\"Tarde\" src=\"Tarde\"/><prop name=\"TARDE\" type=\"Z\" contents=\"Tarde\" title=\"Tarde\"/>",
                "<coll name=\"Tarde\" sql=\"SELECT * FROM gen_clientes\" objname=\"gen_clientes\" autocreatefill=\"false\" show-footer=\"false\">"
                + "<prop name=\"NOMBRE\" type=\"T\" title=\"Nombre\"/></coll>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneContentNormalView list = field(form.getWindow().getDecorView(), "TARDE", XOneContentNormalView.class);
        // A non-null adapter is the whole check: the list was made.
        assertNotNull(list.getAdapter());
    }

    @Test
    public void tappingAContentsRowEditsItsObject() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentNormalView list = field(form.getWindow().getDecorView(), "CLIENTES", XOneContentNormalView.class);
        ListAdapter adapter = list.getAdapter();
        PageListAdapter rows = (PageListAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
        waitFor(() -> rows.size() == 3);
        // The position passed counts the header views, while the id is the row index 1, the second
        // row.
        list.performItemClick(rows.getView(1, null, list), 1 + list.getHeaderViewsCount(), 1);
        // The row's editor is started for a result, and only after the click has been handled, so
        // it is polled for.
        waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent opened = Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(EditViewHyper.class.getName(), opened.getComponent().getClassName());
        // The form edits the row's object of the contents: Bruno Diaz, the second row.
        EditViewHyper rowForm = Robolectric.buildActivity(EditViewHyper.class, opened).setup().get();
        // isDataLoaded must hold before the data object is read.
        waitFor(rowForm::isDataLoaded);
        assertEquals("Bruno Diaz", rowForm.getDataObject().get("NOMBRE"));
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals shown exactly, or null when none matches.
     */
    static TextView text(View root, String shown) {
        if (root instanceof TextView && shown.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sliderAndPagerContentsShowTheRowsOfTheirCollection() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        View root = form.getWindow().getDecorView();
        XOneContentSlider slider = field(root, "CARRUSEL", XOneContentSlider.class);
        ContentPager pager = field(root, "PAGINAS", ContentPager.class);
        // Both adapters load independently, so each must be non-null and hold three items before
        // any is read.
        waitFor(() -> slider.adapter != null && slider.adapter.items.size() == 3 && pager.adapter != null && pager.adapter.items.size() == 3);
        List<String> shown = new ArrayList<>();
        // Interleaves the slider's and the pager's item at each index, so matching pairs in the
        // result show both views keep the same order.
        for (int i = 0; i < 3; i++) {
            shown.add(((CachedListItem) slider.adapter.items.get(i)).GetRawStringField("NOMBRE"));
            shown.add(((CachedListItem) pager.adapter.items.get(i)).GetRawStringField("NOMBRE"));
        }
        assertEquals("[Ana Torres, Ana Torres, Bruno Diaz, Bruno Diaz, Carla Ruiz, Carla Ruiz]", shown.toString());
    }

    /** After a swipe to the second page, a script adds a customer to the slider: it gets back that customer's page. */
    @Test
    public void sliderAddItemReturnsTheAddedRecordsPage() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentSlider slider = field(form.getWindow().getDecorView(), "CARRUSEL", XOneContentSlider.class);
        waitFor(() -> slider.adapter != null && slider.adapter.items.size() == 3);
        // setCurrentItem(1) stands for the swipe, so the page returned below must be the new
        // record's, not the one already shown.
        slider.setCurrentItem(1);
        // The new object is created in the form object's Clientes contents and only named here;
        // addItem receives it unsaved.
        IXoneObject added = ((xone.runtime.core.XoneDataObject) form.getDataObject()).Contents("Clientes").CreateObject();
        added.SetPropertyValue("NOMBRE", "Diego Gil");
        // A one-element array lets the lambda hand the page back, since locals captured by a
        // lambda must be effectively final.
        View[] page = new View[1];
        // addItem runs on its own thread, as a script would call it; it declares
        // InterruptedException, and the test thread keeps polling meanwhile.
        Thread script = new Thread(() -> {
            try {
                page[0] = slider.addItem(added);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        script.start();
        waitFor(() -> page[0] != null);
        // Stops the script thread if it is still running once the page has arrived.
        script.interrupt();
        assertTrue(page[0] instanceof ContentFramePage);
        assertEquals("Diego Gil", ((ContentFramePage) page[0]).getDataObject().GetRawStringField("NOMBRE"));
    }

    @Test
    public void multiLevelContentsShowsTheRowsOfItsFirstLevel() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        // Agenda holds no contents, so its rows are the one level of the tree.
        XOneMultiLevelExpandView levels = field(form.getWindow().getDecorView(), "NIVELES", XOneMultiLevelExpandView.class);
        // getRoot is null until the first level loads; three children mean all rows have arrived.
        waitFor(() -> levels.adapter.getRoot() != null && levels.adapter.getRoot().getChildCount() == 3);
        List<String> shown = new ArrayList<>();
        for (ExpandItem item : levels.adapter.getRoot().getChildren()) {
            shown.add(((CachedListItem) item.getData()).GetRawStringField("NOMBRE"));
        }
        assertEquals("[Ana Torres, Bruno Diaz, Carla Ruiz]", shown.toString());
    }

    @Test
    public void expandableContentsShowsItsToolbarRowsAndAGroupsChildren() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentExpandable groups = field(form.getWindow().getDecorView(), "GRUPOS", XOneContentExpandable.class);
        waitFor(() -> groups.adapter != null && groups.adapter.getGroupCount() == 3);
        // Its toolbar heads the list, styled without an error.
        assertEquals(1, groups.getHeaderViewsCount());
        assertNotNull(groups.findViewById(ResIds.refreshButton));
        assertNull(ShadowDialog.getLatestDialog());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < groups.adapter.getGroupCount(); i++) {
            shown.add(groups.adapter.getItem(i).GetRawStringField("NOMBRE"));
        }
        assertEquals("[Ana Torres, Bruno Diaz, Carla Ruiz]", shown.toString());
        // Expanding Bruno Diaz loads his Vecinos: the rows of his city alone.
        assertTrue(groups.expandGroup(1));
        // Children load after expandGroup returns; the wait ends at the first count above zero,
        // and the next line then requires exactly one.
        waitFor(() -> groups.adapter.getChildrenCount(1) > 0);
        assertEquals(1, groups.adapter.getChildrenCount(1));
        assertEquals("Bruno Diaz", groups.adapter.getChild(1, 0).GetRawStringField("NOMBRE"));
    }

    /**
     * A Clientes form that holds only an expandable of Ciudades (the customers, browsed), whose children and nodes are
     * given, beside the given collections; its three groups listed.
     */
    private XOneContentExpandable expandableAloneOnItsForm(String ciudadesChildren, String collections) throws Exception {
        // Ciudades reads the same table as the customers, sorted by NOMBRE; ciudadesChildren goes
        // inside it before its props, and collections follows it as further definitions.
        appData = DemoApp.load(null, "<contents name=\"Ciudades\" src=\"Ciudades\"/>"
                + "<prop name=\"GRUPOS\" type=\"Z\" contents=\"Ciudades\" viewmode=\"expandable\" title=\"Grupos\"/>",
                "<coll name=\"Ciudades\" sql=\"SELECT * FROM gen_clientes\" objname=\"gen_clientes\" sort=\"NOMBRE\">"
                + ciudadesChildren
                + "<prop name=\"NOMBRE\" type=\"T\" title=\"Nombre\"/><prop name=\"CIUDAD\" type=\"T\" title=\"Ciudad\"/></coll>"
                + collections);
        // Row 0 of Clientes becomes the form's object.
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneContentExpandable groups = field(form.getWindow().getDecorView(), "GRUPOS", XOneContentExpandable.class);
        waitFor(() -> groups.adapter != null && groups.adapter.getGroupCount() == 3);
        return groups;
    }

    /** A tap on the group or child row at the packed position, as the list hands it on with the id. */
    private static void tap(ExpandableListView groups, long packedPosition, long id) {
        // Converts the packed group or child position to the flat list position, which counts
        // header rows and expanded child rows.
        int position = groups.getFlatListPosition(packedPosition);
        // The view passed is the visible child at that flat position, offset by the first visible
        // position, with the flat position and the given id.
        groups.performItemClick(groups.getChildAt(position - groups.getFirstVisiblePosition()), position, id);
    }

    /** Alone on its form, an expandable of a browsed contents: no other view puts the groups' rows in the collection. */
    @Test
    public void expandableAloneOnItsFormShowsTheChildrenOfTheGroupTapped() throws Exception {
        // Paisanos filters the Agenda source by the group's own CIUDAD through ##FLD_CIUDAD##; no
        // further collections are added.
        XOneContentExpandable groups = expandableAloneOnItsForm("<contents name=\"Paisanos\" src=\"Agenda\" filter=\"CIUDAD=##FLD_CIUDAD##\"/>", "");
        // A tap on the third group, Carla Ruiz: her Paisanos, the rows of Valencia alone.
        tap(groups, ExpandableListView.getPackedPositionForGroup(2), 2);
        // The tap alone must expand the group, without any call to expandGroup.
        assertTrue(groups.isGroupExpanded(2));
        waitFor(() -> groups.adapter.getChildrenCount(2) > 0);
        assertEquals(1, groups.adapter.getChildrenCount(2));
        assertEquals("Carla Ruiz", groups.adapter.getChild(2, 0).GetRawStringField("NOMBRE"));
    }

    /** With no onchildclick bound, a child's tap runs its selecteditem node and a group's collapse its oncollapse node. */
    @Test
    public void expandableAloneOnItsFormRunsAChildsSelectionAndAGroupsCollapse() throws Exception {
        // A format template: %s names the macro that the node sets to its row's NOMBRE, so each
        // node records which row it ran on.
        String record = "<action name=\"runscript\"><script language=\"javascript\">appData.setGlobalMacro(\"##%s##\", self.getValue(\"NOMBRE\"));</script></action>";
        // The Paisanos contents carries an empty selecteditem while the Paisanos collection holds
        // the scripted one; the ##ELEGIDO## check below shows the collection's node is the one
        // that runs.
        XOneContentExpandable groups = expandableAloneOnItsForm(
                "<contents name=\"Paisanos\" src=\"Paisanos\" filter=\"CIUDAD=##FLD_CIUDAD##\"><selecteditem/></contents>"
                + "<oncollapse>" + String.format(record, "PLEGADO") + "</oncollapse>",
                "<coll name=\"Paisanos\" sql=\"SELECT * FROM gen_clientes\" objname=\"gen_clientes\" sort=\"NOMBRE\">"
                + "<prop name=\"NOMBRE\" type=\"T\" title=\"Nombre\"/><selecteditem>" + String.format(record, "ELEGIDO") + "</selecteditem></coll>");
        tap(groups, ExpandableListView.getPackedPositionForGroup(2), 2);
        waitFor(() -> groups.adapter.getChildrenCount(2) > 0);
        // A tap on Carla Ruiz's one Paisano, herself: the Paisano's selecteditem runs on it.
        tap(groups, ExpandableListView.getPackedPositionForChild(2, 0), 0);
        waitFor(() -> "Carla Ruiz".equals(appData.getGlobalMacroMap().get("##ELEGIDO##")));
        assertEquals("Carla Ruiz", appData.getGlobalMacroMap().get("##ELEGIDO##"));
        // A second tap on the group collapses it: oncollapse runs on Carla Ruiz's group.
        tap(groups, ExpandableListView.getPackedPositionForGroup(2), 2);
        // A second tap on an expanded group collapses it at once.
        assertFalse(groups.isGroupExpanded(2));
        waitFor(() -> "Carla Ruiz".equals(appData.getGlobalMacroMap().get("##PLEGADO##")));
        assertEquals("Carla Ruiz", appData.getGlobalMacroMap().get("##PLEGADO##"));
    }

    /** A group's field whose method is FireEvent(node) runs that node on the form's object. */
    @Test
    public void groupFieldMethodFiresItsEvent() throws Exception {
        // The form gains a marcar node that sets CIUDAD to Marcada, and the NOMBRE prop of
        // Ciudades names FireEvent(marcar) as its method.
        appData = DemoApp.load(null, "<contents name=\"Ciudades\" src=\"Ciudades\"/>"
                + "<prop name=\"GRUPOS\" type=\"Z\" contents=\"Ciudades\" viewmode=\"expandable\" title=\"Grupos\"/>"
                + "<marcar><action name=\"setval\" field=\"CIUDAD\" value=\"Marcada\"/></marcar>",
                "<coll name=\"Ciudades\" sql=\"SELECT * FROM gen_clientes\" objname=\"gen_clientes\" sort=\"NOMBRE\">"
                + "<contents name=\"Paisanos\" src=\"Agenda\" filter=\"CIUDAD=##FLD_CIUDAD##\"/>"
                + "<prop name=\"NOMBRE\" type=\"T\" title=\"Nombre\" method=\"FireEvent(marcar)\"/></coll>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        XOneContentExpandable groups = field(form.getWindow().getDecorView(), "GRUPOS", XOneContentExpandable.class);
        waitFor(() -> groups.adapter != null && groups.adapter.getGroupCount() == 3);
        // Called directly with the form's object, the contents name, the first group's type and
        // the field whose method is to run.
        groups.executeRowMethod(form.getDataObject(), "Ciudades", groups.adapter.getItem(0).getType(), "NOMBRE");
        // The node ran on the form's object, so it is the form's CIUDAD that changes.
        waitFor(() -> "Marcada".equals(form.getDataObject().get("CIUDAD")));
        assertEquals("Marcada", form.getDataObject().get("CIUDAD"));
    }

    @Test
    public void scriptsBoundBeforeEditRunWhenAChipIsCheckedAndAChildTapped() throws Exception {
        // before-edit binds two handlers through self.bind, onitemschanged on CHIPS and
        // onchildclick on GRUPOS; each writes a different field, so each result can be awaited on
        // its own.
        appData = DemoApp.load(null, "<contents name=\"Barrio\" src=\"Vecindario\"/>"
                + "<prop name=\"CHIPS\" type=\"Z\" contents=\"Barrio\" viewmode=\"chips\" title=\"Chips\"/>"
                + "<prop name=\"GRUPOS\" type=\"Z\" contents=\"Barrio\" viewmode=\"expandable\" title=\"Grupos\"/>"
                + "<before-edit><action name=\"runscript\"><script language=\"javascript\">"
                + "self.bind(\"CHIPS\", \"onitemschanged\", function(e) { self.setValue(\"CIUDAD\", \"Marcada\"); });"
                + "self.bind(\"GRUPOS\", \"onchildclick\", function(e) { self.setValue(\"NOMBRE\", \"Vecino\"); });"
                + "</script></action></before-edit>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        View root = form.getWindow().getDecorView();
        ChipsView chips = field(root, "CHIPS", ChipsView.class);
        // child returns the first Chip once the chips have loaded.
        waitFor(() -> child(chips, Chip.class) != null);
        // Clicking checks the chip, which changes the checked items and fires onitemschanged.
        child(chips, Chip.class).performClick();
        waitFor(() -> "Marcada".equals(form.getDataObject().get("CIUDAD")));
        assertEquals("Marcada", form.getDataObject().get("CIUDAD"));

        XOneContentExpandable groups = field(root, "GRUPOS", XOneContentExpandable.class);
        waitFor(() -> groups.adapter != null && groups.adapter.getGroupCount() == 3);
        // The group is expanded programmatically here; only the child tap goes through the list.
        assertTrue(groups.expandGroup(1));
        waitFor(() -> groups.adapter.getChildrenCount(1) > 0);
        // The tap on Bruno Diaz's first neighbour, as the list hands it on.
        tap(groups, ExpandableListView.getPackedPositionForChild(1, 0), 0);
        waitFor(() -> "Vecino".equals(form.getDataObject().get("NOMBRE")));
        assertEquals("Vecino", form.getDataObject().get("NOMBRE"));
    }

    /** A reload that comes while the chips of the last one are still on their way shows each row's chip once. */
    @Test
    public void chipsReloadedTwiceShowEachRowOnce() throws Exception {
        appData = DemoApp.load(null, "<contents name=\"Barrio\" src=\"Vecindario\"/>"
                + "<prop name=\"CHIPS\" type=\"Z\" contents=\"Barrio\" viewmode=\"chips\" title=\"Chips\"/>");
        EditViewHyper form = openForm(appData, "Clientes", 0);
        ChipsView chips = field(form.getWindow().getDecorView(), "CHIPS", ChipsView.class);
        // Waits for the first load's three chips before reloading.
        waitFor(() -> chips.chipGroup != null && chips.chipGroup.getChildCount() == 3);
        // Two reloads back to back, so the second starts while the first one's chips are still
        // pending.
        chips.reloadChips();
        chips.reloadChips();
        // Waiting on an empty task submitted after both reloads lets the loads queued before it on
        // the executor run first.
        chips.chipLoaderExecutor.submit(() -> null).get();
        // Idling the main looper runs whatever the loads posted to it.
        ShadowLooper.idleMainLooper();
        // Three, not six: the chips of the second reload do not add to the first's.
        assertEquals(3, chips.chipGroup.getChildCount());
    }

    @Test
    public void swipingThePagerContentsPausesItsLoaderForAMoment() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        ContentPager pager = field(form.getWindow().getDecorView(), "PAGINAS", ContentPager.class);
        waitFor(() -> pager.adapter != null && pager.adapter.items.size() == 3);
        // A drag to the left: the loader pauses while the page moves, and goes on 300 ms after it settles.
        long t = SystemClock.uptimeMillis();
        // Down at x 300, a move to 150, and up at 20 within 40 ms: a fast 280 px drag to the left
        // that turns to the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
        // Read mid-drag, before the up event.
        assertTrue(pager.pageLoader.paused);
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 10, 0));
        // Page 1, one page on from page 0.
        assertEquals(1, pager.getCurrentItem());
        // The loader resumes after a delay, so this is polled.
        waitFor(() -> !pager.pageLoader.paused);
        assertFalse(pager.pageLoader.paused);
    }

    @Test
    public void recyclerContentsShowsTheRowsOfItsCollection() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentRecyclerView list = field(form.getWindow().getDecorView(), "LISTA", XOneContentRecyclerView.class);
        assertNotNull(list);
        // The adapter is set and filled asynchronously, so both are polled before reading.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getItemCount() == 3);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getItemCount(); i++) {
            shown.add(((CachedListItem) list.getListAdapter().getItem(i)).GetRawStringField("NOMBRE"));
        }
        assertEquals("[Ana Torres, Bruno Diaz, Carla Ruiz]", shown.toString());
    }

    /** A row swiped past half the list's width runs the list's ondismissitem with the swipe's direction. */
    @Test
    public void swipingARecyclerRowRunsItsDismissCallback() throws Exception {
        RecyclerView rows = recyclerRowsWithCallbacks();
        // Row 1 is the second customer; y is its vertical middle.
        View row = rows.getChildAt(1);
        int y = row.getTop() + row.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        touch(rows, down, MotionEvent.ACTION_DOWN, 5, y);
        // A short 35 px move to the right comes before the long one.
        touch(rows, down, MotionEvent.ACTION_MOVE, 40, y);
        // Ends at 5 plus 0.6 of the width: for example, 1000 px wide gives x 605, a 600 px swipe
        // to the right.
        touch(rows, down, MotionEvent.ACTION_MOVE, 5 + rows.getWidth() * 0.6f, y);
        touch(rows, down, MotionEvent.ACTION_UP, 5 + rows.getWidth() * 0.6f, y);
        // The handler writes into the first Fichas object, bound as ficha in the script.
        IXoneObject ficha = appData.GetCollection("Fichas").get(0);
        // The handler writes the direction and then the row's NOMBRE; right is the value for this
        // swipe toward the right.
        waitFor(() -> "right Bruno Diaz".equals(ficha.get("NOTA")));
        assertEquals("right Bruno Diaz", ficha.get("NOTA"));
    }

    /** A long press starts a drag; over each row it passes the list's onreorderitem runs once and the rows trade places. */
    @Test
    public void draggingARecyclerRowRunsItsReorderCallback() throws Exception {
        RecyclerView rows = recyclerRowsWithCallbacks();
        View row = rows.getChildAt(0);
        // x 5 is near the left edge; y is the middle of the first row.
        int x = 5, y = row.getTop() + row.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        touch(rows, down, MotionEvent.ACTION_DOWN, x, y);
        // Advances the main looper past the long-press timeout, plus 100 ms, so the drag starts
        // before any move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        IXoneObject ficha = appData.GetCollection("Fichas").get(0);
        // One row height down crosses into row 1, so the handler records 0>1 once.
        touch(rows, down, MotionEvent.ACTION_MOVE, x, y + row.getHeight());
        waitFor(() -> "0>1 Ana Torres;".equals(ficha.get("NOTA")));
        // Two heights down reaches row 2, then 5 px more; the handler appends 1>2 for the same
        // dragged object.
        touch(rows, down, MotionEvent.ACTION_MOVE, x, y + 2 * row.getHeight());
        touch(rows, down, MotionEvent.ACTION_MOVE, x, y + 2 * row.getHeight() + 5);
        touch(rows, down, MotionEvent.ACTION_UP, x, y + 2 * row.getHeight() + 5);
        waitFor(() -> "0>1 Ana Torres;1>2 Ana Torres;".equals(ficha.get("NOTA")));
        assertEquals("0>1 Ana Torres;1>2 Ana Torres;", ficha.get("NOTA"));
        XOneRecyclerListAdapter adapter = (XOneRecyclerListAdapter) rows.getAdapter();
        // After both moves the dragged row sits at index 2 and the third customer has moved up to
        // index 1.
        assertEquals("Carla Ruiz", ((CachedListItem) adapter.getItem(1)).GetRawStringField("NOMBRE"));
        assertEquals("Ana Torres", ((CachedListItem) adapter.getItem(2)).GetRawStringField("NOMBRE"));
    }

    /** The Fichas form's recycler list (LISTA) of Clientes, once a script bound its dismiss and reorder callbacks. */
    private RecyclerView recyclerRowsWithCallbacks() throws Exception {
        // LoadAll must succeed, so that get(0) exists both as the script's self and for the tests'
        // checks.
        assertTrue(appData.GetCollection("Fichas").LoadAll());
        // Binds both handlers on the first Fichas object, passed as self, before the form opens on
        // that same object; moves gathers each reorder as previous>current name; and is written
        // whole to NOTA each time.
        XOneJavascript.evaluateScript(RuntimeEnvironment.getApplication(), "test",
                "var ficha = self, moves = ''; self.bind('LISTA', 'ondismissitem', function(e) { ficha.setValue('NOTA', e.direction + ' ' + e.objItem.getValue('NOMBRE')); });"
                        + "self.bind('LISTA', 'onreorderitem', function(e) { moves += e.previousPosition + '>' + e.currentPosition + ' ' + e.objItem.getValue('NOMBRE') + ';'; ficha.setValue('NOTA', moves); });",
                Collections.singletonMap("self", appData.GetCollection("Fichas").get(0)), null);
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneContentRecyclerView list = field(form.getWindow().getDecorView(), "LISTA", XOneContentRecyclerView.class);
        RecyclerView rows = child(list, RecyclerView.class);
        // Three laid-out children, the last with a bottom above zero, mean the rows have real
        // sizes for the touch coordinates.
        waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(2).getBottom() > 0);
        return rows;
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Each event shares its gesture's downTime but takes the current time as event time; it is
        // recycled after dispatch, and the looper is idled so posted work runs between steps.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void calendarShowsTheRowsOnTheirDates() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XoneContentCalendar calendar = field(form.getWindow().getDecorView(), "AGENDA", XoneContentCalendar.class);
        assertNotNull(calendar);
        // Agenda's ALTA is its datefrom field; Ana Torres' is 1 March 2024. Page 1200 is this month.
        Calendar now = Calendar.getInstance();
        // Months from now to the target month, negative when the target is in the past: three
        // months after the target in the same year gives -3, so the pager goes to page 1197.
        int months = (2024 - now.get(Calendar.YEAR)) * 12 + (Calendar.MARCH - now.get(Calendar.MONTH));
        ViewPager pager = child(calendar, ViewPager.class);
        // false skips the page animation, so the target page is current at once.
        pager.setCurrentItem(1200 + months, false);
        // eventsByDate fills once that page's rows have loaded.
        waitFor(() -> calendar.getListAdapter() != null && !calendar.getListAdapter().eventsByDate.isEmpty());
        List<String> titles = new ArrayList<>();
        for (Map.Entry<Calendar, List<CalendarEventItem>> day : calendar.getListAdapter().eventsByDate.entrySet()) {
            for (CalendarEventItem item : day.getValue()) {
                titles.add(day.getKey().get(Calendar.YEAR) + "-" + (day.getKey().get(Calendar.MONTH) + 1) + "-"
                        + day.getKey().get(Calendar.DAY_OF_MONTH) + " " + item.getItem().get("NOMBRE"));
            }
        }
        assertEquals("[2024-3-1 Ana Torres]", titles.toString());
        // The day cells share the grid: seven across, and the month's weeks down the height left under the day names.
        RecyclerView grid = field(calendar, "##GRIDVIEW##", RecyclerView.class);
        // cellCount divided by the seven days gives the month's rows of weeks; for example, 42
        // cells make 6 rows.
        int rows = ((CalendarCellAdapter) grid.getAdapter()).cellCount / 7;
        int height = grid.getLayoutParams().height;
        // Measures the grid exactly 700 px wide at its own layout height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // 700 px split over 7 columns gives 100 px per cell.
        assertEquals(100, grid.getChildAt(0).getMeasuredWidth());
        // Cell height is the layout height less 18 dp for the day names, shared among the rows;
        // for example, 618 px with 18 dp equal to 18 px, over 6 rows, gives 100.
        assertEquals((height - (int) Utils.dpToPx(calendar.getContext(), 18f)) / rows, grid.getChildAt(0).getMeasuredHeight());
    }
}
