/*
 * Declares a collection type, annotated @ScriptAllowed, that implements the runtime-object,
 * data-collection, Xone-collection and Android Parcelable interfaces and keeps a filter string and
 * a keyed map of items.
 */
package xone.runtime.core;

import vbs.runtime.PropertyRuntimeObject;
import app.data.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import utils.NumberUtils;
import utils.StringUtils;
import app.xml.NodeUtils;
import recordsets.RecordsetUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import exceptions.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.NamedNode;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;
import activitysupport.ObjectHolder;

/**
 * Both fields are public, so any holder of a reference can replace the filter or change the map's
 * contents, though the map reference itself is fixed.
 */
@ScriptAllowed
public class XoneDataCollection
        implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    /**
     * With no initializer this is null until assigned, so readers must handle null.
     */
    public String filter;

    /**
     * Raw Map, so keys and values are typed Object and need casts on read; being final, each
     * constructor must assign it exactly once.
     */
    public final Map itemsByKey;


}
