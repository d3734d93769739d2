/*
 * Defines a script-accessible runtime object whose state lives entirely in public fields: flags,
 * an int, two raw maps, a resource loader, a lock object and a raw cache table.
 */
package xone.runtime.core;

import app.data.CodedException;
import app.data.ExecutionContext;
import actions.ScopeContext;
import scripting.JsUtils;
import app.script.ScriptConverters;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.CalendarUtils;
import utils.NumberUtils;
import utils.StringUtils;

import app.xml.NodeUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

import exceptions.XoneException;

import activitysupport.ItemList;
import activitysupport.TreeModel;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.Token;

import com.pelvera.db.commons.Recordset;

import access.CursorState;

import formulas.DependencyTracker;


@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
  public boolean            isDirty;

  public boolean            bound;

  public int                kind;

  public boolean            active;

  /**
   * Raw ConcurrentHashMap, so entries carry no type checks; it allows concurrent reads and writes
   * without external locking but rejects null keys and values.
   */
  public ConcurrentHashMap  values;

  /**
   * Hashtable synchronizes each call and throws NullPointerException on a null key or value.
   */
  public Hashtable          attributes;

  public ResourceLoader     messages;

  /**
   * Public, so any caller can synchronize on this same object.
   */
  public Object             lock;

  public Hashtable          formulaCache;

}
