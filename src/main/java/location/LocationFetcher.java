package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import activitysupport.AppContext;
import activitysupport.EntryProvider;

/**
 * Reads the rows of a GPS connection on its own thread: while a GPS service runs (it hands itself
 * to the app through applySettings), its stored fixes; otherwise the device's last known location
 * as one row (or none when no provider knows a location) with the columns of the GPS services'
 * rows: LATITUD, LONGITUD, ALTITUD, PRECISION, VELOCIDAD, RUMBO, FUENTE and FGPS.
 */
public class LocationFetcher extends Thread {
    private final Context context;
    private volatile boolean finished;
    private volatile List<Map<String, String>> result;

    public LocationFetcher(Context context) {
        super("LocationFetcher");
        this.context = context;
    }

    @Override
    public void run() {
        try {
            List<Map<String, String>> rows = new ArrayList<>();
            // A running GPS service hands the app its stored fixes (applySettings): those rows first.
            EntryProvider service = context instanceof AppContext ? ((AppContext) context).getSettings() : null;
            if (service != null) {
                for (Object entry : service.getEntries()) {
                    rows.add((Map<String, String>) entry);
                }
                result = rows;
                return;
            }
            Location best = null;
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getProviders(true)) {
                    Location location;
                    try {
                        location = manager.getLastKnownLocation(provider);
                    } catch (SecurityException ex) {
                        continue;
                    }
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            if (best != null) {
                Map<String, String> row = new HashMap<>();
                row.put("LATITUD", String.valueOf(best.getLatitude()));
                row.put("LONGITUD", String.valueOf(best.getLongitude()));
                row.put("ALTITUD", String.valueOf(best.getAltitude()));
                row.put("PRECISION", String.valueOf(best.getAccuracy()));
                row.put("VELOCIDAD", String.valueOf(best.getSpeed()));
                row.put("RUMBO", String.valueOf(best.getBearing()));
                row.put("FUENTE", String.valueOf(best.getProvider()));
                row.put("FGPS", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(best.getTime())));
                rows.add(row);
            }
            result = rows;
        } finally {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public List<Map<String, String>> getResult() {
        return result;
    }
}
