/*
 * Lists the travel modes for directions requests, each paired with its lowercase request string.
 * fromValue maps a string back to a mode and returns the supplied default when none matches.
 */
package app.maps;

import android.text.TextUtils;

public enum TravelMode {
   //region Enum
   
   Driving("driving"),
   Walking("walking"),
   Bicycling("bicycling"),
   Transit("transit");
   
   //endregion

   //region Attributes

   public final String value;

   //endregion

   //region Constructor

   TravelMode(String value) {
      this.value = value;
   }

   //endregion
   
   //region Public static methods   
   
   public static TravelMode[] allModes() {
      // Builds a new array on each call in declaration order, so callers may change it freely.
      return new TravelMode[] {
         Driving,
         Walking,
         Bicycling,
         Transit
      };
   }
   
   /**
    * Matching is exact and case-sensitive: "walking" gives Walking, while "Walking", null or ""
    * give def.
    */
   public static TravelMode fromValue(String value, TravelMode def) {
      if (TextUtils.isEmpty(value))
         return def;

      for (TravelMode v: values()) {
         if (TextUtils.equals(v.getValue(), value))
            return v;
      }

      return def;
   }
   
   //endregion

   //region Getters

   public String getValue() {
      return this.value;
   }
   
   //endregion
}
