/*
 * Declares a script-visible data collection class that implements the runtime object, data
 * collection, Xone collection and Android Parcelable interfaces, and carries one public maxRows
 * count.
 */
package xone.runtime.core;

import app.script.ScriptObjectUtils;

import app.data.CollectionCreator;
import app.data.ExecutionContext;
import app.data.ExpressionEvaluator;
import app.data.QueryParams;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.events.BindingList;

import search.CollectionSorter;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;

import common.DataSourceSpec;
import utils.NumberUtils;
import common.CalendarUtils;
import utils.StringUtils;

import app.xml.TreeNode;
import app.xml.NodeList;
import app.xml.NodeUtils;

import parcel.ParcelHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.json.JSONException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import exceptions.XoneException;

import activitysupport.TreeModel;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

import layout.ViewLayout;

/**
 * Implementing Parcelable lets Android write instances into a Parcel and rebuild them, which
 * requires the class to supply describeContents and writeToParcel.
 */
@ScriptAllowed
public class XoneDataCollection implements
    IRuntimeObject, DataCollectionInterface, IXoneCollection,
    Parcelable {
  /**
   * Java initialises this field to zero unless a constructor assigns it, and because it is public
   * and not final, any code holding the collection can change it at any time.
   */
  public int maxRows;


}
