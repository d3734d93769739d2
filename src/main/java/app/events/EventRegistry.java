/*
 * Holds fixed, unmodifiable lists of lower-case event names grouped by category, plus one combined
 * list used for membership checks. All the lists are built once during class initialization and
 * shared by every caller. isKnownEvent matches names against the combined list only.
 */
package app.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Central registry that groups known event names by category. Consumers
 * can check whether a given event belongs to the catalogue.
 */
public abstract class EventRegistry {
    public static final List generalEvents = immutableListOf("onclick", "onlongclick", "onlongpress", "onlongpressitem", "onselecteditem", "ontextchanged", "ontextlengthchanged", "onfocuschanged", "ontouch", "oneditoraction", "onconsolemessage", "onwebviewmessage", "onpageloaded", "onpageerror", "onmapready", "onlocationchanged", "onlocationready", "onmapclicked", "onmaplongclicked", "onmapmovestarted", "onmapmoveended", "onmapzoomchanged", "ondistancemeter", "onmarkerdragend", "onlineclicked", "ondismissitem", "onreorderitem", "onimagedetected", "oncameraopened", "oncameraclosed", "onresults", "oncodescanned", "onlinkclicked", "oncelldrop", "ondrop", "onstreetviewenabled", "onstreetviewunavailable", "oncheckedchange", "ondocumentsigned", "onsignatureacquired", "onitemschanged", "onitemremoved", "onparentclick", "onchildclick", "onerror");
    public static final List scrollEvents = immutableListOf("onscroll", "onclick", "onlongclick", "onlongpress", "onbottomsheetstatechanged", "onkeydown");
    public static final List swipeEvents = immutableListOf("onswipe");
    public static final List drawerEvents = immutableListOf("oncreateobject", "onbeforeedit", "onafteredit", "onresumeedit", "onback", "ondraweropened", "ondrawerclosed", "ondrawerslide", "ondrawerstatechanged");
    /**
     * Assigned in the static block below.
     */
    public static final List allEvents;
    static {
        // Static fields initialize in textual order, so the four category lists already exist
        // here; moving this block above them would concatenate nulls. Duplicates are kept:
        // onclick, onlongclick and onlongpress appear in both the general and scroll lists, so
        // each occurs twice.
        allEvents = concatLists(getGeneralEvents(), getScrollEvents(), getSwipeEvents(), getDrawerEvents());
    }

    public static List getGeneralEvents() {
        return generalEvents;
    }

    public static List getScrollEvents() {
        return scrollEvents;
    }

    public static List getSwipeEvents() {
        return swipeEvents;
    }

    public static List getDrawerEvents() {
        return drawerEvents;
    }

    public static List getAllEvents() {
        return allEvents;
    }

    /**
     * Matching is exact and case-sensitive, so "onClick" is not known; null returns false.
     */
    public static boolean isKnownEvent(final String eventName) {
        return getAllEvents().contains(eventName);
    }

    /**
     * Null or empty input yields an empty unmodifiable list; otherwise the array is wrapped by
     * Arrays.asList without copying and made read-only.
     */
    public static List immutableListOf(final String... values) {
        if (values == null || values.length == 0) {
            return Collections.unmodifiableList(new ArrayList());
        }
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Copies the lists into one new ArrayList in argument order and wraps it read-only; a null
     * list among the arguments throws NullPointerException at addAll.
     */
    public static List concatLists(final List... collections) {
        if (collections == null || collections.length == 0) {
            return Collections.unmodifiableList(new ArrayList());
        }
        final ArrayList ret = new ArrayList();
        for (final List current : collections) {
            ret.addAll(current);
        }
        return Collections.unmodifiableList(ret);
    }
}
