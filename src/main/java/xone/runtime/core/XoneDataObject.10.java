/*
 * Declares a data object class that implements two runtime object interfaces and Android's
 * Parcelable; its only shown state is one public table that any holder can read or replace.
 */
package xone.runtime.core;

import app.script.JsUtils;

import app.data.ExpressionEvaluator;
import app.data.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;
import util.TextChecks;

import app.xml.NodeUtils;

import common.HashType;
import common.Logger;

import events.DataObjectListener;

import formula.FormulaBinding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import lombok.SneakyThrows;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

import exceptions.XoneException;
import errors.XoneScriptException;
import activitysupport.ResourceLoader;
import activitysupport.Token;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * As a Parcelable, the class must supply describeContents and writeToParcel so Android can pass
 * instances between components.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	/**
	 * Raw Hashtable: entries are untyped Objects that readers must cast, null keys or values throw
	 * NullPointerException, and only single calls are synchronized, not check-then-put sequences.
	 */
	public Hashtable formulaCache;

}
