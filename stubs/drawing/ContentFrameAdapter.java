// Stand-in for the view-type enum of a photo-editing library: what kind of item a drawing change concerns.
package drawing;

public enum ContentFrameAdapter {
    BrushDrawing,
    Text,
    Image
}
