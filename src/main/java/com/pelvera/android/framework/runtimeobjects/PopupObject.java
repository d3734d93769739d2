/*
 * Wraps either a PopupMenu, or a PopupWindow together with its anchor view, so scripts can show,
 * dismiss and refresh it. Weak references mean that once a popup has been collected, calls do
 * nothing or return null instead of keeping the view alive. show and dismiss run their work on the
 * UI thread. getDataObject and refresh reach the data through the window's content view when it is
 * an EditFramePage, and refresh posts a child refresh to that page.
 */
package com.pelvera.android.framework.runtimeobjects;


import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import threading.UiThreadRunner;

import utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import android.widget.PopupMenu;

import org.mozilla.javascript.BaseFunction;

@ScriptAllowed
public final class PopupObject extends BaseFunction
{
	/**
	 * The constructor sets exactly one of popupRef and windowRef, and sets viewRef only together
	 * with windowRef.
	 */
	public final WeakReference popupRef;
	public final WeakReference windowRef;
	public final WeakReference viewRef;
	
	public PopupObject(PopupMenu p_Popup)
	{
		popupRef = new WeakReference<>(p_Popup);
		windowRef = null;
		viewRef = null;
		
		XOneJavascript.addFunctions(this);
	}
	
	public PopupObject(PopupWindow p_PopupWindow, View p_View)
	{
		popupRef = null;
		windowRef = new WeakReference<>(p_PopupWindow);
		viewRef = new WeakReference<>(p_View);
		
		XOneJavascript.addFunctions(this);
	}
	
	@ScriptAllowed
	public void dismiss()
	{
		PopupMenu popup = null;
		
		if (popupRef != null)
			popup = (PopupMenu)popupRef.get();
		
		if (popup != null)
		{
			// The reassigned local is copied into an effectively final one so the lambda can
			// capture it.
			PopupMenu localPopup = popup;
			UiThreadRunner.runOnUiThread(() -> localPopup.dismiss());
			return;
		}
		
		PopupWindow w = null;
		
		if (windowRef != null)
			w = (PopupWindow)windowRef.get();

		if (w != null)
		{
			PopupWindow localW = w;
			UiThreadRunner.runOnUiThread(() -> localW.dismiss());
		}
	}
	
	@ScriptAllowed
	public void show()
	{
		PopupMenu popup = null;
		
		if (popupRef != null)
			popup = (PopupMenu)popupRef.get();
		
		if (popup != null)
		{
			PopupMenu localPopup = popup;
			UiThreadRunner.runOnUiThread(() -> localPopup.show());
			return;
		}
		
		PopupWindow w = null;
		
		if (windowRef != null)
			w = (PopupWindow)windowRef.get();
        
		View v = null;
        
        if (viewRef != null)
        	v = (View)viewRef.get();
        
        // Showing a window needs both the window and its anchor still reachable; if either has
        // been collected, nothing is shown.
        if (w != null && v != null)
        {
        	PopupWindow localW = w;
        	View localV = v;
        	UiThreadRunner.runOnUiThread(() -> showPopupWindow(localW, localV));
        }
	}

	/**
	 * Drops the window down below the anchor with no offset, using centre gravity for horizontal
	 * alignment.
	 */
	public static void showPopupWindow(PopupWindow popupWindow, View anchor) {
		popupWindow.showAsDropDown(
				anchor, 0, 0, Gravity.CENTER);
	}

	@ScriptAllowed
	public IXoneObject getDataObject()
	{
		PopupWindow w = null;

		if (windowRef != null)
			w = (PopupWindow)windowRef.get();
		
		if (w == null)
			return null;
		
		View v = w.getContentView();
		
		if (!(v instanceof EditFramePage))
			return null;
		
		return ((EditFramePage)v).getDataObject();
	}
	
	public static void refreshPage(EditFramePage p_Page, Set p_Set) {
		try {
			p_Page.refreshChildren(100, p_Set,
					true, 100, 100, false);
		} catch (Exception p_Exception) {
			// This runs later from the view's message queue, so errors go to the page's own
			// handler instead of back to the script caller.
			p_Page.handleError(p_Exception);
		}
	}

	@ScriptAllowed
	public void refresh(Object... p_Parameters)
	{
		// Parameters are converted to strings, empty or unconvertible ones are dropped, and the
		// set collapses duplicates; for example refresh("a", "", "a") yields {"a"}.
		Set elements = new HashSet();
		
		if (p_Parameters != null) {
			for (Object p_Parameter : p_Parameters) {
				final String p_ParameterAsString = StringUtils.asString(p_Parameter, null);

				if (!TextUtils.isEmpty(p_ParameterAsString))
					elements.add(p_ParameterAsString);
			}
		}
		
		PopupWindow w = null;
		
		if (windowRef != null)
			w = (PopupWindow)windowRef.get();
		
		if (w == null)
			return;
		
		View v = w.getContentView();
		
		if (!(v instanceof EditFramePage))
			return;
		
		EditFramePage page = (EditFramePage)v;
		
		// post queues the refresh on the page's UI thread, so it runs after this call has
		// returned.
		page.post(() -> refreshPage(page, elements));
	}
}
