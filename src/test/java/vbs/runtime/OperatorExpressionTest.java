/*
 * Runs VBScript through the demo app and checks the values and errors it gives. firstCustomer
 * loads the demo with the given XML nodes added to the Clientes collection, loads all customers
 * and returns the first. ExecuteNode then runs one node by name, and its script writes results
 * into the SALDO and CIUDAD fields through This. Scripts sit inside XML, so <, > and & appear as
 * &lt;, &gt; and &amp;. Script failures reach the test as RuntimeExceptions, whose cause chain is
 * searched for the expected message.
 */
package vbs.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/** A VBScript node of the demo app computes with operators, in VBScript's precedence and types. */
@RunWith(RobolectricTestRunner.class)
public class OperatorExpressionTest {

    @Test
    public void vbscriptOperatorsGiveVbscriptValues() throws Exception {
        // The loop leaves c at 5, because 5 * 5 = 25 is the first square over 20. SALDO is then 5
        // + 1 + 2 * 9 - (-2) = 26: ^ binds before *, the unary minus belongs to 4, and / binds
        // before -. For CIUDAD, 7 \ 2 = 3 and 10 Mod 4 = 2, and & binds looser than both. Not
        // applies to (3 > 4), giving True; "abc" < "abd" is True; so the last part is True.
        XoneDataObject customer = firstCustomer("<calcular><action name=\"runscript\"><script language=\"vbscript\">\n"
                + "c = 0\n"
                + "While c * c &lt;= 20\n"
                + "  c = c + 1\n"
                + "Wend\n"
                + "This(\"SALDO\") = c + 1 + 2 * 3 ^ 2 - -4 / 2\n"
                + "This(\"CIUDAD\") = \"n\" &amp; 7 \\ 2 &amp; 10 Mod 4 &amp; (Not 3 &gt; 4 And \"abc\" &lt; \"abd\")\n"
                + "</script></action></calcular>"
                + "<dividir><action name=\"runscript\"><script language=\"vbscript\">This(\"SALDO\") = 1 / (2 - 2)</script></action></dividir>");

        // ExecuteNode returns true when the node ran without error.
        assertTrue(customer.ExecuteNode("calcular", null));

        assertEquals(26.0, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
        assertEquals("n32True", customer.getValue("CIUDAD"));

        // A division by zero stops the script with the runtime's error; the field keeps its value.
        try {
            customer.ExecuteNode("dividir", null);
            fail();
        } catch (RuntimeException ex) {
            Throwable cause = ex;
            // Stops at the first SourceLocatedException or at the end of the chain; the message
            // check below uses whichever throwable it reaches.
            while (!(cause instanceof activitysupport.SourceLocatedException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            // The throwable's text serves as the assertion message, so a failure shows what was
            // actually thrown.
            assertTrue(String.valueOf(cause), String.valueOf(cause.getMessage()).contains("Division by zero"));
        }
        // The assignment never ran, so SALDO still holds the 26 from the calcular node.
        assertEquals(26.0, ((Number) customer.getValue("SALDO")).doubleValue(), 1e-9);
    }

    @Test
    public void logicalOperatorsTakeTrueAndFalseWrittenAsText() throws Exception {
        // The strings "True" and "False" act as Booleans here: True And True is True, and False Or
        // False is False. Concatenating the two gives "TrueFalse".
        XoneDataObject customer = firstCustomer("<logica><action name=\"runscript\"><script language=\"vbscript\">"
                + "This(\"CIUDAD\") = (\"True\" And 1 &lt; 2) &amp; (\"False\" Or 1 &gt; 2)</script></action></logica>");

        assertTrue(customer.ExecuteNode("logica", null));

        assertEquals("TrueFalse", customer.getValue("CIUDAD"));
    }

    @Test
    public void aOneLineIfRunsAllTheStatementsOfItsTakenPartOnly() throws Exception {
        // The colon must not end a one-line If. With 1 > 2 false, both Else statements run ("cd").
        // With 1 < 2 true, only the two Then statements run ("ef").
        XoneDataObject customer = firstCustomer("<si><action name=\"runscript\"><script language=\"vbscript\">\n"
                + "s = \"\"\n"
                + "If 1 &gt; 2 Then s = s &amp; \"a\" : s = s &amp; \"b\" Else s = s &amp; \"c\" : s = s &amp; \"d\"\n"
                + "If 1 &lt; 2 Then s = s &amp; \"e\" : s = s &amp; \"f\" Else s = s &amp; \"g\" : s = s &amp; \"h\"\n"
                + "This(\"CIUDAD\") = s\n"
                + "</script></action></si>");

        assertTrue(customer.ExecuteNode("si", null));

        assertEquals("cdef", customer.getValue("CIUDAD"));
    }

    @Test
    public void anArrayElementIsAssignedAtTheIndexThatAFunctionGives() throws Exception {
        // Dim a(3) gives indexes 0 to 3. Siguiente(1) returns 2, so a(2) gets 5. a(0) was never
        // set and concatenates as an empty string, giving "x5-".
        XoneDataObject customer = firstCustomer("<llenar><action name=\"runscript\"><script language=\"vbscript\">\n"
                + "Function Siguiente(n)\n"
                + "  Siguiente = n + 1\n"
                + "End Function\n"
                + "Dim a(3)\n"
                + "a(Siguiente(1)) = 5\n"
                + "This(\"CIUDAD\") = \"x\" &amp; a(2) &amp; \"-\" &amp; a(0)\n"
                + "</script></action></llenar>");

        assertTrue(customer.ExecuteNode("llenar", null));

        assertEquals("x5-", customer.getValue("CIUDAD"));
    }

    @Test
    public void anArrayAssignedToAnotherVariableIsACopy() throws Exception {
        // b = a copies the array, so setting b(0) leaves a(0) as "x" and the result reads "xy".
        XoneDataObject customer = firstCustomer("<copiar><action name=\"runscript\"><script language=\"vbscript\">\n"
                + "Dim a(1)\n"
                + "a(0) = \"x\"\n"
                + "b = a\n"
                + "b(0) = \"y\"\n"
                + "This(\"CIUDAD\") = a(0) &amp; b(0)\n"
                + "</script></action></copiar>");

        assertTrue(customer.ExecuteNode("copiar", null));

        assertEquals("xy", customer.getValue("CIUDAD"));
    }

    @Test
    public void assigningToAnObjectWritesThroughItsDefaultMethod() throws Exception {
        // Assigning a plain value to the object This goes to its default method Item, which also
        // needs a field name.
        XoneDataObject customer = firstCustomer("<asignar><action name=\"runscript\"><script language=\"vbscript\">This = \"x\"</script></action></asignar>");

        // This's default method, Item, takes the value and asks for the field's name too.
        try {
            customer.ExecuteNode("asignar", null);
            fail();
        } catch (RuntimeException ex) {
            Throwable cause = ex;
            // Looks for the first throwable in the chain whose message names 'Item'.
            while (!String.valueOf(cause.getMessage()).contains("'Item'") && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(ex), String.valueOf(cause.getMessage()).contains("parameters for 'Item'"));
        }
    }

    /** The first customer of the demo app, loaded with the given nodes. */
    private static XoneDataObject firstCustomer(String nodes) throws Exception {
        // A null first argument leaves the app node as it is; the nodes go into the Clientes
        // collection instead.
        XoneApplication app = DemoApp.load(null, nodes);
        XoneDataCollection customers = app.GetCollection("Clientes");
        // LoadAll must succeed, or get(0) would have no customer to return.
        assertTrue(customers.LoadAll());
        return customers.get(0);
    }
}
