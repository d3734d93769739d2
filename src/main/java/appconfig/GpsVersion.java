package appconfig;

/**
 * The GPS service an app uses (app.xml gps-service-version: "v1" or "v2").
 */
public enum GpsVersion {
    VERSION_1,
    VERSION_2
}
