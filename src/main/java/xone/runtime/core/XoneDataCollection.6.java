/*
 * Declares a collection type, marked with the ScriptAllowed annotation, that combines the
 * runtime-object, data-collection and collection interfaces with Android's Parcelable contract.
 */
package xone.runtime.core;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.Recordset;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import app.events.BindingList;
import exceptions.XoneException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import layout.ViewLayout;
import nodes.BrowseListener;
import app.xml.TreeNode;
import app.data.ExecutionContext;
import objects.SelectableView;
import app.data.UserAwareDataObject;
import sql.ParsedSql;
import threading.UiThreadRunner;
import utils.NumberUtils;
import utils.StringUtils;
import activitysupport.ResourceLoader;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

/**
 * Because Parcelable is implemented, instances can be handed to Android APIs that take parcelable
 * values.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
		/**
		 * Public and without an initializer, so it holds null until some caller assigns it, and
		 * any code holding the collection can replace or clear it.
		 */
		public BrowseListener browseListener;



	}
