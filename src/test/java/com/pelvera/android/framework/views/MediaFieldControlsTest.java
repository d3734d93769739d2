/*
 * Checks under Robolectric that the edit form's media and slider controls show a record's field
 * and write what the user does back into it. Each test loads the demo app afresh and may first put
 * values or field overrides on the first record of "Fichas". It then opens the form on that record
 * and finds each control by field name. The control is driven by touch events, clicks or direct
 * calls. Every data check is preceded by a waitFor given the same condition, and values are set
 * before openForm so the form is built from them, except where refreshFields is being tested.
 */
package com.pelvera.android.framework.views;

import static com.pelvera.android.framework.views.EditFormControlsTest.child;
import static com.pelvera.android.framework.views.EditFormControlsTest.field;
import static com.pelvera.android.framework.views.EditFormControlsTest.openForm;
import static com.pelvera.android.framework.views.EditFormControlsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.xone.controls.views.XOneSlider;
import com.google.android.material.slider.RangeSlider;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.views.pdfview2.XOnePdfView2;
import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.slider.SeekArc;
import app.slider.SeekArcView;
import app.slider.RangeSliderView;
import utils.NumberUtils;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * The media and slider controls of the edit form (signature, drawing, camera, video, attachment,
 * sliders) show their field and write what the user does back into it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFieldControlsTest {
    /**
     * Replaced before every test by loadDemoApp, so record changes made by one test do not reach
     * the next.
     */
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        appData = DemoApp.load(null);
    }

    /**
     * Loads all of Fichas, puts one property on record 0 and only then opens the form on that
     * record, so the control is built from the new value. A failed LoadAll stops the test at the
     * assert.
     */
    private EditViewHyper openFichaWith(String propName, Object value) throws Exception {
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        fichas.get(0).put(propName, value);
        return openForm(appData, "Fichas", 0);
    }

    @Test
    public void signatureStrokesGiveTheFieldTheSavedImage() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneSignView sign = field(form.getWindow().getDecorView(), "FIRMA", XOneSignView.class);
        // The sign button must start XoneSignActivity for a result. The test takes that request
        // from the shadow instead of letting it run.
        assertTrue(sign.findViewById(ResIds.signButton).performClick());
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(XoneSignActivity.class.getName(), started.intent.getComponent().getClassName());

        // The signing activity is built from the very intent the form started, so it gets whatever
        // the form put in it.
        XoneSignActivity signing = Robolectric.buildActivity(XoneSignActivity.class, started.intent).setup().get();
        GestureOverlayView overlay = signing.findViewById(ResIds.signGestureOverlay);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (10,10), ten moves of 20 ms each stepping by (10,8) up to (110,90)
        // at 200 ms, then up at 240 ms.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 10, 10 + i * 8, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 110, 90, 0));
        // Saving must finish the activity and leave a non-empty gesture file, which shows the
        // stroke was drawn.
        signing.saveButton.performClick();
        assertTrue(signing.isFinishing());
        File saved = XoneSignActivity.getGestureFile(signing);
        assertTrue(saved.length() > 0);

        // The form gets RESULT_OK with no data intent, and FIRMA is expected to be set only after
        // this.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> form.getDataObject().get("FIRMA") != null);
        assertNotNull(form.getDataObject().get("FIRMA"));
    }

    @Test
    public void videoFieldLoadsItsFileInThePlayer() throws Exception {
        // The field names a file of the app's folder.
        EditViewHyper form = openFichaWith("VIDEO", "clip.mp4");
        XOneVideo player = field(form.getWindow().getDecorView(), "VIDEO", XOneVideo.class);
        waitFor(() -> child(player, VideoView.class) != null);
        VideoView videoView = child(player, VideoView.class);
        assertNotNull(videoView);
        // Only the end of the path is checked: the bare name clip.mp4 must resolve under
        // app_demo/files.
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("/app_demo/files/clip.mp4"));
    }

    @Test
    public void attachmentShowsItsFileName() throws Exception {
        EditViewHyper form = openFichaWith("ADJUNTO", "informe.txt");
        XOneAttachment attachment = field(form.getWindow().getDecorView(), "ADJUNTO", XOneAttachment.class);
        assertEquals("informe.txt", ((TextView) attachment.findViewById(ResIds.textView)).getText().toString());
        // The delete button shows because the field holds a file.
        assertEquals(View.VISIBLE, attachment.findViewById(ResIds.deleteButton).getVisibility());
    }

    @Test
    public void slidersSetTheirFields() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        View root = form.getWindow().getDecorView();
        // Dragged to the end: the field gets the maximum when the thumb is dropped.
        SeekBar bar = child(field(root, "NIVEL", XOneSlider.class), SeekBar.class);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The touch starts mid-bar and moves 100 px past the right edge, where it is lifted. The
        // expected NIVEL of 10 is the slider's maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, bar.getWidth() + 100, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, bar.getWidth() + 100, y, 0));
        // ARCO is set directly to 3 without any touch.
        child(field(root, "ARCO", SeekArcView.class), SeekArc.class).setProgress(3);
        RangeSliderView range = field(root, "RANGO", RangeSliderView.class);
        RangeSlider rangeSlider = child(range, RangeSlider.class);
        // The values are set and onStopTrackingTouch is called by hand, as at the end of a drag,
        // so that 2 and 6 reach DESDE and HASTA.
        rangeSlider.setValues(2f, 6f);
        range.onStopTrackingTouch(rangeSlider);
        // Only NIVEL and HASTA are waited on. ARCO and DESDE are asserted afterwards.
        waitFor(() -> NumberUtils.toLong(form.getDataObject().get("NIVEL")) == 10
                && NumberUtils.toLong(form.getDataObject().get("HASTA")) == 6);
        assertEquals(10, NumberUtils.toLong(form.getDataObject().get("NIVEL")));
        assertEquals(3, NumberUtils.toLong(form.getDataObject().get("ARCO")));
        assertEquals(2, NumberUtils.toLong(form.getDataObject().get("DESDE")));
        assertEquals(6, NumberUtils.toLong(form.getDataObject().get("HASTA")));
    }

    @Test
    public void aSliderFromAMinimumAboveZeroShowsAndSetsItsField() throws Exception {
        // NIVEL from 2 to 10, holding 4: the bar is 2 into its 8 steps, and its end gives 10.
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        fichas.get(0).put("NIVEL", 4);
        // The minimum override goes on the record before the form opens, so the bar is built with
        // it.
        fichas.get(0).setFieldOverride("NIVEL", "min", "2");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneSlider slider = field(form.getWindow().getDecorView(), "NIVEL", XOneSlider.class);
        SeekBar bar = child(slider, SeekBar.class);
        // Progress is value minus minimum: 4 − 2 = 2. The bar's maximum of 10 − 2 = 8 maps back to
        // 8 + 2 = 10.
        assertEquals(2, bar.getProgress());
        bar.setProgress(bar.getMax());
        slider.onStopTrackingTouch(bar);
        // Waits until NIVEL is no longer the 4 it started with.
        waitFor(() -> NumberUtils.toLong(form.getDataObject().get("NIVEL")) != 4);
        assertEquals(10, NumberUtils.toLong(form.getDataObject().get("NIVEL")));
    }

    @Test
    public void aRefreshedRangeSliderTakesItsNewMaximumBeforeItsValues() throws Exception {
        // RANGO's maximum goes from 10 to 20 and HASTA to 15: the refreshed slider shows 15, not 10.
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        EditViewHyper form = openForm(appData, "Fichas", 0);
        RangeSlider rangeSlider = child(field(form.getWindow().getDecorView(), "RANGO", RangeSliderView.class), RangeSlider.class);
        // The override and the new values come after the form is open, so the slider sees none of
        // them until refreshFields names RANGO.
        fichas.get(0).setFieldOverride("RANGO", "max", "20");
        fichas.get(0).put("DESDE", 2);
        fichas.get(0).put("HASTA", 15);
        form.refreshFields(false, Collections.singleton("RANGO"));
        // The maximum must already be 20 for 15 to fit. The values are compared through their
        // list's text.
        assertEquals(20f, rangeSlider.getValueTo(), 0f);
        assertEquals("[2.0, 15.0]", rangeSlider.getValues().toString());
    }

    @Test
    public void drawnStrokesAreSavedIntoTheField() throws Exception {
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneDrawingV2 drawing = field(form.getWindow().getDecorView(), "DIBUJO", XOneDrawingV2.class);
        // Nothing drawn: nothing to save.
        assertEquals(false, drawing.saveDrawing("dibujo.png"));
        long t = SystemClock.uptimeMillis();
        // One stroke from (5,5) through (40,30) to (60,50).
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 50, 0));
        // As a script saves it: the file that the field names stands in the app's files folder.
        assertTrue(XoneGlobalUI.saveDrawing("DIBUJO", "dibujo_1.png"));
        // The field holds only the file name, while the file itself is written under files in the
        // app path.
        assertEquals("dibujo_1.png", form.getDataObject().get("DIBUJO"));
        assertTrue(new File(xoneApp.getInstance().getAppPath(), "files/dibujo_1.png").length() > 0);
    }

    @Test
    public void cameraPictureWithoutFramesReportsTheErrorAndLeavesTheField() throws Exception {
        // Camera permission is granted before the form opens, so the camera view can be created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        EditViewHyper form = openForm(appData, "Fichas", 0);
        XOneCameraView camera = field(form.getWindow().getDecorView(), "CAMARA", XOneCameraView.class);
        assertTrue(camera.isCreated());
        // The capture fails under Robolectric and its error is shown in an alert dialog, which is
        // waited for.
        camera.takePicture();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The capture's error reaches the user.
        assertEquals("No camera is available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed capture leaves CAMARA as it was.
        assertEquals(null, form.getDataObject().get("CAMARA"));
    }

    @Test
    public void deleteButtonsOfSignatureVideoAndAttachmentClearTheirFields() throws Exception {
        XoneDataCollection fichas = appData.GetCollection("Fichas");
        assertTrue(fichas.LoadAll());
        fichas.get(0).put("FIRMA", "firma.png");
        fichas.get(0).put("VIDEO", "clip.mp4");
        fichas.get(0).put("ADJUNTO", "informe.txt");
        EditViewHyper form = openForm(appData, "Fichas", 0);
        // VIDEO still holds its value once the form is open, so the null seen later comes from the
        // delete click.
        assertEquals("clip.mp4", form.getDataObject().get("VIDEO"));
        View root = form.getWindow().getDecorView();
        assertTrue(field(root, "FIRMA", XOneSignView.class).findViewById(ResIds.deleteButton).performClick());
        // The video's delete button is reached as a field of XOneVideo, while the other two are
        // found by id.
        assertTrue(field(root, "VIDEO", XOneVideo.class).deleteButton.performClick());
        assertTrue(field(root, "ADJUNTO", XOneAttachment.class).findViewById(ResIds.deleteButton).performClick());
        waitFor(() -> form.getDataObject().get("FIRMA") == null && form.getDataObject().get("VIDEO") == null
                && form.getDataObject().get("ADJUNTO") == null);
        assertEquals(null, form.getDataObject().get("FIRMA"));
        assertEquals(null, form.getDataObject().get("VIDEO"));
        assertEquals(null, form.getDataObject().get("ADJUNTO"));
        // NOMBRE keeps its value, so each delete touches only its own field.
        assertEquals("Ana Torres", form.getDataObject().get("NOMBRE"));
    }

    /**
     * The PDF renderer and its pages run through ShadowPdfRenderer for this test.
     */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void pdfFieldOpensItsFileAndPagesThroughIt() throws Exception {
        File dir = new File(xoneApp.getInstance().getAppPath(), "files");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A small PDF: a catalog, a pages node counting 3, and pages 3 to 5, each with a 612 by
        // 792 point box.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3>> endobj\n");
        for (int i = 3; i <= 5; i++) {
            pdf.append(i).append(" 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n");
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "manual.pdf"))) {
            // ISO_8859_1 writes each character as one byte.
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        EditViewHyper form = openFichaWith("DOCUMENTO", "manual.pdf");
        XOnePdfView2 view = field(form.getWindow().getDecorView(), "DOCUMENTO", XOnePdfView2.class);
        // Pages are counted after the file loads, so the count is waited on.
        waitFor(() -> view.getPageCount() == 3);
        assertEquals(3, view.getPageCount());
        assertEquals("1/3", view.getPaginationTextView().getText().toString());
        // The first page shows as "1/3" and setPage(2) shows "3/3", so setPage takes a zero-based
        // index.
        view.setPage(2);
        waitFor(() -> "3/3".equals(view.getPaginationTextView().getText().toString()));
        assertEquals("3/3", view.getPaginationTextView().getText().toString());
    }
}
