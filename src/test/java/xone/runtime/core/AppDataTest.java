/*
 * Checks the demo app's data layer against its bundled database. The tests cover loading,
 * filtering, sorting and browsing collections; saving, finding and deleting objects; script
 * access; formulas; dates in SQL; validation rules; JSON; XML mappings; and SQL macros. Before
 * each test, loadDemoApp calls DemoApp.load, which copies the app from assets again and replaces
 * the database file. Each test therefore starts from the same three customers. reloaded reads the
 * table through a newly loaded clone, so counts reflect what was stored.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.xoneApp;

import exceptions.XoneException;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data model loads the app that the start copies from assets, and reads and writes its records. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    /**
     * The running application, which the script test needs to evaluate JavaScript.
     */
    private xoneApp app;
    /**
     * Loaded anew before each test; compareRulesRefuseValuesOutOfTheirRange replaces it with a
     * version that has extra fields.
     */
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        // With null, no XML is added to the app node.
        appData = DemoApp.load(null);
    }

    @Test
    public void collectionLoadsTheRecordsOfItsTable() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // The demo database holds three customers, and get(0) is the first in the collection's
        // order.
        assertEquals(3, customers.count());
        assertEquals("Ana Torres", customers.get(0).getValue("NOMBRE"));
    }

    @Test
    public void companiesCollectionLoadsItsRecords() {
        XoneDataCollection companies = appData.GetCollection("Empresas");
        assertTrue(companies.LoadAll());
        assertEquals("Demo", companies.get(0).getValue("NOMBRE"));
    }

    @Test
    public void filterAndSortPickTheRecordsAndTheirOrder() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        // The filter is an SQL condition: <> drops the single Madrid customer and leaves two. The
        // descending sort reverses the name order.
        customers.setFilter("CIUDAD<>'Madrid'");
        customers.setSort("NOMBRE DESC");
        assertTrue(customers.LoadAll());
        assertEquals(2, customers.count());
        assertEquals("Carla Ruiz", customers.get(0).getValue("NOMBRE"));
        assertEquals("Ana Torres", customers.get(1).getValue("NOMBRE"));
    }

    @Test
    public void browseWalksTheRecordsInSortOrder() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        // StartBrowse moves to the first record. After the last record, getCurrentItem returns
        // null, which ends the loop.
        assertTrue(customers.StartBrowse());
        StringBuilder names = new StringBuilder();
        while (customers.getCurrentItem() != null) {
            names.append(customers.getCurrentItem().getValue("NOMBRE")).append(';');
            customers.MoveNext();
        }
        // Ends the browse that StartBrowse opened.
        customers.EndBrowse();
        assertEquals("Ana Torres;Bruno Diaz;Carla Ruiz;", names.toString());
    }

    @Test
    public void newObjectIsInsertedUpdatedFoundAndDeleted() throws Exception {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        XoneDataObject created = (XoneDataObject) customers.CreateObject();
        created.put("NOMBRE", "Diego Gil");
        created.put("CIUDAD", "Bilbao");
        // The first Save inserts the new object, so a fresh load counts 4.
        assertTrue(created.Save());
        assertEquals(4, reloaded().count());

        created.put("CIUDAD", "Leon");
        assertTrue(created.Save());
        XoneDataCollection again = reloaded();
        // The object's id string finds the same row after the second Save changed its city.
        XoneDataObject found = again.findObject(created.GetObjectIdString());
        assertEquals("Leon", found.getValue("CIUDAD"));
        assertTrue(found.toJsonString().contains("\"NOMBRE\":\"Diego Gil\""));

        // Deleting brings the table back to its three demo rows.
        assertTrue(found.deleteObject());
        assertEquals(3, reloaded().count());
    }

    @Test
    public void scriptDeletesItemsByObjectAndByIndex() {
        // appData is exposed to the script under that name. The first delete removes the first
        // customer by object, leaving two. Index 1 then points at the last of those two, so only
        // the middle customer is left. && skips the second delete if the first returns false; the
        // script's last value is the result checked below.
        Object deleted = com.pelvera.android.javascript.XOneJavascript.evaluateScript(app, "test",
                "var c = appData.getCollection('Clientes'); c.LoadAll(); c.deleteItem(c.get(0)) && c.deleteItem(1);",
                java.util.Collections.<String, Object>singletonMap("appData", appData), null);
        assertEquals(Boolean.TRUE, deleted);
        XoneDataCollection left = reloaded();
        assertEquals(1, left.count());
        assertEquals("Bruno Diaz", left.get(0).getValue("NOMBRE"));
    }

    @Test
    public void newObjectTakesItsCreateActionsAndADuplicateUniqueFieldIsRefused() {
        XoneDataObject created = appData.GetCollection("Clientes").CreateObject();
        // CreateObject already applies the collection's create actions, which give the city
        // Sevilla.
        assertEquals("Sevilla", created.getValue("CIUDAD"));

        created.put("NOMBRE", "Ana Torres");
        try {
            // NOMBRE is a unique field and this name already exists, so Save must throw instead of
            // inserting.
            created.Save();
            fail("A second customer named Ana Torres was saved");
        } catch (XoneException e) {
            assertEquals(-7000, e.getErrorCode());
        }
        // The refused save added no row.
        assertEquals(3, reloaded().count());
    }

    @Test
    public void linkedContentsLoadTheRecordsThatMatchTheOwnerObject() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // The linked Vecinos collection loads only the records matching the first customer, and
        // one of them lives in Sevilla.
        XoneDataCollection neighbours = customers.get(0).Contents("Vecinos");
        assertTrue(neighbours.LoadAll());
        assertEquals(1, neighbours.count());
        assertEquals("Sevilla", neighbours.get(0).getValue("CIUDAD"));
    }

    @Test
    public void formulaFieldIsComputedFromTheFieldItNames() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // DOBLE comes out as 241 here; the two tests below derive the first customer's SALDO of
        // 120.5 from it.
        assertEquals(241.0, ((Number) customers.get(0).get("DOBLE")).doubleValue(), 0.001);
    }

    @Test
    public void formulaWithSpacesAroundItsOperatorIsComputed() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        assertEquals(241.0, ((Number) customers.get(0).getFormulaProperty("[SALDO] * 2")).doubleValue(), 0.001);
    }

    @Test
    public void formulaMultipliesBeforeItAdds() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // 120.5 + 120.5 * 2 = 361.5 with multiplication first. The brackets change this to (120.5
        // + 120.5) * 2 = 482.
        assertEquals(361.5, ((Number) customers.get(0).getFormulaProperty("[SALDO] + [SALDO] * 2")).doubleValue(), 0.001);
        assertEquals(482.0, ((Number) customers.get(0).getFormulaProperty("([SALDO] + [SALDO]) * 2")).doubleValue(), 0.001);
    }

    @Test
    public void datesInSqlTakeTheConnectionsDateOrder() throws Exception {
        // As the replication, the data provider, SMS and push set it before the app's data loads.
        com.pelvera.db.commons.XoneConnectionData connection = appData.GetCollection("Clientes").getConnection();
        // The date mask sets the day, month and year order that DevelopObjectValue writes into SQL
        // literals.
        connection.setDatemask("ymd");
        XoneDataCollection customers = appData.GetCollection("Clientes");
        // The cutoff date is rendered as a literal in the "ymd" order; only the first customer was
        // added before it.
        customers.setFilter("ALTA<" + connection.DevelopObjectValue(new java.util.GregorianCalendar(2024, java.util.Calendar.APRIL, 1)));
        assertTrue(customers.LoadAll());
        assertEquals(1, customers.count());
        assertEquals("Ana Torres", customers.get(0).getValue("NOMBRE"));

        java.util.Calendar christmas = new java.util.GregorianCalendar(2024, java.util.Calendar.DECEMBER, 25, 10, 30, 0);
        customers.get(0).put("ALTA", christmas);
        assertTrue(customers.get(0).Save());
        customers.setFilter(null);
        assertTrue(customers.LoadAll());
        // The stored value comes back as a Date equal to the Calendar's time, so the time of day
        // survives saving and reloading.
        assertEquals(christmas.getTime(), customers.get(0).get("ALTA"));

        // A provider's date delimiter before the order, and a pattern, as the collections pass one.
        assertEquals("#25/12/2024 10:30:00#", connection.DevelopObjectValue(christmas, "###dmy", true));
        // In the line above, the # before the order becomes the delimiter around the literal, and
        // the order dmy puts the day first. Here a pattern with letters is used as the date format
        // itself.
        assertEquals("12/25/2024", connection.DevelopObjectValue(christmas, "MM/dd/yyyy", false));
    }

    @Test
    public void compareRulesRefuseValuesOutOfTheirRange() throws Exception {
        // The first argument adds the numeric EDAD and date CITA fields with validation, and a
        // validate node gives their rules and messages. ##NOW## compares CITA with the current
        // time.
        appData = DemoApp.load(null, "<prop name=\"EDAD\" type=\"N\" validate=\"true\"/><prop name=\"CITA\" type=\"D\" validate=\"true\"/>"
                + "<validate><field name=\"EDAD\"><rule name=\"is-not-greater-than\" value=\"120\" msg=\"Edad maxima 120\"/>"
                + "<rule name=\"is-not-lower-than\" value=\"18\" type=\"N\" msg=\"Edad minima 18\"/></field>"
                + "<field name=\"CITA\"><rule name=\"is-not-lower-than\" value=\"##NOW##\" type=\"D\" msg=\"Cita pasada\"/></field></validate>");
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        XoneDataObject customer = customers.get(0);
        customer.put("EDAD", 45L);
        java.util.Calendar future = new java.util.GregorianCalendar(2999, java.util.Calendar.JANUARY, 1);
        customer.put("CITA", future);
        // Each row holds a field, a value its rules refuse, and the message expected from the
        // XoneException.
        Object[][] refused = {{"EDAD", 150L, "Edad maxima 120"}, {"EDAD", 10L, "Edad minima 18"},
                {"CITA", new java.util.GregorianCalendar(2000, java.util.Calendar.JANUARY, 1), "Cita pasada"}};
        for (Object[] r : refused) {
            try {
                // A value that breaks a rule is refused by put itself, not later at Save.
                customer.put((String) r[0], r[1]);
                fail(r[0] + " took " + r[1]);
            } catch (XoneException e) {
                assertEquals(r[2], e.getMessage());
            }
        }
        // The refused puts left the valid values set before them untouched.
        assertEquals(45L, customer.get("EDAD"));
        assertEquals(future, customer.get("CITA"));
    }

    @Test
    public void jsonRecordsBecomeObjectsWithTheirKnownFields() throws Exception {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        XoneDataCollection.loadFromJson(customers, new JSONArray("[{\"NOMBRE\":\"Eva Ramos\",\"PAIS\":\"ES\"}]"), true);
        assertEquals("Eva Ramos", customers.get(0).getValue("NOMBRE"));
        // PAIS is not a field of the mapping, so the JSON value is dropped.
        assertNull(customers.get(0).getValue("PAIS"));
    }

    @Test
    public void scriptsReadTheCollectionMappingsAsXml() {
        // GetXmlNode returns the collection's mapping wrapped for scripts. SALDO's prop has type
        // N2, and props come back in document order, so NOMBRE comes first.
        XoneXmlObjectWrapper mapping = (XoneXmlObjectWrapper) appData.GetCollection("Clientes").Invoke("GetXmlNode", 0, new Object[0]);
        assertEquals("N2", mapping.selectSingleNode("prop", "name", "SALDO").getAttribute("type"));
        XoneXmlNodeListWrapper props = mapping.selectNodes("prop");
        assertEquals("NOMBRE", props.get(0).getAttribute("name"));
    }

    @Test
    public void selectSingleNodeWithTheExistFlagStillMatchesTheAttributeValue() {
        XoneXmlObjectWrapper mapping = (XoneXmlObjectWrapper) appData.GetCollection("Clientes").Invoke("GetXmlNode", 0, new Object[0]);
        // The extra flag must not turn the match into a mere check that the attribute exists; it
        // still has to find the prop named SALDO.
        assertEquals("N2", mapping.selectSingleNode("prop", "name", "SALDO", true).getAttribute("type"));
    }

    @Test
    public void consoleOutputKeepsTheTextThatAScriptWrites() {
        appData.Invoke("ConsoleOutput", 1, new Object[]{"Pedido 42 OK"});
        // The first call, with the text, stores it; this call, with no arguments, returns it.
        assertEquals("Pedido 42 OK", appData.Invoke("ConsoleOutput", 2, new Object[0]));
    }

    @Test
    public void scriptFindsTheFirstObjectThatMeetsACondition() {
        // FindObject returns the first object matching the condition; the only customer in Madrid
        // is the middle one by name.
        Object found = appData.GetCollection("Clientes").Invoke("FindObject", 0, new Object[]{"CIUDAD='Madrid'"});
        assertEquals("Bruno Diaz", ((XoneDataObject) found).getValue("NOMBRE"));
    }

    @Test
    public void isNullMacroBecomesAConditionOnTheFieldsValue() {
        XoneDataCollection customers = appData.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // The macro is replaced by an equality with the first customer's own CIUDAD value, and the
        // rest of the SQL is kept as written.
        assertEquals("SELECT ID FROM gen_clientes WHERE CIUDAD='Sevilla' AND SALDO>0",
                customers.get(0).PrepareSqlString("SELECT ID FROM gen_clientes WHERE ##ISNULL(CIUDAD)## AND SALDO>0"));
    }

    private XoneDataCollection reloaded() {
        // A clone loaded anew reads the table as stored, rather than the collection the test has
        // been changing.
        XoneDataCollection copy = (XoneDataCollection) appData.GetCollection("Clientes").CreateClone();
        assertTrue(copy.LoadAll());
        return copy;
    }
}
