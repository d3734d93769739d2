package route;

import android.location.Location;

import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.interfaces.IXoneObject;

import activitysupport.AppContext;

import tasks.ITask;

/**
 * Hands one location fix to the company's callback node, on the serial task executor. The node
 * gets the fix as a script object (latitude, longitude, altitude, accuracy, bearing, speed, time,
 * provider).
 */
public final class RouteTask implements ITask {

    public final AppContext appContext;
    public final IXoneObject company;
    public final String callbackNodeName;
    public final Location location;

    public RouteTask(AppContext appContext, IXoneObject company, String callbackNodeName, Location location) {
        this.appContext = appContext;
        this.company = company;
        this.callbackNodeName = callbackNodeName;
        this.location = location;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("RouteTask");
        try {
            company.ExecuteNode(callbackNodeName, new Object[]{GpsTools.locationToObject(location)});
            return null;
        } catch (Exception exc) {
            exc.printStackTrace();
            return exc;
        }
    }
}
