/*
 * Declares a final application object, annotated @ScriptAllowed, that implements several runtime
 * interfaces and holds four public fields: a value provider, two hash maps and a dialog helper.
 * Parceling writes nothing and the parcel constructor reads nothing, so an instance rebuilt
 * through ParcelCreator starts with empty maps and null fields.
 */
package xone.runtime.core;

import app.debug.DebugFrame;
import debug.DebugSession;
import activitysupport.AppContext;
import activitysupport.ContentProvider2;
import framework.ISelectableValueProvider;
import activitysupport.JavaCompilerLoader;
import activitysupport.NamedNode;
import activitysupport.Resettable;
import activitysupport.ResourceLoader2;
import activitysupport.ScriptDebugController;
import framework.ScriptModule;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import scripting.FooterHelper;
import app.data.QueryParams;
import app.data.TextState;
import vbs.runtime.EvaluationStatement;
import app.xml.XmlDocument;

import security.DomainConfig;
import security.NetworkConfig;
import security.SecurityConfig;
import security.SslConfig;

import streams.IntByteStream;

import app.script.IncludeFile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import common.AlertDialogHelper;
import utils.IniFile;
import utils.NumberUtils;
import common.SelectableView;
import utils.StringUtils;

import errors.ExceptionWrapper;
import helpers.ParcelHelper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import lombok.SneakyThrows;
import org.mozilla.javascript.j1_2;

import exceptions.XoneException;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {
	public ISelectableValueProvider debuggerHandler;

	/**
	 * Assigned once at construction; the raw HashMap takes untyped keys and values and has no
	 * locking, so concurrent callers must synchronize themselves.
	 */
	public final Map cacheMap = new HashMap();

	public final Map cachedObjects = new HashMap();

	public AlertDialogHelper executor;

	public XoneApplication() {
	}

	/**
	 * Reads nothing, matching writeToParcel; if either side starts handling fields, both must read
	 * and write them in the same order.
	 */
	private XoneApplication(Parcel parcel) {
	}

	@Override
	public int describeContents() {
		// Zero flags that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}

	public static class ParcelCreator implements Parcelable.Creator {

		@Override
		public XoneApplication createFromParcel(Parcel parcel) {
			// Delegates to the private constructor, which is reachable here because this is a
			// nested class.
			return new XoneApplication(parcel);
		}

		@Override
		public XoneApplication[] newArray(int i) {
			// Returns an array of i null slots for the framework to fill.
			return new XoneApplication[i];
		}
	}



}
