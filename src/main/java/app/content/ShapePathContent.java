/*
 * Builds a Lottie path content's outline from a shape's cubic curve data on each getPath call,
 * reusing one Path object. setContents picks a simultaneous trim path out of the contents that
 * come before this one, and getPath applies that trim to the freshly built outline. A hidden
 * shape, or one with no shape data, gives an empty path.
 */
package app.content;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.content.PathContent;
import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.content.ShapeData;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.List;

import app.model.shape.ShapePath;
import app.model.shape.TrimPathType;

/**
 * Content of a path shape: the outline as a Path, trimmed by a trim path of its group that trims all
 * paths at once.
 */
public class ShapePathContent implements PathContent {
    private final Path path = new Path();
    private final String name;
    private final boolean hidden;
    private final LottieDrawable drawable;
    private final ShapePath shape;
    private TrimPathContent trimPath;

    public ShapePathContent(LottieDrawable drawable, BaseLayer layer, ShapePath shape) {
        this.name = shape.getName();
        this.hidden = shape.isHidden();
        this.drawable = drawable;
        this.shape = shape;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        // Only trim paths of type Simultaneously are taken. If several come before this content,
        // the last one in the list is kept.
        for (Content content : contentsBefore) {
            if (content instanceof TrimPathContent
                    && ((TrimPathContent) content).getType() == TrimPathType.Simultaneously) {
                trimPath = (TrimPathContent) content;
            }
        }
    }

    @Override
    public Path getPath() {
        // The same Path is reset and rebuilt on every call, so a caller that keeps the returned
        // reference will see it change on the next call.
        path.reset();
        if (hidden || shape.getType() == null) {
            return path;
        }
        ShapeData data = shape.getType().getValue();
        if (data == null) {
            return path;
        }
        PointF initial = data.getInitialPoint();
        path.moveTo(initial.x, initial.y);
        // Each curve adds a cubic segment from the current point, through its two control points,
        // to its vertex. For example, initial point (0,0) and one curve ending at (10,0) give a
        // single segment.
        for (CubicCurveData curve : data.getCurves()) {
            PointF cp1 = curve.getControlPoint1();
            PointF cp2 = curve.getControlPoint2();
            PointF vertex = curve.getVertex();
            path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, vertex.x, vertex.y);
        }
        // Closing joins the last vertex back to the initial point before trimming, so the trim
        // works on the finished outline.
        if (data.isClosed()) {
            path.close();
        }
        if (trimPath != null) {
            trimPath.apply(path);
        }
        return path;
    }
}
