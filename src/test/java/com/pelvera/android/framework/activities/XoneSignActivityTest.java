/*
 * Starts XoneSignActivity with the extras a signature request passes and checks what Save writes.
 * start() builds the activity through create to resume; stroke() feeds the gesture overlay one
 * touch sequence of a down, four moves and an up. After a stroke Save is enabled, and pressing it
 * writes a non-empty gesture file and finishes the screen. After a stroke followed by Clear, Save
 * still finishes the screen but writes no file. Each test deletes the file first, so a file left
 * over from an earlier run cannot affect its checks.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The signature screen, started as a script's StartSignature starts it: strokes drawn, saved to the gesture file. */
@RunWith(RobolectricTestRunner.class)
public class XoneSignActivityTest {

    private static XoneSignActivity start() {
        // Null orientation and stroke colour, an interval of 120000 passed as a long, and 0 for
        // both maximum file dimensions.
        Intent intent = new Intent(xoneApp.getInstance(), XoneSignActivity.class).setAction(Intent.ACTION_MAIN)
                .putExtra("screen-orientation", (String) null).putExtra("interval", 120000L)
                .putExtra("file-maxwidth", 0).putExtra("file-maxheight", 0).putExtra("stroke-color", (String) null);
        return Robolectric.buildActivity(XoneSignActivity.class, intent).setup().get();
    }

    /** One stroke, as a finger draws it: down, a zigzag of moves, up. */
    private static void stroke(GestureOverlayView view) {
        // Every event shares the down time t; event times step 20 ms per move, so the overlay sees
        // the stroke unfold over time.
        long t = SystemClock.uptimeMillis();
        // The points zigzag between 40 and 210 in x and 60 and 240 in y, so the stroke has length
        // and extent, not a single dot.
        float[][] points = {{40, 60}, {200, 70}, {50, 160}, {210, 170}, {60, 240}};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        // The up lands on the last point, 60,240, at t + 200, after the final move at t + 80.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 60, 240, 0));
    }

    @Test
    public void aDrawnSignatureIsSavedToTheGestureFileAndTheScreenCloses() {
        XoneSignActivity sign = start();
        File file = XoneSignActivity.getGestureFile(sign);
        // Deleted first, so the later checks see only what this run writes.
        file.delete();

        stroke(sign.findViewById(ResIds.signGestureOverlay));
        // Save is checked enabled only once a stroke exists.
        assertTrue("save enabled after the stroke", sign.findViewById(ResIds.signSaveButton).isEnabled());
        sign.findViewById(ResIds.signSaveButton).performClick();

        assertTrue(sign.isFinishing());
        // isFile together with a positive length rules out both a missing and an empty file.
        assertTrue("signature written", file.isFile() && file.length() > 0);
    }

    @Test
    public void clearedStrokesSaveNoFile() {
        XoneSignActivity sign = start();
        File file = XoneSignActivity.getGestureFile(sign);
        file.delete();

        stroke(sign.findViewById(ResIds.signGestureOverlay));
        // Clear after the stroke leaves no strokes, so the Save that follows has nothing to write
        // yet still closes the screen.
        sign.findViewById(ResIds.signClearButton).performClick();
        sign.findViewById(ResIds.signSaveButton).performClick();

        assertTrue(sign.isFinishing());
        assertFalse(file.exists());
    }
}
