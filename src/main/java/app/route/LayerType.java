/*
 * Names the kinds of map layer; all() builds a new array in declaration order on each call.
 */
package app.route;

public enum LayerType {
    MapEvents, Wms, Marker, Area, Line, Route, Location, Rotation, Compass, Scale, Minimap;

    public static LayerType[] all() {
        return new LayerType[] {
            MapEvents, Wms, Marker, Area, Line, Route, Location, Rotation, Compass, Scale, Minimap
        };
    }
}
