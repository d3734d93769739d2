package xone.runtime.core;
import app.data2.ExecutionContext;
import android.os.Parcelable;
import android.text.TextUtils;

import app.xml2.NodeUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.commons.DataCollectionInterface;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.Recordset;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneCollection;

import sql.ParsedSql;

import utils.DataSourceSpec;
import utils.NumberUtils;
import utils.StringUtils;

import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import exceptions.XoneException;
import activitysupport.ResourceLoader;
import activitysupport.StyleRule;
import activitysupport.XmlNode;
import activitysupport.XmlNodeList;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, DataCollectionInterface, IXoneCollection, Parcelable {
    public ResourceLoader messages;


}
