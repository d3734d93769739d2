package app.resources;

/**
 * Style resource ids of the themes that badges, chip groups and sliders are built with, pinned in
 * res/values/public.xml. Fields are non-final, like the other resource tables.
 */
public abstract class ThemeResources {
    public static int badgeTheme = 2132017153;
    public static int chipGroupTheme = 2132017154;
    public static int sliderTheme = 2132017155;
}
