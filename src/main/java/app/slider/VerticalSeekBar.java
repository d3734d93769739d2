/*
 * Turns a standard SeekBar a quarter turn so it runs from bottom to top. Measuring and size
 * changes swap width and height, drawing rotates the canvas, and touches map the vertical position
 * to progress. The change listener is also kept locally so that a release can be reported to it.
 */
package app.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Vertical Seekbar
 */
public final class VerticalSeekBar extends AppCompatSeekBar {
    public OnSeekBarChangeListener seekListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        // Rotating by -90 and shifting left by the height brings the rotated bar back into view
        // with its start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    // Width and height are swapped so the horizontal bar is laid out vertically
    @Override
    public synchronized void onMeasure(int width, int height) {
        super.onMeasure(height, width);

        int tmp = getMeasuredWidth();

        setMeasuredDimension(getMeasuredHeight(), tmp);
    }

    @Override
    public void onSizeChanged(int testX, int testY, int oldTestX, int oldTestY) {
        super.onSizeChanged(testY, testX, oldTestY, oldTestX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Progress is counted from the bottom: with max 100 and height 400, a touch at
                    // y 100 gives 100 - 25 = 75.
                    setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                    onSizeChanged(getWidth(), getHeight(), 0, 0);

                    // Only a release triggers onStopTrackingTouch.
                    if (event.getAction() == MotionEvent.ACTION_UP && seekListener != null) {
                        seekListener.onStopTrackingTouch(this);
                    }
                    break;
        }

        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mSeekListener) {
        super.setOnSeekBarChangeListener(mSeekListener);
        this.seekListener = mSeekListener;
    }
}
