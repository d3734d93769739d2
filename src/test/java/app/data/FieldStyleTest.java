/*
 * Checks FieldStyle against the demo app loaded with an added NOTA property that sets a font size,
 * alignments and colors, some with a grid- prefix. Mode 1 reads the plain attributes. Mode 2 takes
 * the grid- ones and falls back to the plain ones. A field with none of these attributes gets the
 * defaults, and a value set on the object overrides the definition.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/** The style of a field of the demo app as the edit form (mode 1) and the grid (mode 2) read it. */
@RunWith(RobolectricTestRunner.class)
public class FieldStyleTest {

    @Test
    public void styleFollowsPrefixFallbacksDefaultsAndObjectOverrides() throws Exception {
        XoneApplication app = DemoApp.load(null, "<prop name=\"NOTA\" type=\"T\" size=\"20\" fontsize=\"12px\" align=\"right\""
                + " label-align=\"center\" bgcolor=\"#FFFFFFFF\" grid-bgcolor=\"#FFCCCCCC\" grid-labelbox=\"false\"/>");
        XoneDataCollection customers = app.GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        XoneDataObject customer = customers.get(0);

        FieldStyle form = new FieldStyle(customer, "NOTA", 1);
        // fontsize 12px is read as the number 12.
        assertEquals(12, form.labelFontSize);
        assertEquals("center", form.labelAlign);
        assertEquals("#FFFFFFFF", form.bgColor);
        // NOTA sets no fore color, so the default opaque black applies.
        assertEquals("#FF000000", form.foreColor);
        assertTrue(form.labelBox);

        FieldStyle grid = new FieldStyle(customer, "NOTA", 2);
        assertEquals("#FFCCCCCC", grid.bgColor);
        assertFalse(grid.labelBox);
        // No grid-fontsize is given, so the grid falls back to the plain fontsize.
        assertEquals(12, grid.labelFontSize);

        FieldStyle plain = new FieldStyle(customer, "NOMBRE", 1);
        // NOMBRE sets none of these attributes, so 8, left and transparent are the defaults.
        assertEquals(8, plain.labelFontSize);
        assertEquals("left", plain.labelAlign);
        assertEquals("#00000000", plain.bgColor);

        // A script's change to the object's field property wins over the definition.
        customer.setFieldPropertyValue("NOTA", "bgcolor", "#FF0000FF");
        assertEquals("#FF0000FF", new FieldStyle(customer, "NOTA", 1).bgColor);
    }
}
