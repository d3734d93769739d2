package xone.runtime.core;

import app.script.ScriptObjectUtils;

import app.data2.CollectionCreator;
import app.data2.ExecutionContext;
import app.data2.ExpressionEvaluator;
import app.data2.QueryParams;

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

import app.xml2.TreeNode;
import app.xml2.NodeList;
import app.xml2.NodeUtils;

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

@ScriptAllowed
public class XoneDataCollection implements
    IRuntimeObject, DataCollectionInterface, IXoneCollection,
    Parcelable {
  public int maxRows;


}
