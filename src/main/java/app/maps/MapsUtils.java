/*
 * Converts script values (Rhino NativeObject and NativeArray), text and Location objects into
 * LatLng, and reads the Maps API key from license.ini in the app files directory. toLatLng picks a
 * converter by runtime type, and toLatLngList applies it to each array element. Only
 * latLngFromLocation and createLatLng check coordinate ranges; the other converters pass values
 * straight to LatLng.
 */
package app.maps;

import activitysupport.AppContext;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import app.script.ScriptObjectUtils;

import utils.IniFile;
import utils.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public abstract class MapsUtils {

   //region Public static methods
   
   public static String getMapsApiKey(Context context) {
      // Returns "" when the key is missing or empty and also on any failure, such as an
      // application context that is not an AppContext or an unreadable ini file.
      try {
         AppContext appContext = (AppContext)context.getApplicationContext();
         File licenseFile = new File(appContext.getAppFilesPath(), "license.ini");
         final IniFile iniFile = new IniFile(licenseFile);
         String key = iniFile.getValue("GoogleMapsBrowserApiKey");
         return !TextUtils.isEmpty(key)? key: "";
      } 
      catch(Exception e) {
         e.printStackTrace();
         return "";
      }
   }

   /**
    * Moves linearly by ratio from one point to the other, with ratio 0 giving from and 1 giving
    * to.
    */
   public static LatLng interpolateLatLng(float ratio, LatLng from, LatLng to) {
      
      // Take the shortest way around the antimeridian
      double longitudeDelta = to.longitude - from.longitude;
      // Example: from 170 to -170 gives a delta of -340, corrected to +20, so ratio 0.5 gives 180
      // instead of 0.
      if (Math.abs(longitudeDelta) > 180.0)
         longitudeDelta -= Math.signum(longitudeDelta) * 360.0;
      
      return new LatLng(
         ratio * (to.latitude - from.latitude) + from.latitude,
         ratio * longitudeDelta + from.longitude);
   }

   /**
    * null gives null; any other unhandled type, such as a Number, throws IllegalArgumentException.
    */
   public static LatLng toLatLng(Object o) {
      if (o == null)
         return null;

      if (o instanceof NativeObject)
         return fromNativeObject((NativeObject)o);

      if (o instanceof NativeArray)
         return fromScriptableArray((NativeArray)o);

      if (o instanceof CharSequence)
         return parseLatLng((CharSequence)o);
      
      if (o instanceof Location)
         return latLngFromLocation((Location)o);         
         
      throw new IllegalArgumentException("Unknown argument of type " +
         o.getClass().getSimpleName()); //$NON-NLS$1
   }
   
   /**
    * A null array gives an empty list. Elements that convert to null still add a null entry, so
    * indexes match the input.
    */
   public static List toLatLngList(NativeArray points) {
      List pointList = new ArrayList();
      
      if (points == null)
         return pointList;
      
      int length = points.size();
      
      for (int i = 0; i < length; ++i)
         pointList.add(toLatLng(points.get(i)));
      
      return pointList;
   }
   
   //endregion
   
   //region Conversion helpers
   
   public static LatLng latLngFromLocation(Location from) {
      double latitude = from.getLatitude();
      double longitude =  from.getLongitude();
      checkLatitude(latitude);
      checkLongitude(longitude);
      return new LatLng(latitude, longitude);
   }
   
   /**
    * Example: "12.5, -3" gives (12.5, -3.0). Any count of parts other than two, such as "1,2,3",
    * gives null, and non-numeric parts throw NumberFormatException.
    */
   public static LatLng parseLatLng(CharSequence text) {
      if (TextUtils.isEmpty(text))
         return null;

      String[] array = text.toString().split(",");
      if (array == null)
         return null;

      if (array.length != 2)
         return null;

      String sLat = array[0].trim();
      String sLon = array[1].trim();
      double dLat = Double.parseDouble(sLat);
      double dLon = Double.parseDouble(sLon);
      return new LatLng(dLat, dLon);
   }
   
   public static LatLng fromNativeObject(NativeObject o) {
      if (o == null) 
         return null;      
        
      // Missing properties default to 0.
      double lat = ScriptObjectUtils.getDouble(o, "latitude", 0d);
      double lon = ScriptObjectUtils.getDouble(o, "longitude", 0d);
      return new LatLng(lat, lon);
   }
   
   public static LatLng fromScriptableArray(NativeArray o) {
      if (o == null)
         return null;

      // Positional elements win, as in [lat, lon]. An empty array falls back to the named
      // properties, and an array of one element takes latitude from index 0 and longitude from the
      // named property; anything missing becomes 0.
      double lat = NumberUtils.toDouble(o.size() > 0 ? o.get(0) : o.get("latitude"), 0d);
      double lon = NumberUtils.toDouble(o.size() > 1 ? o.get(1) : o.get("longitude"), 0d);
      return new LatLng(lat, lon);      
   }
   
   public static LatLng createLatLng(double latitude, double longitude) {
      checkLatitude(latitude);
      checkLongitude(longitude);
      return new LatLng(latitude, longitude);
   }
   
   /**
    * Both bounds are inclusive, so -90 and 90 pass.
    */
   private static void checkLatitude(double latitude) {
      if (latitude < -90.0)
         throw new IllegalArgumentException("Latitude cannot be smaller than -90"); //$NON-NLS$1
      if (latitude > 90.0)
         throw new IllegalArgumentException("Latitude cannot be bigger than 90"); //$NON-NLS$1      
   }
   
   private static void checkLongitude(double longitude) {
      if (longitude < -180.0)
         throw new IllegalArgumentException("Longitude cannot be smaller than -180"); //$NON-NLS$1
      if (longitude > 180.0)
         throw new IllegalArgumentException("Longitude cannot be bigger than 180"); //$NON-NLS$1
   }
   
   //endregion
}
