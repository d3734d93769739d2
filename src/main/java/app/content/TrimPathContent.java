package app.content;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.List;

import app.model.shape.ShapeTrimPath;
import app.model.shape.TrimPathType;

/**
 * Content of a trim path: keeps the part of the paths of its group between start and end (in percent
 * of the length), moved along by offset (in degrees, 360 being the whole length).
 */
public class TrimPathContent implements Content {
    private final String name;
    private final boolean hidden;
    private final TrimPathType type;
    private final float start;
    private final float end;
    private final float offset;

    public TrimPathContent(BaseLayer layer, ShapeTrimPath trimPath) {
        this.name = trimPath.getName();
        this.hidden = trimPath.isHidden();
        this.type = trimPath.getType();
        this.start = trimPath.getStart() == null ? 0f : trimPath.getStart().getValue();
        this.end = trimPath.getEnd() == null ? 100f : trimPath.getEnd().getValue();
        this.offset = trimPath.getOffset() == null ? 0f : trimPath.getOffset().getValue();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
        // A trim path draws nothing of its own.
    }

    public TrimPathType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public float getOffset() {
        return offset;
    }

    /**
     * Replaces path by its trimmed part. A hidden trim, or one that keeps the whole length, leaves
     * the path as it is.
     */
    public void apply(Path path) {
        if (hidden) {
            return;
        }
        float startValue = start / 100f;
        float endValue = end / 100f;
        float offsetValue = offset / 360f;
        if (startValue == 0f && endValue == 1f) {
            return;
        }
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        if (length == 0f) {
            return;
        }
        if (Math.abs(endValue - startValue) < 0.0001f) {
            path.reset();
            return;
        }
        float newStart = length * Math.min(startValue, endValue) + length * offsetValue;
        float newEnd = length * Math.max(startValue, endValue) + length * offsetValue;
        // Both ends are brought into one length, the end may then lie past it and wrap round.
        while (newStart >= length) {
            newStart -= length;
            newEnd -= length;
        }
        while (newStart < 0) {
            newStart += length;
            newEnd += length;
        }
        Path trimmed = new Path();
        measure.getSegment(newStart, Math.min(newEnd, length), trimmed, true);
        if (newEnd > length) {
            measure.getSegment(0f, newEnd - length, trimmed, true);
        }
        path.set(trimmed);
    }
}
