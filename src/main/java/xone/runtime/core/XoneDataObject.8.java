/*
 * Lets scripts look up an item on a data object by passing the caller's arguments, unchanged, to
 * findObjectItem and returning whatever it returns.
 */
package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;
import common.TypeUtils;

import debug.DebugLog;
import exceptions.XoneException;
import app.events.BindingList;
import activitysupport.ResourceLoader;
import framework.ScriptScope;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import app.xml.NodeUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import app.script.ScriptConverters;
import support.ExecutionContext;
import app.data.ValueHolder;

/**
 * Implementing Android's Parcelable lets instances be written into parcels, for example to pass
 * them through Intents or Bundles.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
    /**
     * A Java call with no arguments gives args as an empty array, not null, and that array is
     * forwarded as it is.
     */
    @ScriptAllowed
    public Object getObjectItem(Object... args) {
        return findObjectItem(args);
    }

}
