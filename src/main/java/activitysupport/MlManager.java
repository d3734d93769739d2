package activitysupport;

/**
 * A loaded machine-learning backend (TensorFlow Lite or PyTorch plugin) that detects objects in
 * camera frames for XOneCameraView. The plugins are loaded by class name and are not part of this
 * build.
 */
public interface MlManager {
}
