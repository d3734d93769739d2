/*
 * Runs named nodes of the demo app's Clientes collection through ExecuteNodeTask on the test
 * thread, then checks what reaches the handler, the callback and the object. Setup copies the demo
 * app from the assets, loads it and its data, and takes the first customer. Each test then builds
 * a task with that object, a main-looper handler and a callback that stores the result. The tests
 * read a pending message 2008 on the handler as the refresh request, and its absence as a stopped
 * run.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import xone.runtime.core.DemoApp;

/** A screen runs a node of the demo app's Clientes collection on one of its objects. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteNodeTaskTest {
    private IXoneObject customer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts non-null so that a task which never calls back leaves an error in place; the callback
     * overwrites it, with null on success.
     */
    private final Exception[] result = {new Exception("not finished")};

    @Before
    public void loadDemoApp() {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c2e9b7d4e31");
        // These tasks return their failure instead of throwing, so assertNull stops the setup at
        // the first step that fails.
        assertNull(new CreateAppFromAssetsTask(null).call());
        app.loadApplication("demo");
        app.createAppData();
        assertNull(new LoadAppTask().call());
        IXoneCollection customers = xoneApp.getAppData().GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        // get(0) relies on LoadAll having returned true and the demo data holding at least one
        // customer.
        customer = customers.get(0);
    }

    private ExecuteNodeTask run(String method) {
        ExecuteNodeTask task = new ExecuteNodeTask.Builder().setDataObject(customer).setHandler(handler)
                .setNodeName(method).setCallback(r -> result[0] = r).build();
        // executeOnExecutor with Runnable::run does the background work on the test thread, so it
        // is done when this returns. Messages posted to the handler still wait for the main
        // looper.
        task.executeOnExecutor(Runnable::run);
        return task;
    }

    @Test
    public void runsTheNodeActionsAndScriptThenAsksThePageToRefresh() {
        run("executeNode(baja)");

        // The refresh message is pending before the looper runs. Idling then delivers the
        // callback, which sets result[0] to null on success.
        assertTrue(handler.hasMessages(2008));
        ShadowLooper.idleMainLooper();
        assertNull(result[0]);
        assertEquals("Baja", customer.get("CIUDAD"));
        assertEquals(0, ((Number) customer.get("SALDO")).intValue());
    }

    @Test
    public void anErrorThatTheScriptLeavesStopsTheRefreshAndIsCleared() throws Exception {
        // Loads a demo app with an extra cobrar node whose script only sets an error description,
        // and replaces the customer from setup with this app's first one.
        IXoneCollection customers = DemoApp.load(null, "<cobrar><action name=\"runscript\"><script language=\"javascript\">"
                + "err.setDescription(\"Sin saldo\");</script></action></cobrar>").GetCollection("Clientes");
        assertTrue(customers.LoadAll());
        customer = customers.get(0);
        ExecuteNodeTask task = run("cobrar");

        // exitRequested shows the run stopped early. A null error description afterwards shows the
        // error the script left was cleared.
        assertTrue(task.exitRequested);
        assertFalse(handler.hasMessages(2008));
        assertNull(xoneApp.getAppData().getError().getDescription());
    }

    @Test
    public void anExitThatTheScriptSignalsStopsTheRefreshAndIsCleared() {
        ExecuteNodeTask task = run("salir");

        assertTrue(task.exitRequested);
        assertFalse(handler.hasMessages(2008));
        assertNull(xoneApp.getAppData().getError().getDescription());
    }
}
