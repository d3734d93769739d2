/*
 * Draws an outline along each path collected from the contents after it in its group, re-reading
 * the stroke's color, opacity, width and dashes on every draw and scaling them by the parent
 * matrix. setContents has to run before draw. It records a trim path marked Individually from the
 * contents before the stroke, and it fills the path list from the contents after. One Paint and
 * one scratch Path are shared across all paths and frames, so each draw resets what it changes.
 */
package app.content;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.animation.content.DrawingContent;
import com.airbnb.lottie.animation.content.PathContent;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.ArrayList;
import java.util.List;

import app.model.shape.ShapeStroke;
import app.model.shape.TrimPathType;

/**
 * Content of a stroke: draws the outline of the paths of its group with the stroke's color, width,
 * opacity, cap, join, miter limit and dashes. A trim path that trims each path on its own applies here.
 */
public class StrokeContent implements DrawingContent {
    /**
     * Style, cap, join and miter are set once in the constructor. Color, alpha, width and path
     * effect are set again on every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each path content is copied into this scratch path, so the transform and the trim never
     * change the source path.
     */
    private final Path path = new Path();
    private final List<PathContent> paths = new ArrayList<>();
    private final LottieDrawable drawable;
    private final ShapeStroke stroke;
    /**
     * The last Individually trim path seen in setContents. When it is null, paths are drawn whole.
     */
    private TrimPathContent trimPath;

    public StrokeContent(LottieDrawable drawable, BaseLayer layer, ShapeStroke stroke) {
        this.drawable = drawable;
        this.stroke = stroke;
        paint.setStyle(Paint.Style.STROKE);
        // When the stroke gives no cap or join, the Paint's default is kept.
        if (stroke.getCap() != null) {
            paint.setStrokeCap(stroke.getCap().toPaintCap());
        }
        if (stroke.getJoin() != null) {
            paint.setStrokeJoin(stroke.getJoin().toPaintJoin());
        }
        paint.setStrokeMiter(stroke.getMiterLimit());
    }

    @Override
    public String getName() {
        return stroke.getName();
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        // If several Individually trims come before the stroke, the last one wins, because each
        // match overwrites the field.
        for (Content content : contentsBefore) {
            if (content instanceof TrimPathContent
                    && ((TrimPathContent) content).getType() == TrimPathType.Individually) {
                trimPath = (TrimPathContent) content;
            }
        }
        // Clearing first keeps a repeated setContents call from adding the same paths twice.
        paths.clear();
        for (Content content : contentsAfter) {
            if (content instanceof PathContent) {
                paths.add((PathContent) content);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        if (stroke.isHidden()) {
            return;
        }
        float scale = getScale(parentMatrix);
        int opacity = stroke.getOpacity() == null ? 100 : stroke.getOpacity().getValue();
        if (stroke.getColor() != null) {
            paint.setColor(stroke.getColor().getValue());
        }
        // Parent alpha (0 to 255) and opacity (0 to 100) multiply. For example, 255 and 50 give 1
        // × 0.5 × 255 = 127.5, which truncates to 127. The result is clamped to 0..255.
        paint.setAlpha(Math.max(0, Math.min(255, (int) (parentAlpha / 255f * opacity / 100f * 255))));
        paint.setStrokeWidth(stroke.getWidth() == null ? 0f : stroke.getWidth().getValue() * scale);
        // A missing, zero or negative width draws nothing at all.
        if (paint.getStrokeWidth() <= 0) {
            return;
        }
        applyDashes(scale);
        for (PathContent content : paths) {
            path.set(content.getPath());
            // The path moves into canvas coordinates before trimming, so trim lengths are measured
            // as drawn.
            path.transform(parentMatrix);
            if (trimPath != null) {
                trimPath.apply(path);
            }
            canvas.drawPath(path, paint);
        }
    }

    private void applyDashes(float scale) {
        List<AnimatableFloatValue> dashes = stroke.getDashes();
        if (dashes == null || dashes.isEmpty()) {
            // Clearing the effect stops dashes from an earlier frame staying on the shared paint.
            paint.setPathEffect(null);
            return;
        }
        // An odd list repeats once, so that dashes and gaps alternate.
        int count = dashes.size() % 2 == 0 ? dashes.size() : dashes.size() * 2;
        // For example, dashes 4, 2, 1 at scale 2 give six intervals: 8, 4, 2, 8, 4, 2.
        float[] intervals = new float[count];
        for (int i = 0; i < count; i++) {
            intervals[i] = dashes.get(i % dashes.size()).getValue() * scale;
        }
        float offset = stroke.getDashOffset() == null ? 0f : stroke.getDashOffset().getValue() * scale;
        paint.setPathEffect(new DashPathEffect(intervals, offset));
    }

    private static float getScale(Matrix matrix) {
        // A vector of length 1 from the origin along the diagonal is mapped, and its new length is
        // returned. A uniform scale of 2 gives 2, and a pure rotation gives 1. Scaling x by 2 and
        // leaving y alone gives hypot(1.414, 0.707) ≈ 1.58.
        float[] points = {0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)};
        matrix.mapPoints(points);
        return (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
    }
}
