/*
 * Forwards Android speech-recognition events either to script callbacks or to a property of a data
 * object. The two constructors set up separate modes. The data-object mode leaves every callback
 * null, so only onResults and onError act, through dispatchResult. The callback mode keeps script
 * callbacks and a target object and passes each event on through invokeCallback. Both routes queue
 * a CallbackTask that runs serially and asynchronously, and any exception goes to reportError.
 */
package app.voice;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import util.BundleUtils;

import xone.runtime.core.XoneDataObject;

public final class SpeechListener implements RecognitionListener {
	
	/**
	 * Held weakly so the listener does not keep the screen alive; always read through getActivity.
	 */
	public final WeakReference activityRef;
	public final IXoneObject dataObject;
	public final IXoneObject targetObject;
	public final String targetProperty;
	public final String dataProperty;
	public final String text;
	public final long startTime;
	public final Object resultCallback;
	public final Object errorCallback;
	public final Object readyCallback;
	public final Object beginCallback;
	public final Object rmsCallback;
	public final Object bufferCallback;
	public final Object endCallback;
	public final Object partialCallback;
	public final Object eventCallback;
	/**
	 * Stays null until the first onResults; once set, later onResults calls are ignored.
	 */
	public Bundle resultBundle;
	
	/**
	 * Data-object mode: every callback is null, so the events other than results and errors only
	 * log, and dataProperty repeats targetProperty.
	 */
	public SpeechListener(ScreenController sActivity, XoneDataObject oDataObject, String sTargetProperty, long startTime) {
		if(sActivity == null) {
			throw new NullPointerException("activity == null");
		}
			
		if(oDataObject == null) {
			throw new NullPointerException("dataObject == null");
		}
			
		// An empty property name is rejected the same way as a null one.
		if(TextUtils.isEmpty(sTargetProperty)) {
			throw new NullPointerException("sTargetProperty == null");
		}

		activityRef = new WeakReference(sActivity);
		dataObject = oDataObject;
		targetObject = null;
		targetProperty = sTargetProperty;
		this.startTime = startTime;
		text = "";
		resultCallback = null;
		errorCallback = null;
		readyCallback = null;
		beginCallback = null;
		rmsCallback = null;
		bufferCallback = null;
		endCallback = null;
		partialCallback = null;
		eventCallback = null;
		dataProperty = sTargetProperty;
	}

	
	// Maps SpeechRecognizer error codes to the framework's own error codes.
	public static int toXoneErrorCode(int errorCode) {
		// Any code not listed becomes 0, which describeError turns into "Unknown error code".
		switch(errorCode) {
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return 5;
		case SpeechRecognizer.ERROR_NETWORK: return 4;
		case SpeechRecognizer.ERROR_AUDIO: return 1;
		case SpeechRecognizer.ERROR_SERVER: return 8;
		case SpeechRecognizer.ERROR_CLIENT: return 2;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return 9;
		case SpeechRecognizer.ERROR_NO_MATCH: return 6;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return 7;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return 3;
		default: return 0;
		}
	}
	
	
	// Takes a code as returned by toXoneErrorCode.
	public static String describeError(int errorCode) {
		// For example, ERROR_NO_MATCH maps to 6 in toXoneErrorCode, and 6 selects the no-match
		// text here.
		switch(errorCode) {
		case 1:
			return "Error while recording audio";
		case 2:
			return "Unspecified client side error";
		case 3: 
			return "Error, permissions to record audio not granted";
		case 4: 
			return "Unspecified network error";
		case 5: 
			return "Timeout while contacting network";
		case 6:
			return "Error, no matchs found";
		case 7: 
			return "Error, speech recognizer is busy";
		case 8: 
			return "Unspecified remote server error";
		case 9:
			return "Timeout while waiting for user's speech";
		default:
			return "Unknown error code";
		}
	}


