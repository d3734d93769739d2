/*
 * Abstract class with no fields or methods, so it gives subclasses no behaviour.
 */
package app.camera;

public abstract class CameraExposureBase {

}
