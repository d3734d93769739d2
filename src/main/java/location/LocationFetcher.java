package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's last known location on its own thread. The result is one row (or none when
 * no provider knows a location) with the columns latitude, longitude, altitude, accuracy, speed,
 * bearing, provider and time.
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
                row.put("latitude", String.valueOf(best.getLatitude()));
                row.put("longitude", String.valueOf(best.getLongitude()));
                row.put("altitude", String.valueOf(best.getAltitude()));
                row.put("accuracy", String.valueOf(best.getAccuracy()));
                row.put("speed", String.valueOf(best.getSpeed()));
                row.put("bearing", String.valueOf(best.getBearing()));
                row.put("provider", String.valueOf(best.getProvider()));
                row.put("time", String.valueOf(best.getTime()));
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
