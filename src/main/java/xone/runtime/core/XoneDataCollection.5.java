/*
 * Declares a class carrying the ScriptAllowed annotation that implements four interfaces at once
 * (runtime object, data collection, collection and Android's Parcelable) and holds a single public
 * integer field.
 */
package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import app.events.BindingList;
import app.events.EventBinding;
import app.script.ScriptConverters;

import sorting.CollectionSorter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sqlparser.FieldMapping;
import sql.ParsedSql;
import sqlparser.QueryCondition;

import util.DataSourceSpec;
import utils.NumberUtils;
import utils.StringUtils;

import logging.Logger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ConsString;

import exceptions.XoneException;
import properties.PropertyList;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;

/**
 * Parcelable is the Android platform contract for flattening an object into a Parcel, so instances
 * of this class are meant to pass through that mechanism.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    /**
     * Public and not final, so any code can read or overwrite it; as an int field it holds 0 until
     * something assigns it.
     */
    public int cachedCount;


}
