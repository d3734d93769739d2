/*
 * Plain holder for one license plate scan result, visible to scripts. It has no constructor logic
 * and is not an EventParamObject, so the caller fills the public fields directly.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class EventOnLicensePlateScanned {
    @ScriptAllowed
    public String target, plate, countryCode;

    @ScriptAllowed
    public IXoneObject objItem;

    /**
     * Both default to 0 and are always printed.
     */
    @ScriptAllowed
    public int meanConfidence, estimatedCountryCodeConfidence;

    @ScriptAllowed
    public NativeArray perCharacterConfidence, boundingBoxCoordinates;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        // Shared by both array loops below.
        int i, n;

        sb.append("onLicensePlateScanned event.");

        if (!TextUtils.isEmpty(target))
            sb.append("\nTarget: ").append(target);

        if (objItem != null)
            sb.append("\nData object: ").append(objItem);

        if (!TextUtils.isEmpty(plate))
            sb.append("\nLicense plate: ").append(plate);

        sb.append("\nMean confidence: ").append(meanConfidence);

        if (perCharacterConfidence != null){
            sb.append("\nPer character confidence: [");

            n = perCharacterConfidence.size();
            for (i = 0; i < n; i++){
                Object value = perCharacterConfidence.get(i);

                // Null entries are skipped. For example,
                // [90, null, 80] prints as [90,80] and [90, null] prints as [90].
                if (value != null){
                    // A comma goes before a value unless the buffer still ends with the opening
                    // bracket, so the first printed value has none.
                    if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                    sb.append(value);
                }
            }

            sb.append(']');
        }

        // Printed with the same comma and null-skipping rule as the confidence array.
        if (boundingBoxCoordinates != null){
            sb.append("\nBounding box coordinates: [");

            n = boundingBoxCoordinates.size();

            for (i = 0; i < n; i++){
                Object value = boundingBoxCoordinates.get(i);

                if (value != null){
                    if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                    sb.append(value);
                }
            }

            sb.append(']');
        }

        if (!TextUtils.isEmpty(countryCode))
            sb.append("\nCountry code: ").append(countryCode);

        sb.append("\nEstimated country code confidence: ").append(estimatedCountryCodeConfidence);

        return sb.toString();
    }

}
