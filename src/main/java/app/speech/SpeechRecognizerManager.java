/*
 * Owns one SpeechRecognizer behind a lazily created singleton and runs a speech-to-text session
 * for a SpeechListener. setListener stores the listener and, on the UI thread, checks the
 * microphone permission and asks for it when needed. startListening then builds the recognition
 * intent from the listener's settings and starts the recognizer, with the listener receiving its
 * callbacks. stopListening and destroy stop or release the recognizer on the UI thread; when
 * destroying, they clear the singleton so that the next getInstance builds a fresh recognizer.
 */
package app.speech;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;
import app.voice.SpeechListener;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import threading.UiThreadRunner;
import resources.StringResources;

import java.util.Set;

import activitysupport.ScreenController;

/**
 *
 * This class is responsible for handling all SpeechRecognizer-related events.
 *
 * */
public final class SpeechRecognizerManager
{
    /**
     * Created through callOnUiThread because SpeechRecognizer has to be created and used on the
     * main thread. The null checks further down cover a null result.
     */
    public final SpeechRecognizer m_oSpeechRecognizer =
        UiThreadRunner.callOnUiThread (SpeechRecognizerManager::createRecognizer);
    public SpeechListener m_oSpeechListener;

    public static SpeechRecognizerManager m_oInstance;

    public static SpeechRecognizerManager getInstance ()
    {
        if (m_oInstance == null)
        {
            m_oInstance = new SpeechRecognizerManager ();
        }

        return m_oInstance;
    }

    public static SpeechRecognizer createRecognizer ()
    {
        return SpeechRecognizer.createSpeechRecognizer (
            xoneApp.getContext ());
    }

    public void destroy ()
    {
        if (m_oSpeechRecognizer == null)
        {
            return;
        }

        // Clearing the singleton makes the next getInstance build a new recognizer instead of
        // returning this destroyed one.
        if (m_oInstance == this)
        {
            m_oInstance = null;
        }

        if (Utils.isMainThread ())
        {
            m_oSpeechRecognizer.destroy ();
        }
        else
        {
            UiThreadRunner.runOnUiThread (m_oSpeechRecognizer::destroy);
        }
    }

    /**
     * Wired below as the denied callback. It ignores which permissions were granted and starts
     * listening either way.
     */
    public final void onPermissionResult (Set<String> granted)
    {
        startListening ();
    }

    /**
     * Runs on the UI thread from setListener. It always returns null, which lets it serve as a
     * callable for callOnUiThread.
     */
    public final Object requestPermission (SpeechListener ear)
    {
        final ScreenController controller = ear.getActivity ();

        if (controller == null)
        {
            return null;
        }

        final Context context = (Context) controller;

        // When the microphone permission is already held, listening starts at once and no request
        // is made.
        if (PermissionsManager.isGrantedIfNeeded (
            context, Manifest.permission.RECORD_AUDIO))
        {
            startListening ();
            return null;
        }

        // The request is marked retryable and carries the microphone rationale text; 8002 is its
        // request code.
        final PermissionRequest request = new PermissionRequest.Builder ()
            .setRetryable (true)
            .setRequestCode (8002)
            .setRationaleMessage (context.getString (StringResources.MIC_PERMISSION_REQUIRED))
            .setDeniedCallback (this::onPermissionResult)
            .setPermissionNames (Manifest.permission.RECORD_AUDIO)
            .build ();

        try
        {
            request.execute (controller);
        }
        catch (Exception oException)
        {
            // Failures while requesting are handed to the screen's error handling instead of being
            // thrown to the UI-thread caller.
            controller.handleError (oException);
        }

        return null;
    }

    /**
     * UI-thread part of stopListening: stop first, then destroy only when asked.
     */
    public final void stopAndDestroy (boolean xDestroy)
    {
        m_oSpeechRecognizer.stopListening();

        if (xDestroy)
        {
            m_oSpeechRecognizer.destroy();
        }
    }

    /**
     * The listener must be set before startListening, which reads it without a null check. The
     * permission step is posted to the UI thread.
     */
    public void setListener (SpeechListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException ("Empty listener argument");
        }

        m_oSpeechListener = listener;
        UiThreadRunner.callOnUiThread (() -> requestPermission (listener));
    }

    public void startListening ()
    {
        final Intent oSpeechIntent = new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        oSpeechIntent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Partial results are requested only when the listener has a result callback to receive
        // them.
        if (m_oSpeechListener.hasResultCallback())
        {
            oSpeechIntent.putExtra (RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        }

        long lastTime = m_oSpeechListener.getStartTime();

        // A positive getStartTime becomes the silence length in milliseconds after which input
        // counts as complete; zero or less keeps the recognizer's default.
        if (lastTime > 0)
        {
            oSpeechIntent.putExtra (RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, lastTime);
        }

        oSpeechIntent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, xoneApp.getContext ().getPackageName ());

        final String sLocale = m_oSpeechListener.getText();

        // A non-empty getText value is passed as the recognition language; an empty one keeps the
        // default.
        if (!TextUtils.isEmpty(sLocale))
        {
            oSpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, sLocale);
        }

        // The listener is set again on each start so that the current m_oSpeechListener receives
        // the callbacks.
        m_oSpeechRecognizer.setRecognitionListener(m_oSpeechListener);
        m_oSpeechRecognizer.startListening(oSpeechIntent);
    }

    public void stopListening (boolean bDestroy)
    {
        if (m_oSpeechRecognizer == null)
        {
            return;
        }

        // Only a destroying stop clears the singleton, and only while it still points to this
        // manager.
        if (bDestroy && m_oInstance == this)
        {
            m_oInstance = null;
        }

        // Off the main thread, both steps are posted together so that stop always runs before
        // destroy.
        if (Utils.isMainThread ())
        {
            m_oSpeechRecognizer.stopListening ();

            if (bDestroy)
            {
                m_oSpeechRecognizer.destroy ();
            }
        }
        else
        {
            UiThreadRunner.runOnUiThread (() -> stopAndDestroy (bDestroy));
        }
    }
}
