// Stand-in for androidx.camera.core.ImageInfo: when a frame was taken and how it is turned.
package androidx.camera.core;

public interface ImageInfo {

    long getTimestamp();

    int getRotationDegrees();
}
