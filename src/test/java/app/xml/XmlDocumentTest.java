/*
 * Loads the demo app's mappings.xml from the test assets the way the model does, then finds the
 * Clientes collection inside collprops. Both are done by the helpers demoMappings and clientes.
 * The tests check attribute lookups and their defaults, the removal of a prop node, and a round
 * trip of the whole document through an Android Parcel. The last test loads a small styles
 * document from a string and builds its condition map.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import activitysupport.XmlNode;

/** The demo app's definition as the model reads it: named lookups, defaults, conditions, and a parcel trip. */
@RunWith(RobolectricTestRunner.class)
public class XmlDocumentTest {

    @Test
    public void definitionNodesAreFoundByNameAndSurviveAParcel() throws Exception {
        XmlDocument doc = demoMappings();
        XmlNode customers = clientes(doc);
        // NodeUtils.getAttribute reads the collection's objname, gen_clientes in the demo file.
        assertEquals("gen_clientes", NodeUtils.getAttribute(customers, "objname"));
        assertEquals("Ciudad", customers.createChildElement("prop", "name", "CIUDAD").getAttribute("title"));
        assertEquals("NOMBRE", customers.createTextNode("prop").getAttribute("name"));
        // A name that the collection lacks gives null, not an exception.
        assertNull(customers.createChildElement("prop", "name", "NADA"));
        // An attribute that is missing or empty gives the default.
        assertEquals("N2", NodeUtils.getAttributeOrDefault(customers.createChildElement("prop", "name", "SALDO"), "type", "T"));
        assertEquals("T", NodeUtils.getAttributeOrDefault(customers.createChildElement("prop", "name", "SALDO"), "size", "T"));

        // Parcel.obtain takes a parcel from Android's pool; recycle returns it once the copy is
        // built.
        Parcel parcel = Parcel.obtain();
        doc.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end. Rewinding to 0 lets the
        // XmlDocument(Parcel) constructor read from the start.
        parcel.setDataPosition(0);
        XmlNode copy = clientes(new XmlDocument(parcel));
        parcel.recycle();
        assertEquals("Saldo", copy.createChildElement("prop", "name", "SALDO").getAttribute("title"));
        // Comparing prop counts checks that the copy has all the props, not only SALDO.
        assertEquals(customers.getElementsByName("prop").count(), copy.getElementsByName("prop").count());
    }

    /** The demo app's mappings.xml, loaded as the model loads it. */
    private static XmlDocument demoMappings() throws Exception {
        XmlDocument doc = XmlDocument.create();
        // try-with-resources closes the asset stream once load has read it.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("app_demo/mappings.xml")) {
            doc.load(RuntimeEnvironment.getApplication(), "xml", in, true);
        }
        return doc;
    }

    /** The Clientes collection of the document. */
    private static XmlNode clientes(XmlDocument doc) {
        // get(0) takes the first collprops element, and the coll named Clientes is looked up under
        // it.
        return doc.getXmlNode().getElementsByName("collprops").get(0).createChildElement("coll", "name", "Clientes");
    }

    @Test
    public void aRemovedPropIsNoLongerFoundInItsCollection() throws Exception {
        XmlDocument doc = demoMappings();
        XmlNode customers = clientes(doc);
        XmlNode city = customers.createChildElement("prop", "name", "CIUDAD");
        // hasChild takes the child out of its parent, as a script's RemoveChild does.
        assertTrue(city.getParentNode().hasChild(city));
        // The lookup now gives null, which shows the removal changed the same tree that customers
        // belongs to.
        assertNull(customers.createChildElement("prop", "name", "CIUDAD"));
    }

    @Test
    public void conditionMapGivesEachConditionItsNodeAndADefault() throws Exception {
        XmlDocument doc = XmlDocument.create();
        // The styles document is given as UTF-8 bytes from a string, so this test needs no asset
        // file.
        doc.load(RuntimeEnvironment.getApplication(), "styles", new java.io.ByteArrayInputStream(
                ("<styles><style name=\"rojo\" conditions=\"error;alerta\"/><style name=\"base\"/></styles>").getBytes("UTF-8")), false);
        Map map = new HashMap();
        // Each name in a style's semicolon-separated conditions attribute maps to that style's
        // name, and a style with no conditions is stored under ##DEFAULT##.
        NodeUtils.buildConditionMap(map, doc.getXmlNode(), "ninguno");
        // "error;alerta" is split into two keys, and both map to rojo.
        assertEquals("rojo", map.get("alerta"));
        assertEquals("rojo", map.get("error"));
        assertEquals("base", map.get("##DEFAULT##"));
    }
}
