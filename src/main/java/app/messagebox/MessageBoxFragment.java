/*
 * Shows a message box as a dialog built from the data object's collection layout, and routes the
 * user's input from its views back into that object. The constructor binds the sub-layout, and
 * onCreateView builds an EditFramePage from that sub-layout's first group node. A click either
 * reports a numeric "button-option" to the global UI and dismisses the dialog, or runs the
 * button's onclick script callback or an "executenode(...)" method as a task. Focus changes write
 * field text, store the current view and tag that saveCurrentInput later reads, and fire any
 * onfocuschanged callback. onCreateView sets the app's skip-update flag to true, and both dismiss
 * and cancel clear it again.
 */
package app.messagebox;

import app.events.BindingList;

import app.data.KeyValue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.fields.FieldHelper;

import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;

import utils.NumberUtils;
import utils.StringUtils;

import java.util.List;
import java.util.Locale;

import app.task.ExecuteNodeTask;

import app.data.AttributeUtils;
import app.data.FieldStyle;

import activitysupport.ErrorReporter;

import sound.SoundManager2;

import activitysupport.WebInteractionListener;
import activitysupport.ScreenController;

import layout.LayoutNode;
import layout.ViewLayout;

public final class MessageBoxFragment
		extends DialogFragment
		implements WebInteractionListener {

	/**
	 * Sub-layout 1 of the collection's view layout, bound to dataObject in the constructor; it is
	 * null when no app data exists.
	 */
	public final ViewLayout viewLayout;

	public final IXoneObject dataObject;

	/**
	 * Assigned in onAttach by casting the host context, so the host must implement
	 * ScreenController; button clicks and focus handling use it.
	 */
	public ScreenController xoneActivity;

	/**
	 * Handler from the constructor, used for error reporting and the focus-changed callback task;
	 * button callbacks use the activity's handler instead.
	 */
	public final Handler uiHandler;

	/**
	 * Last ACTION_DOWN event recorded by onTouch and handed to EventOnClick; it stays null if no
	 * touch reached onTouch before a click.
	 */
	public MotionEvent lastTouchEvent;

	/**
	 * The input view that last gained focus; saveCurrentInput reads its text only when its id is
	 * ResIds.inputField.
	 */
	public View currentView;

	// Tag of the field being edited
	public String currentTag;

	// Dialog properties
	public boolean cancelable;
	/**
	 * Only takes effect when cancelable is true, because onStart applies it only in that case.
	 */
	public boolean cancelableOutside;

	/**
	 * Element 0 is the field property that onClick reads to decide whether a button closes the box
	 * with a numeric option.
	 */
	public static final String[] BUTTON_OPTION_KEYS = new String[] { "button-option" };

	/**
	 * Without app data every final field is left null and both flags stay false, and onCreateView
	 * then returns no view. Otherwise a null data object or a collection without a view layout
	 * throws.
	 */
	public MessageBoxFragment(Handler handler, IXoneObject dataObject) {
		if(xoneApp.getAppData()==null) {
			this.dataObject = null;
			this.viewLayout = null;
			this.uiHandler = null;
		} else {
			this.uiHandler = handler;

			this.dataObject = dataObject;

			if ( dataObject==null )
				throw new NullPointerException( "Error, dataObject is null" );

			IXoneCollection col = dataObject.getOwnerCollection();
			ViewLayout vlm = col.getViewLayout();
			if ( vlm==null )
				throw new NullPointerException( "View layout data not found for message box collection " + col.getName() );

			// The view layout returned by getSubLayout(1) is bound to the data object before
			// onCreateView builds any view from it.
			viewLayout = vlm.getSubLayout( 1 );
			viewLayout.bindObject( this.dataObject );

			// A missing value falls back to false, so the dialog stays non-cancelable unless the
			// collection enables it.
			this.cancelable = StringUtils.toBoolean( col.CollPropertyValue("cancelable"), false );
			this.cancelableOutside = StringUtils.toBoolean( col.CollPropertyValue("cancelable-outside"), false );
		}
	}

	/**
	 * Lets listener methods report exceptions without throwing: the attached activity handles
	 * them, or the stack trace is printed when detached.
	 */
	private void showError(Exception ex) {
		XoneBaseActivity act = this.getBaseActivity();
		if ( act!=null )
			act.handleError(ex);
		else
			ex.printStackTrace();
	}

	private void setCurrentTag(String fieldTag) {
		this.currentTag = fieldTag;
	}

	/**
	 * Stores the text of the field being edited in the data object.
	 */
	@SuppressWarnings("UnusedReturnValue")
	private boolean saveCurrentInput() {
		IXoneApp app = xoneApp.getAppData();
		if(app==null)
		    return false;
        try {
            // Returns false without app data. It returns true when no input field is current or
            // the save succeeded; after an exception it returns whatever ErrorReporter decides,
            // and onClick continues only on true.
            if ( this.currentView!=null && this.currentView.getId()==ResIds.inputField) {
                    EditText edtTxt = (EditText) this.currentView;
                    String rawData = edtTxt.getText().toString();
					FieldHelper.setFieldValue( this.getContext(), this.dataObject, this.currentTag, rawData );
            }
            return true;
        } catch (Exception ex) {
            return ErrorReporter.handleError( this.uiHandler, "", ex, app );
        }
	}

	@Override
	public void onViewTapped(View view) {
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if ( dialog==null )
			return;

		Window window = dialog.getWindow();
		if (window!=null) {
			// Remove window background color
			WindowManager.LayoutParams params = window.getAttributes();
			// A dim of 0.1 darkens the screen behind only slightly, and the transparent background
			// leaves the layout's own drawing visible.
			params.dimAmount = (float) 0.1;
			window.setAttributes(params);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}

		// Cancelable flag
		dialog.setCancelable( this.cancelable );
		// When the dialog is not cancelable the outside-touch flag is not applied.
		if ( this.cancelable )
			dialog.setCanceledOnTouchOutside( this.cancelableOutside );
	}

	@Override
	public void showPopup(Context context, View el, String option) {
	}

	/**
	 * The button is disabled first so repeated taps cannot queue work. It is re-enabled here
	 * whenever no task is started; on the task paths the button is handed to the task.
	 */
	public final void handleButtonClick(View el) {
		// Views other than XOneButton are ignored and keep their clickable state.
		if (! (el instanceof XOneButton) )
			return;

		final String muFieldTag = (String) el.getTag();

		el.setClickable(false);
		if ( !StringUtils.isEmpty( muFieldTag ) ) {
			this.xoneActivity.setTitle( muFieldTag );
			this.xoneActivity.setSelectedView( el );
			SoundManager2.playFile( ((XOneButton)el).getSound() );

			// A script onclick callback takes precedence over the "method" property; the button
			// goes to the task instead of being re-enabled here.
			BindingList evCb = this.dataObject.getEventCallback( "onclick", muFieldTag );

			if (evCb!=null) {
				EventOnClick evOnClick = new EventOnClick( this.dataObject.getOwnerApp(), this.dataObject, muFieldTag, lastTouchEvent );
				Object[] cbParams = new Object[] {
						new KeyValue( "e", evOnClick )
				};

				EventCallbackAsyncTask etB = new EventCallbackAsyncTask(this.xoneActivity, this.dataObject, this.xoneActivity.getHandler(), evCb, cbParams, (Button)el, null);
				etB.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

				return;
			}

			String method = this.dataObject.FieldPropertyValue(muFieldTag, "method");
			if(method==null) method="";

			if ( !StringUtils.isEmpty(method) ) {
				method = method.trim();
				String methodLower = method.toLowerCase(Locale.US);

				// The keyword match ignores case, but parsing uses the trimmed original text. Wait
				// mode is entered only when a task is started.
				if(methodLower.startsWith("executenode")) {
					int firstIdx = method.indexOf("(");
					int lastIdx = method.lastIndexOf(")");
					// "executenode" spans indexes 0 to 10, so the "(" must come after it and
					// before the last ")". For "executenode(a)", firstIdx is 11, lastIdx is 13 and
					// args is "a"; "executenode()" gives empty args and falls through.
					if(firstIdx > 10 && firstIdx < lastIdx ) {
						String args=method.substring(firstIdx+1, lastIdx);
						if (!StringUtils.isEmpty(args)) {
							this.xoneActivity.setWaitMode( 10 );
							ExecuteNodeTask.Builder2 ExecuteNodeTaskBuilder2 = new ExecuteNodeTask.Builder2();
							ExecuteNodeTaskBuilder2.setActivity(xoneActivity)
									.setDataObject(this.dataObject)
									.setHandler(xoneActivity.getHandler())
									.setArguments(args)
									.setButton((Button) el)
									.build()
									.executeOnExecutor(UiThreadRunner.getExecutor());
							return;
						} // Arguments exists
					} // Valid arguments
				}
				// Reached when the method is not executenode or has no arguments, so no task owns
				// the button.
				el.setClickable(true);
			} else {
				el.setClickable(true);
			}
		} else
			el.setClickable(true);
	}

	/**
	 * Returns null when detached; the cast assumes the host activity is an XoneBaseActivity.
	 */
	public XoneBaseActivity getBaseActivity() {
		return (XoneBaseActivity) getActivity();
	}

	public final void setCurrentView(View xwView) {
		this.currentView = xwView;
		return;
	}

	@Override
	public void openXoneObject(Context context, View view, IXoneObject parentObj, String obj, boolean clearStack, int direction) {
	}

	/**
	 * Throws when detached. onCreateView calls it before building the page.
	 */
	public final void refreshActivity(){
		XoneBaseActivity act = this.getBaseActivity();
		if ( act==null )
			throw new IllegalStateException( "Cannot obtain base activity" );

		act.refreshLayout();
	}

	/**
	 * Used as the page size limit passed to EditFramePage.init; throws when detached.
	 */
	@Override
	public int getScreenHeight() {
		XoneBaseActivity act = this.getBaseActivity();
		if ( act==null )
			throw new IllegalStateException( "Cannot obtain base activity" );

		return act.getMaxScreenHeight();
	}

	@Override
	public int getScreenWidth() {
		XoneBaseActivity act = this.getBaseActivity();
		if ( act==null )
			throw new IllegalStateException( "Cannot obtain base activity" );

		return act.getMaxScreenWidth();
	}

	@Override
	public Handler getUiHandler() {
		return this.uiHandler;
	}

	/**
	 * No web view is hosted, so both web view getters return null.
	 */
	@Override
	public WebView getWebView() {
		return null;
	}

	@Override
	public List getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public ScreenController getXoneActivity() {
		return this.xoneActivity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach( context );
		this.xoneActivity = (ScreenController) context;
	}

	@Override
	public void setFullScreenMode(boolean fullScreen, boolean hideActionBar) {
	}

	/**
	 * A cancel is reported to the global UI as button option 0, and the skip-update flag set in
	 * onCreateView is cleared.
	 */
	@Override
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		IXoneApp app = xoneApp.getAppData();
		if(app!=null) {
			IRuntimeObject ro = app.getUserInterface();
			if (ro instanceof XoneGlobalUI )
				((XoneGlobalUI)ro).setMessageBoxButtonClick(0);
		}
		xoneApp.getInstance().setSkipUpdate(false);
	}

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		try {
			XoneBaseActivity act = this.getBaseActivity();
			if ( act==null )
				return;

			buttonView.setEnabled(false);
			// The field tag comes from the parent view's tag, not the checkbox itself. The
			// checkbox is disabled while runEventWithArgs runs and is re-enabled in finally, even
			// after an error.
			String fieldTag = (String) ((View)buttonView.getParent()).getTag();

			act.runEventWithArgs(dataObject, fieldTag, new Object[] { isChecked });

		} catch (Exception ex) {
			this.showError( ex );

		} finally {
			buttonView.setEnabled(true);
		}
	}

	@Override
	public void onClick(View view) {
		IXoneApp app = xoneApp.getAppData();
		if(app==null)
			return;

		// The user interface is cast to XoneGlobalUI before the try block, so the cast is not
		// covered by showError.
		XoneGlobalUI ui = (XoneGlobalUI) app.getUserInterface();
		if(ui==null)
		    return;

		try {
			// Pending input is saved first, so the option or script sees the latest text. With
			// "button-option" = "2" the UI receives 2 and the box closes; a non-numeric value
			// falls back to 0.
			if ( this.saveCurrentInput() ) {
				String strControlTag = (String) view.getTag();
				if(!TextUtils.isEmpty(strControlTag)) {
					String sX = dataObject.FieldPropertyValue(strControlTag, BUTTON_OPTION_KEYS[0]);
					if( !TextUtils.isEmpty(sX)) {
						ui.setMessageBoxButtonClick(NumberUtils.parseInt(sX, 0));
						dismiss();
					} else
						handleButtonClick(view);
				}
			}
		} catch (Exception ex) {
			this.showError(ex);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);

		// Clears the skip-update flag on every dismissal, including the one after a button option.
		xoneApp.getInstance().setSkipUpdate(false);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
    public void onFocusChange(View v, boolean hasFocus) {
    	IXoneApp app = xoneApp.getAppData();
    	if(app==null)
    	    return;

    	String strControlTag = null;
    	try {
			// Focus changes are ignored while the activity is inactive.
			if ( xoneActivity.isInactive() )
				return;

            if (v.getId() == ResIds.inputField) {
				// fStyle stays null if FieldStyle construction fails, and it is still passed to
				// applyFocusStyle.
				FieldStyle fStyle = null;
                strControlTag = (String) v.getTag();

				try {
					// It is a EditText
					fStyle = new FieldStyle( this.dataObject, strControlTag, 1 );
				} catch (Exception ex) {
					ex.printStackTrace();
				}

                if ( !hasFocus ) {
					// On focus loss the text is written through updateFieldValue; a write error is
					// reported but the focus event still fires.
					String newData = ((EditText) v).getText().toString();

					AttributeUtils.applyFocusStyle(getContext(), (EditText)v, fStyle, false);
					try {
						this.xoneActivity.updateFieldValue(dataObject, strControlTag, newData);
					} catch (Exception ex) {
						ErrorReporter.handleError(uiHandler, "", ex, app);
					}

                } else {
                    try {
                        // With "clear-on-edit" true the field is emptied each time it gains focus;
                        // this listener is removed before setText and attached again after it.
                        if (Boolean.parseBoolean(this.dataObject.FieldPropertyValue(strControlTag, "clear-on-edit"))) {
							EditText edtControl = (EditText)v;
                            edtControl.setOnFocusChangeListener(null);
                            edtControl.setText("");
                            edtControl.setOnFocusChangeListener(this);
                        }
                    } catch (Exception ignored) {
						ignored.printStackTrace();
                    }

					// Records the view and tag so a later button click can save this field's text.
					this.setCurrentView(v);
					this.setCurrentTag(strControlTag);

					AttributeUtils.applyFocusStyle(getContext(), (EditText)v, fStyle, true);
                }

            } else {
                // Styled input fields only get focus styling and current-view tracking; they get
                // no value write and no event.
                if ( v.getId() == ResIds.styledInputField ) {
                    strControlTag = (String) v.getTag();
                    FieldStyle cbStyle = new FieldStyle(this.dataObject, strControlTag, 1);

                    if (hasFocus) {
                        this.setCurrentView(v);
                        this.setCurrentTag(strControlTag);

						AttributeUtils.applyFocusStyle(getContext(), (EditText)v, cbStyle, true);

                    } else
						AttributeUtils.applyFocusStyle(getContext(), (EditText)v, cbStyle, false);
                }
                // Only the input field raises the focus event
                return;
            }

			try {
				// The onfocuschanged callback fires on both gain and loss of focus, with hasFocus
				// in the event, and no button is handed to the task.
				BindingList evCb = this.dataObject.getEventCallback( "onfocuschanged", strControlTag );

				if (evCb!=null) {
					EventOnFocusChanged evOnFocusChanged = new EventOnFocusChanged( this.dataObject.getOwnerApp(), this.dataObject, strControlTag, hasFocus );
					Object[] cbParams = new Object[] {
							new KeyValue( "e", evOnFocusChanged )
					};

					EventCallbackAsyncTask etB = new EventCallbackAsyncTask(this.xoneActivity, this.dataObject,  this.uiHandler, evCb, cbParams, null, null);
					etB.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			} catch (Exception ex) {
				this.showError(ex);
			}

		} catch( Exception ex ) {
			this.showError(ex);
		}
    }

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
    	// Only the press is stored; returning false lets the view go on handling the touch and the
    	// click.
    	if ( event.getActionMasked() == MotionEvent.ACTION_DOWN )
			lastTouchEvent = event;

		return false;
	}

	@Override
	public void openXoneObjectInBackground( Context context, View view, IXoneObject parentObj, String obj, boolean clearStack, int direction ) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle( STYLE_NO_FRAME, android.R.style.Theme_Dialog );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(xoneApp.getAppData()==null)
		    return null;

    	// Set before the page is built; onDismiss and onCancel reset it.
    	xoneApp.getInstance().setSkipUpdate(true);

		View layout = null;
		try {
			// Builds from the node whose name is first in the group's node name list.
			LayoutNode n = viewLayout.getGroup().getNode(viewLayout.getGroup().getNodeNames().get(0));

			Context context = getContext();
			// Falls back to the container's context when the fragment has none.
			if(context==null)context = container.getContext();

			refreshActivity();

			EditFramePage page = new EditFramePage(context);
			page.init(n, this, this.dataObject, false, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					this.getScreenWidth(), this.getScreenHeight(), 1, 100, 100);
			page.buildLayout();
			layout = page;
		} catch (Exception ex) {
			this.showError(ex);
		}

		// Null when app data is missing or building failed, in which case the dialog has no
		// content view.
		return layout;
	}
}