	@Override
	public void onBeginningOfSpeech() {
		Utils.log("XOneAndroidFramework", "onBeginningOfSpeech()");
		
		try {
			invokeCallback(beginCallback, new Object[0]);
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Utils.log("XOneAndroidFramework", "onBufferReceived()");
		
		try {			
			invokeCallback(bufferCallback, new Object[] { ScriptConverters.bytesToInt8Array(buffer) });
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void onEndOfSpeech() {
		Utils.log("XOneAndroidFramework", "onEndOfSpeech()");
		
		try {
			invokeCallback(endCallback, new Object[0]);
		} catch (Exception e) {
			reportError(e);
		}
	}

	@Override
	public void onError(int errorCode) {
		final int xoneErrorCode = toXoneErrorCode(errorCode);		
		final String errorText = describeError(xoneErrorCode);
		
		Utils.log("XOneAndroidFramework", "onError(): " + errorText);
				
		try {
			// In callback mode the script gets the framework code and its text; without an error
			// callback, a data object is given an empty string as its result.
			if(errorCallback != null) {
				invokeCallback(errorCallback, new Object[] { xoneErrorCode, errorText });
			} else {
				if (dataObject != null) {
					// Dispatch failures are reported here, so the outer catch only sees failures
					// from scheduling the error callback.
					try {
						dispatchResult("");							
					}
					catch (Exception ex) {
						reportError(ex);
					}
				}
			}
		} catch (Exception e) {
			reportError(e);
		}
	}	

	@Override
	public void onEvent(int eventType, Bundle params) {
		Utils.log("XOneAndroidFramework", "onEvent()");
		try {
			// The event type is added to the caller's bundle before wrapping; a null bundle is
			// wrapped without it.
			if(params != null) {
				params.putInt("eventType", eventType);
			}
			invokeCallback(eventCallback, new Object[] { new ScriptBundleWrapper(params) });
		} catch (Exception e) {
			reportError(e);
		}
	}	

	@Override
	public void onPartialResults(Bundle partialResults) {
		Utils.log("XOneAndroidFramework", "onPartialResults()");
		
		try {
			// Missing keys yield empty lists, so the joined strings are then empty.
			final List<String> stables = BundleUtils.getStringArrayList(partialResults, "results_recognition", new ArrayList<String>());
			final List<String> unstables = BundleUtils.getStringArrayList(partialResults, "android.speech.extra.UNSTABLE_TEXT", new ArrayList<String>());
			final StringBuilder sbStables = new StringBuilder();
			final StringBuilder sbUnstables = new StringBuilder();
			
			// Pieces are joined with spaces and trimmed afterwards, e.g. ["hello", "world"] gives
			// "hello world ", trimmed to "hello world".
			for(String sStable : stables) {
				sbStables.append(sStable).append(" ");
			}
			
			for(String sUnstable : unstables) {
				sbUnstables.append(sUnstable).append(" ");
			}			
			
			final NativeObject oData = new NativeObject();
			
			ScriptObjectUtils.putString(oData, "results", sbStables.toString().trim());
			ScriptObjectUtils.putString(oData, "unstableText", sbUnstables.toString().trim());
			
			invokeCallback(partialCallback, new Object[] { oData });
		} catch(Exception e) {
			reportError(e);
		}
	}	

	@Override
	public void onReadyForSpeech(Bundle params) {
		Utils.log("XOneAndroidFramework", "onReadyForSpeech()");
		
		try {
			invokeCallback(readyCallback, new Object[] { new ScriptBundleWrapper(params) });
		} catch(Exception e) {
			reportError(e);
		}
	}
	
	@Override
	public void onResults(Bundle results) {
		Utils.log("XOneAndroidFramework", "onResults()");
		
		try {
			if(resultBundle != null) {
				Utils.log("XOneAndroidFramework", "onResults() has been called multiple times. Ignoring.");
				return;
			}
				
			// Stored before the list is read, so an exception further down still blocks any repeat
			// delivery.
			resultBundle = results;
									
			final List<String> stringArrayList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			if(stringArrayList != null) {
				// Only the first hypothesis in the list is passed on.
				final Object args[] = new Object[] { stringArrayList.get(0) };
				
				if(resultCallback != null) {
					invokeCallback(resultCallback, args);								
				} else {
					// Data-object mode: the recognised text is written through dispatchResult
					// instead of a script callback.
					dispatchResult((String)args[0]);											
				}
			}
		} catch(Exception e) {
			reportError(e);
		}
	}
	
	@Override
	public void onRmsChanged(float rmsdB) {
		Utils.log("XOneAndroidFramework", "onRmsChanged()");
		
		try {
			invokeCallback(rmsCallback, new Object[] { rmsdB });
		} catch(Exception e) {
			reportError(e);
		}
	}
	
	
	/**
	 * Returns null when the screen has been collected or destroyed, so callers such as reportError
	 * fall back to other handling.
	 */
	public ScreenController getActivity() {
		final Object activity = activityRef.get();
		
		if(activity == null) {
			return null;
		} else {
			final ScreenController screenController = (ScreenController)activity;
			if(screenController.isDestroyed()) {
				return null;
			} else {
				return screenController;
			}
		}
	}
	
	public String getText() {
		return text;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public final void reportError(Exception ex) {
		// With no live screen, the stack trace is printed; otherwise the screen shows the error.
		final ErrorReporter errorReporter = getActivity();
		if (errorReporter == null) {
			ex.printStackTrace();
		} else {
			errorReporter.showError(ex);
		}
	}
		
	public boolean hasResultCallback() {
		return partialCallback != null;
	}
	
	/**
	 * A null callback is skipped, so events without a handler cost only their log line.
	 */
	public final void invokeCallback(Object oCallback, Object... values) {
		if(oCallback == null) {
			return;
		}
		
		// The callback runs with targetObject, which is null in data-object mode.
		new CallbackTask(
			activityRef,
			targetObject,
			oCallback,
			values
		).runSeriallyAsyncTask();
	}
	
	/**
	 * Sends the data object and both property names along with the text; in data-object mode both
	 * names are the same.
	 */
	public final void dispatchResult(String result) {
		new CallbackTask(
			activityRef,
			dataObject,
			targetProperty,
			dataProperty,
			new Object[] { result }
		).runSeriallyAsyncTask();
	}

	/**
	 * Callback mode: only the activity is checked, so any callback, the target object or the text
	 * may be null.
	 */
	public SpeechListener(
			ScreenController sActivity,
			IXoneObject oTargetObject,
			String sText,
			long startTime,
			Object oResultCallback,
			Object oErrorCallback,
			Object oReadyCallback, 
			Object oBeginCallback,
			Object oRmsCallback,
			Object oBufferCallback,
			Object oEndCallback,
			Object oPartialCallback,
			Object oEventCallback
	) {
		if(sActivity == null) {
			throw new NullPointerException("activity == null");
		}
			
		activityRef = new WeakReference(sActivity);
		// A null dataObject means onError without an error callback does nothing beyond logging.
		dataObject = null;
		targetObject = oTargetObject;
		targetProperty = null;
		text = sText;
		this.startTime = startTime;
		resultCallback = oResultCallback;
		errorCallback = oErrorCallback;
		readyCallback = oReadyCallback;
		beginCallback = oBeginCallback;
		rmsCallback = oRmsCallback;
		bufferCallback = oBufferCallback;
		endCallback = oEndCallback;
		partialCallback = oPartialCallback;
		eventCallback = oEventCallback;
		dataProperty = null;
	}
}
