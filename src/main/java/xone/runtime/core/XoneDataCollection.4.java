/*
 * Declares a collection type that scripts may access through the @ScriptAllowed annotation, can be
 * handled as a runtime object, a data collection, a Xone collection or a Parcelable, and exposes a
 * public PropertyLoader field.
 */
package xone.runtime.core;
import app.data.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import sql.ParsedSql;
import sql.SqlCondition;

import util.PropertyLoader;
import utils.NumberUtils;
import utils.StringUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import exceptions.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.XmlNode;
import layout.ViewLayout;
import app.xml.NodeList;
import app.xml.NodeUtils;

/**
 * Representa una coleccion de datos Xone
 */
@ScriptAllowed
public class XoneDataCollection
    implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable
{
    /**
     * The field has no initializer, so it is null until assigned. It is public and not final, so
     * any holder of the object can read or replace it directly.
     */
    public PropertyLoader loader;


}
