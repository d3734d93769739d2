/*
 * Declares binding of values or script source to an object and lookup of bound event callbacks by
 * name, optionally also by app.
 */
package com.pelvera.interfaces;

import app.events.BindingList;

import androidx.annotation.Keep;

@Keep
public interface IBindable {

	public void bind(
			boolean bClear,
			Object ...values);
	
	public void bindVbscript(
			boolean bClear,
			String sSourceCode,
			String sEventDefImpl,
			String sType);
	
	public BindingList getEventCallback(String name);
	public BindingList getEventCallback(String name, String app);
	
}
