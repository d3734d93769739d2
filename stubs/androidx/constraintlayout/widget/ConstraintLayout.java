// Stand-in for androidx.constraintlayout.widget.ConstraintLayout: places each child by the edges its LayoutParams tie to the parent or to a sibling (centred by the bias when tied on both sides).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    private static boolean tiedHorizontally(LayoutParams lp) {
        return (lp.leftToLeft != LayoutParams.UNSET || lp.leftToRight != LayoutParams.UNSET)
                && (lp.rightToRight != LayoutParams.UNSET || lp.rightToLeft != LayoutParams.UNSET);
    }

    private static boolean tiedVertically(LayoutParams lp) {
        return (lp.topToTop != LayoutParams.UNSET || lp.topToBottom != LayoutParams.UNSET)
                && (lp.bottomToBottom != LayoutParams.UNSET || lp.bottomToTop != LayoutParams.UNSET);
    }

    private static int childSpec(int available, int size, boolean fillsConstraint) {
        if (size == LayoutParams.MATCH_PARENT || (size == 0 && fillsConstraint)) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.EXACTLY);
        }
        if (size >= 0 && !(size == 0 && fillsConstraint)) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availW = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2 : width - getPaddingLeft() - getPaddingRight();
        int availH = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE / 2 : height - getPaddingTop() - getPaddingBottom();
        int maxW = 0;
        int maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = availW - lp.leftMargin - lp.rightMargin;
            int h = availH - lp.topMargin - lp.bottomMargin;
            child.measure(childSpec(w, lp.width, tiedHorizontally(lp)), childSpec(h, lp.height, tiedVertically(lp)));
            maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // Wrapped height is estimated here from where stacked children end; ConstraintLayout
        // solves the constraints to find its wrapped size.
        if (getChildCount() > 1 && heightMode != MeasureSpec.EXACTLY) {
            // children tied one below another stack up
            Map<View, int[]> frames = new HashMap<>();
            int total = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    int[] f = frame(child, frames, Math.max(maxW, 0), Integer.MAX_VALUE / 4, 0);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    if (lp.topToTop == LayoutParams.PARENT_ID || lp.topToBottom != LayoutParams.UNSET
                            || lp.bottomToBottom == LayoutParams.UNSET) {
                        total = Math.max(total, f[3] + lp.bottomMargin);
                    }
                }
            }
            maxH = Math.max(maxH, Math.min(total, Integer.MAX_VALUE / 4));
        }
        int measuredW = resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int measuredH = resolveSize(maxH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(measuredW, measuredH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Map<View, int[]> frames = new HashMap<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int[] f = frame(child, frames, r - l, b - t, 0);
            child.layout(f[0], f[1], f[2], f[3]);
        }
    }

    private int[] siblingFrame(int id, Map<View, int[]> frames, int width, int height, int depth) {
        if (depth > getChildCount()) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A GONE sibling is still placed by its last measured size here; ConstraintLayout
            // collapses a gone widget to a point.
            if (child.getId() == id) {
                return frame(child, frames, width, height, depth + 1);
            }
        }
        return null;
    }

    /** left, top, right, bottom of the child within this layout. */
    private int[] frame(View child, Map<View, int[]> frames, int width, int height, int depth) {
        int[] known = frames.get(child);
        if (known != null) {
            return known;
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        Integer left = anchor(lp.leftToLeft, 0, lp.leftToRight, 2, getPaddingLeft(), width - getPaddingRight(), frames, width, height, depth);
        Integer right = anchor(lp.rightToRight, 2, lp.rightToLeft, 0, getPaddingLeft(), width - getPaddingRight(), frames, width, height, depth);
        Integer top = anchor(lp.topToTop, 1, lp.topToBottom, 3, getPaddingTop(), height - getPaddingBottom(), frames, width, height, depth);
        Integer bottom = anchor(lp.bottomToBottom, 3, lp.bottomToTop, 1, getPaddingTop(), height - getPaddingBottom(), frames, width, height, depth);

        int x;
        if (left != null && right != null) {
            int start = left + lp.leftMargin;
            int end = right - lp.rightMargin;
            x = start + Math.round((end - start - w) * lp.horizontalBias);
        } else if (right != null && left == null) {
            x = right - lp.rightMargin - w;
        } else {
            x = (left != null ? left : getPaddingLeft()) + lp.leftMargin;
        }
        int y;
        if (top != null && bottom != null) {
            int start = top + lp.topMargin;
            int end = bottom - lp.bottomMargin;
            y = start + Math.round((end - start - h) * lp.verticalBias);
        } else if (bottom != null && top == null) {
            y = bottom - lp.bottomMargin - h;
        } else {
            y = (top != null ? top : getPaddingTop()) + lp.topMargin;
        }
        int[] f = {x, y, x + w, y + h};
        frames.put(child, f);
        return f;
    }

    /** The coordinate an edge is tied to: the parent's edge or a sibling's edge (index into its frame). */
    private Integer anchor(int sameId, int sameEdge, int otherId, int otherEdge, int parentStart, int parentEnd,
                           Map<View, int[]> frames, int width, int height, int depth) {
        if (sameId == LayoutParams.PARENT_ID) {
            return sameEdge < 2 ? parentStart : parentEnd;
        }
        if (sameId != LayoutParams.UNSET) {
            int[] f = siblingFrame(sameId, frames, width, height, depth);
            if (f != null) {
                return f[sameEdge];
            }
        }
        if (otherId == LayoutParams.PARENT_ID) {
            return otherEdge < 2 ? parentStart : parentEnd;
        }
        if (otherId != LayoutParams.UNSET) {
            int[] f = siblingFrame(otherId, frames, width, height, depth);
            if (f != null) {
                return f[otherEdge];
            }
        }
        return null;
    }

    /** Where a child goes: its edges tied to the parent (PARENT_ID) or to a sibling's id. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int UNSET = ConstraintSet.UNSET;
        public static final int PARENT_ID = ConstraintSet.PARENT_ID;
        public static final int MATCH_CONSTRAINT = ConstraintSet.MATCH_CONSTRAINT;

        /**
         * Only left, right, top and bottom ties and the two biases exist here; ConstraintLayout
         * also has start and end ties, baselines, chains, ratios and gone margins.
         */
        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            // Only width, height and margins come from XML here; constraint attributes such as
            // layout_constraintTop_toTopOf are ignored, while ConstraintLayout parses them into
            // these fields.
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
                leftMargin = m.leftMargin;
                topMargin = m.topMargin;
                rightMargin = m.rightMargin;
                bottomMargin = m.bottomMargin;
            }
            if (source instanceof LayoutParams) {
                LayoutParams o = (LayoutParams) source;
                leftToLeft = o.leftToLeft;
                leftToRight = o.leftToRight;
                rightToLeft = o.rightToLeft;
                rightToRight = o.rightToRight;
                topToTop = o.topToTop;
                topToBottom = o.topToBottom;
                bottomToTop = o.bottomToTop;
                bottomToBottom = o.bottomToBottom;
                horizontalBias = o.horizontalBias;
                verticalBias = o.verticalBias;
            }
        }
    }
}
