package model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The page settings a calendar field reads: how many days a week page and a month row show,
 * which headers they show (a bit mask), and whether page views are cloned. An empty default
 * leaves the page builder's own default.
 */
public final class ExtendedPropertyRegistry extends ArrayList<ExtendedProperty> {
    private ExtendedPropertyRegistry() {
        super(Arrays.asList(
                new ExtendedProperty("week-days", ""),
                new ExtendedProperty("week-show-header-mask", "3"),
                new ExtendedProperty("month-days", "7"),
                new ExtendedProperty("month-show-header-mask", "1"),
                new ExtendedProperty("use-clone", "")));
    }

    public static ExtendedPropertyRegistry getAll() {
        return new ExtendedPropertyRegistry();
    }
}
