/*
 * Requests a route from the Google Directions web service and turns it into a list of LatLng
 * points. fetchDirections builds the URL with buildDirectionsUrl and reads the reply through
 * fetchJson. A REQUEST_DENIED status raises an error, and otherwise the first route is decoded
 * into points. Failures are printed and turned into empty results rather than thrown: fetchJson
 * returns an empty JSONObject and fetchDirections an empty list.
 */
package app.maps;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.utils.Utils;

import util.JsonUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.maps.android.PolyUtil;

public abstract class DirectionsApi {

   //region Request helpers
   
   public static JSONObject fetchJson(String directionsUrl) {
      InputStream inputStream = null;
      InputStreamReader inputStreamReader = null;
      BufferedReader reader = null;
      HttpsURLConnection connection = null;
      try {
         URL url = new URL(directionsUrl);
         connection = (HttpsURLConnection)url.openConnection();
         connection.connect();

         // Read the JSON response
         inputStream = connection.getInputStream();
         inputStreamReader = new InputStreamReader(inputStream);
         reader = new BufferedReader(inputStreamReader);
         StringBuilder sb = new StringBuilder();
         String line;
         while ((line = reader.readLine()) != null)
             sb.append(line);

         String jsonString = sb.toString();
         // The reader is closed here and again in finally through closeSafely.
         reader.close();
         return new JSONObject(jsonString);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         Utils.closeSafely(reader, inputStreamReader, inputStream);
         Utils.disconnectQuietly(connection);
      }

      return new JSONObject();
   }
   
   /**
    * Example: key K, origin (1,2), destination (3,4), one point (5,6), Driving and no language
    * give
    * "...json?key=K&origin=1.0,2.0&destination=3.0,4.0&waypoints=via:5.0%2C6.0&mode=driving&sensor=false&language=es".
    */
   public static String buildDirectionsUrl(String key, String language, TravelMode mode, List pointList, LatLng origin, LatLng destination) {
      StringBuilder sb = new StringBuilder();
      sb.append("https://maps.googleapis.com/maps/api/directions/json?key="); //$NON-NLS$1
      sb.append(key);        
      
      sb.append("&origin=");
      sb.append(origin.latitude);
      sb.append(',');
      sb.append(origin.longitude);
      
      sb.append("&destination=");
      sb.append(destination.latitude);
      sb.append(',');
      sb.append(destination.longitude);
      
      if (pointList != null && !pointList.isEmpty()) {
         sb.append("&waypoints=");
         // Each point gets a via: prefix with an encoded comma between its coordinates. Points are
         // separated by an encoded bar, with none after the last.
         for (int i = 0; i < pointList.size(); ++i) {
            LatLng point = (LatLng)pointList.get(i);
            sb.append("via:");
            sb.append(point.latitude);
            sb.append("%2C");
            sb.append(point.longitude);
            
            if (i != pointList.size() - 1)
               sb.append("%7C");
         }
      }
      
      // A null mode makes this switch throw NullPointerException, which fetchDirections catches
      // and turns into an empty list.
      switch(mode) {
         case Driving:
            sb.append("&mode=driving"); //$NON-NLS$1
            break;
         case Walking:
            sb.append("&mode=walking"); //$NON-NLS$1
            break;
         case Bicycling:
            sb.append("&mode=bicycling"); //$NON-NLS$1
            break;
         case Transit:
            sb.append("&mode=transit"); //$NON-NLS$1
            break;            
      }

      sb.append("&sensor=false&language="); //$NON-NLS$1

      // An empty language falls back to "es". Otherwise it is lowercased with the US locale, so
      // "EN" becomes "en" on any device.
      if (TextUtils.isEmpty(language))
         sb.append("es");
      else
         sb.append(language.toLowerCase(Locale.US));

      return sb.toString();
   }

   //endregion

   //region Public static methods
   
   public static List fetchDirections(String key, String language, TravelMode mode, boolean alternatives, List pointList, LatLng origin, LatLng destination) {
      try {
         //region Call the API
         String directionsUrl = buildDirectionsUrl(key, language, mode, pointList, origin, destination);
         JSONObject jsonResponse = fetchJson(directionsUrl);
         
         String status = JsonUtils.getString(jsonResponse, "status"); //$NON-NLS$1
         if (TextUtils.equals(status, "REQUEST_DENIED")) { //$NON-NLS$1
            String errorMessage = JsonUtils.getString(jsonResponse, "error_message"); //$NON-NLS$1
            StringBuilder error = new StringBuilder(status);
            if (!TextUtils.isEmpty(errorMessage)) {
               error.append(": "); //$NON-NLS$1
               error.append(errorMessage);
            }
            
            // Thrown inside the try, so the catch below prints it and the caller gets an empty
            // list rather than an exception.
            throw new IllegalArgumentException(error.toString());
         }
         //endregion
         
         JSONArray array = jsonResponse.getJSONArray("routes"); //$NON-NLS$1
         JSONObject route;
         //region Get the route, returning empty path if there is no route
         if (array.length() > 0)
            route = array.getJSONObject(0);
         else
            return new ArrayList();
         //endregion
         
         //region Get the points
         // Collect the detailed polyline of every step
         if (alternatives) {
            // When the flag is set, the step polylines of every leg are decoded in order and
            // joined into one list.
            JSONArray legs = route.getJSONArray("legs"); //$NON-NLS$1
            int legsSize = legs.length();
            List decodedPolyline = new ArrayList();
            for (int i = 0; i < legsSize; ++i) {
               JSONArray steps = legs.getJSONObject(i).getJSONArray("steps"); //$NON-NLS$1
               int stepsLength = steps.length();
               for (int j = 0; j < stepsLength; ++j) {
                  String points = steps.getJSONObject(j).getJSONObject("polyline") //$NON-NLS$1
                     .getString("points"); //$NON-NLS$1
                  decodedPolyline.addAll(PolyUtil.decode(points));
               }
            }
            
            return decodedPolyline;
         }
         // Otherwise use the simplified overview polyline
         else {
            // Otherwise the single overview polyline of the route is decoded.
            String encodedPolyline = route.getJSONObject("overview_polyline") //$NON-NLS$1
               .getString("points"); //$NON-NLS$1
            return PolyUtil.decode(encodedPolyline);
         }
         //endregion 
      } catch (Exception e) {
         e.printStackTrace();
      }

      return new ArrayList();
   }

   //endregion
}
