package xone.runtime.core;
import vbs.runtime.EvaluationStatement;
import vbs.runtime.DebugEvaluateStatement;
import vbs.runtime.NamedRuntimeObject;

import parsing.ContentNodeLookup;
import appsupport.UserInterfaceObject;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import exceptions.XoneException;

import activitysupport.Resettable;
import activitysupport.ContentProvider2;
import activitysupport.ResourceLoader;
import activitysupport.ScriptMethod;
import activitysupport.StyleSheet;
import activitysupport.StyleRule;
import activitysupport.SourceLocatedException;
import activitysupport.NamedNode;
import activitysupport.ScriptRuntime2;
import activitysupport.XmlNode;
import activitysupport.ResourceLoader2;
import app.xml2.NodeUtils;
import app.data2.TextState;
import appsupport.SqlDataSource;
import app.data2.GpsConnectionData;
import app.data2.DebugConnection;
import app.data2.RssConnectionData;
import appsupport.ProxyConnectionData;
import parsing.ConnectionStringParser;
import state.AppState;
import vbs.runtime.PropertyRuntimeObject;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable
{
    public static final HashSet blockedNames = buildBlockedNames();
    public static final HashSet collectionKeywords = buildCollectionKeywords();
    public IRuntimeObject userInterface;
    public XoneDataObject currentDataObject;
    public XoneDataObject currentEnterprise;
    public boolean enabled;
    public XmlNode appNode;
    public String busyReason;
    public String definitionXml;
    public String connString;
    public String appLabel;
    public Map collections;
    public AppState appState;
    public boolean terminated;
    public String lastError;
    public boolean busy;
    public int mid;
    public int dbId;
    public boolean replicating;
    public String datemask;
    public String sourcePath;
    public XmlNode rootNode;
    public XmlNode formNode;
    public TextState debugContext;
    public String filesPath = "";
    public String dataVersion;
    public int maxItems;
    public int depth;
    public boolean autoCommit;
    public final Map collections4;
    public final Map cachedObjects;
    public final Vector errorList;
    public ThreadLocal contextHolder;
    public final Object debugLock;
    public List debugContexts;
    public final AtomicInteger callCounter;
    public ResourceLoader debuggerHandler;
    public List cssFiles;
    public Map conditionalCssFiles;
    public String visualConditions;
    public final List collections2;
    public final Map conditionLists;
    public Context context;

    // Looks for an InterruptedException in the throwable, its cause or the target of an invocation;
    // restores the thread's interrupt flag when it was found in a cause.
    public final InterruptedException findInterruptedException(Throwable e) {
        if (e instanceof InterruptedException) {
            return (InterruptedException) e;
        }
        // e must not be null, since getCause is called on it once it is not an
        // InterruptedException itself.
        Throwable cause = e.getCause();
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException) cause;
        }
        // Unwraps only one level, so an InterruptedException thrown from a method called through
        // reflection is still found; deeper chains yield null.
        if (cause instanceof InvocationTargetException) {
            cause = cause.getCause();
        }
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException) cause;
        }
        return null;
    }

    @Override
    public StyleSheet FindCssParserByFileName(String name) {
        return findCssParser(name, cssFiles);
    }

    @Override
    public StyleRule FindStylesheetByClassName(String className, String key) {
        // For collection classes, keys in blockedNames never resolve to a style; for property
        // classes, keys in collectionKeywords never do.
        if (className.startsWith("coll.") || className.equals("coll"))
        {
            if(blockedNames.contains(key))
                return null;
        } else if (className.startsWith("prop.") || className.equals("prop"))
        {
            if (collectionKeywords.contains(key))
                return null;
        }
        if(StringUtils.isNullOrEmpty(visualConditions))
            return findStylesheet(className, key, cssFiles);
        if(conditionalCssFiles != null && !conditionalCssFiles.isEmpty()) {
            StyleRule style = null;
            List conditional = null;

            // The trimmed text is the key into conditionLists, so descriptor lists must be stored
            // under trimmed condition strings.
            String visual = visualConditions.trim();
            conditional = (List)conditionLists.get(visual);
            // With conditional sheets loaded, conditions that have no descriptor list end the
            // lookup with null; the default sheets are not consulted then.
            if (conditional == null)
                return null;
            // Condition ids are tried in list order and the first one whose sheets hold a match
            // wins; if none match, the default sheets are searched.
            for (Object aConditional : conditional) {
                String conditionId = (String) aConditional;
                if (conditionalCssFiles.containsKey(conditionId)) {
                    style = findStylesheet(className, key, (List) conditionalCssFiles.get(conditionId));
                    if (style != null)
                        return style;
                }
            }

        }
        return findStylesheet(className, key, cssFiles);
    }

    @Override
    public StyleRule FindStylesheetByFileAndClassName(String fileName, String className) {


        List cssElements = cssFiles;
        ArrayList cssFile = new ArrayList();
        for (Object element : cssElements) {
            StyleSheet cssItem = (StyleSheet) element;

            // Exact, case-sensitive name match; every sheet with that name is searched, in
            // cssFiles order.
            if (fileName.compareTo(cssItem.getName()) == 0) {
                cssFile.add(element);
            }
        }

        return findStylesheetInList(className, cssFile);
    }


    public void clearError() {
        if(this.ContainsError()) {
            getError().Clear();
        }
    }
	
    public final byte[] getFunctionBytes(byte[] nameBytes) {
        String functionName = StringUtils.bytesToString(nameBytes);
        ScriptMethod vbFunction = getVbFunction(functionName);
		
        if(vbFunction == null) {
            return null;
        }
		
        // Only owned functions report anything. The output is each variable name of the owner
        // followed by a 0 byte; a name that fails to write is skipped together with its
        // terminator.
        if(!vbFunction.isOwned()) {
            return null;
        }
		
        int count = vbFunction.getOwner().getVariables().getCount();
		
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        String info;
		
        for(int i = 0; i < count; ++i) {
            info = vbFunction.getOwner().getVariableName(i);
            try {
                StringUtils.writeString(info,  outStream);
                outStream.write(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
        byte[] output = outStream.toByteArray();
        Utils.closeQuietly(outStream);
        return output;
    }

    public String replaceUserTokens(final String fileName)
    {
        // Only names holding the ##USER_ token are rewritten; any failure, including no current
        // enterprise, returns the name unchanged. fileName must not be null.
        if(!fileName.contains("##USER_"))
            return fileName;
        try
        {
            return currentEnterprise.replaceTokens(fileName, "##USER_");
        }
        catch(Exception ignored)
        {
        }
        return fileName;
    }
	
	
    public boolean isReplicating2() {
        return replicating;
    }

    @Override
    public String GetApplicationId()
    {
        return dataVersion;
    }

    @Override
    public XmlNode GetConfigurationNode()
    {
        if(rootNode == null)
            return null;
        return rootNode.getChildNode("collprops");
    }

    @Override
    public String GetCurrentVisualConditions()
    {
        return visualConditions;
    }

    @Override
    public List GetCurrentVisualConditionsDescriptors(){
        return conditionLists.containsKey(visualConditions) ? (List)conditionLists.get(visualConditions) : null;
    }

    @Override
    public Object GetDbmsNode(String key)
    {
        if(formNode == null)
            return null;
        XmlNode xmlnode = formNode.createChildElement("//dbms", "name", key);
        if(xmlnode == null)
            return null;
        else
            return new SqlDataSource(xmlnode);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        PropertyRuntimeObject propertyruntimeobject = new PropertyRuntimeObject(name, this, this, GetTypeInfo(name));
        propertyruntimeobject.setArgs(args);
        return propertyruntimeobject;
    }

    @Override
    public NamedNode GetTypeInfo(String data)
    {
        return getCachedStylesheet("XoneApplication", data);
    }

    @Override
    public Map GetVisualConditionsDescriptors()
    {
        return conditionLists;
    }


    public XoneDataCollection getOrCreateCollection(String collName, XmlNode collNode, int maxSize)
    {
        // An empty name falls back to the node's name attribute; if both are empty no collection
        // is built.
        if(StringUtils.isNullOrEmpty(collName))
            collName = collNode.getAttribute("name");

        if(StringUtils.isNullOrEmpty(collName))
            return null;

        if(collections4.containsKey(collName))
        {
            XoneDataCollection xonedatacollection = (XoneDataCollection)collections4.get(collName);
            // The old entry is dropped before the rebuild, so if loading fails below, the name is
            // no longer in collections4 at all.
            collections4.remove(collName);
        }



        // rootNode must be set; without a collprops child nothing is registered and null is
        // returned.
        XmlNode tmpNode = rootNode.getChildNode("collprops");
        if(tmpNode == null)
            return null;

        XmlNode collPropsNode = tmpNode.createChildElement("coll", "name", collName);
        // An existing coll definition with this name is replaced in place by collNode, otherwise
        // collNode is inserted. This happens before loadProperties, so the XML keeps the new node
        // even when loading fails.
        if(collPropsNode != null)
            tmpNode.swapChild(collPropsNode, collNode);
        else
            tmpNode.insertElementBefore(collNode, collNode.getName(), "name", collName);

        XoneDataCollection xonedatacollection1 = new XoneDataCollection(this, collNode, maxSize);
        if(! xonedatacollection1.loadProperties())
            return null;
        else
        {
            collections4.put(collName, xonedatacollection1);
            return xonedatacollection1;
        }
    }

    public final byte[] getVbScriptBytes() {
        // Null when no vbscript map is registered; names follow the map's own key order.
        if(!collections.containsKey("vbscript"))
            return null;
		
        Map map = (Map)collections.get("vbscript");
		
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		
        Set set = map.keySet();

        for(Iterator iterator = set.iterator(); iterator.hasNext();) {
            String vbfuncName = (String)iterator.next();
            try {
                StringUtils.writeString(vbfuncName, outStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The 0 terminator is written even when the name failed to write, so the terminator
            // count always equals the number of functions.
            outStream.write(0);
        }
		
		
        byte[] as = outStream.toByteArray();
		
        Utils.closeQuietly(outStream);
		
        return as;
    }
	
    public final byte[] processBreakpointRequest(byte[] param, boolean deletebp) {
		
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Enter.");
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(param);
        ContentNodeLookup node = null;

        int line = 0;
        try
        {
            node = new ContentNodeLookup(byteInputStream);
            line = node.readInt();
            node.close();
            byteInputStream.close();
        }
        catch(IOException ioexception)
        {
            Utils.logMessage("XOneDebug.log", "ProcessAddBreakpoint Error=" + ioexception.getMessage());
            return null;
        }
		
        // Layout of param: the first 4 bytes hold the line, read above, and the module name starts
        // at offset 4.
        String moduleName = StringUtils.readString(param, 4, -1);
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + moduleName + " Line=" + String.valueOf(line));
        // deletebp selects setLineBreakpoint, otherwise the breakpoint is added. The reply is null
        // either way, including after a read error.
        if(deletebp) {
            setLineBreakpoint(moduleName, line);
        }  else {
            AddBreakpoint(moduleName, line);
        }
        Utils.logMessage("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Out.");
        return null;
    }	
	
    public boolean isDebugging() {
        return autoCommit;
    }
	
    public final byte[] evaluateExpression(byte[] expression) {
        String exprText = StringUtils.bytesToString(expression);
        // The expression becomes an assignment to xpr_debug_result framed by line breaks, so it
        // parses as a single statement of the ###evaluate### function.
        exprText = "\r\nxpr_debug_result=" + exprText + "\r\n";
        NamedRuntimeObject obj = new NamedRuntimeObject("###evaluate###", debuggerHandler);
        obj.addSource(exprText);
		
        EvaluationStatement statement = null;
        try {
            statement = obj.getFunction("###evaluate###");
            if (statement == null)
            {
                // Errors and results are returned as bytes in a buffer sized by the string's char
                // count.
                String error = "Expression Syntax Error";
                byte abyte1[] = new byte[error.length()];
                StringUtils.copyToBytes(error, abyte1, 0);
				
                return abyte1;
            }
        } catch(SourceLocatedException ex) {
            String error = ex.getMessage();
            byte abyte1[] = new byte[error.length()];
            StringUtils.copyToBytes(error, abyte1, 0);
            return abyte1;
        }
		
        // The expression runs in the first debug context that is currently stopped
        TextState context = null;
        try
        {
            int count = debugContexts.size();
            for(int i = 0; i < count; ++i)
            {
                context = (TextState)debugContexts.get(i);
                if (context.isBatching()) {
                    break;
                }
                context = null;
            }

            // When no context is stopped the statement is not executed, and the reply is whatever
            // getDebugResult holds, "Empty" when that is null.
            if(context != null && context.isBatching()) {
                // The stopped context's span is exposed through contextHolder only while the
                // statement runs.
                contextHolder.set(context.getSpan());
                statement.execute(this);
                contextHolder.remove();
            }
        } catch(Exception ex) {
            // Failures come back as message text rather than being thrown, with a fixed text when
            // the exception carries no message.
            if(ex.getMessage() == null) {
                return "Null Pointer.".getBytes();
            } else {
                return ex.getMessage().getBytes();
            }
        }
		
        if(!(statement instanceof DebugEvaluateStatement))	{
            String s = "Unknown";
            byte abyte2[] = new byte[s.length()];
            StringUtils.copyToBytes(s, abyte2, 0);
            return abyte2;
        }
        Object result = ((DebugEvaluateStatement)statement).getDebugResult();
        String s;
        if (result == null)	{
            s = "Empty";
        }  else {
            s = result.toString();
        }
        byte abyte3[] = new byte[s.length()];
        StringUtils.copyToBytes(s, abyte3, 0);
        return abyte3;
    }


    public String getObjectPrefix()
    {
        XoneConnectionData conn =  GetConnection();
        if(conn != null)
            return conn.getPrefix();
        return lastError;
    }

    @Override
    public int InitMasterData(File params) {
        try {
            return InitMasterData(new FileInputStream(params));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean Initialize(String conString)
    {
        if(userInterface == null)
            userInterface = new UserInterfaceObject(this);

        // An already registered connection is reused and its connection string filled in only when
        // empty; a new one takes lastError as prefix when that is set.
        XoneConnectionData conn = GetConnection();
        if(conn == null)
        {
            conn = createConnectionData(null);
            conn.setConnString(conString);
            if(!StringUtils.isNullOrEmpty(lastError))
                conn.setPrefix(lastError);
            registerConnection(conn);
        } else {
            if(StringUtils.isNullOrEmpty(conn.getConnString()))
                conn.setConnString(conString);
        }
        // Failure to open throws XoneException -9001 with the connection string in the message, so
        // this method never returns false and busy is set only after a successful open.
        if(conn.GetNewConnection(10, true) == null)
        {
            String errorMsg = debuggerHandler.fetch("SYS_MSG_APP_OPENCONNERROR", "Cannot open connection. ConnString='{0}'").replace("{0}", conn.getConnString());
            throw new XoneException(-9001, errorMsg);
        }
        busy = true;
        return true;
    }

    @Override
    public void InstructionCompleted()
    {
        TextState textstate = getDebugContext();
        Object obj = debugLock;
        synchronized (obj)
        {
            // Only the context currently stopped in batching mode is reset; calls from other
            // contexts leave the debugger state alone. textstate is read before taking the lock.
            if(debugContext != null && textstate.equals(debugContext) && debugContext.isBatching())
            {
                debugContext.setUnderlined(false);
                if(debugContext.isTrimmed())
                    debugContext.setVisible(true);
                debugContext.setCentered(true);
                debugContext.setStrikethrough(false);
                setDebugStep(0);
            }
        }
    }

    @Override
    public void InstructionReady()
    {
        Object obj = debugLock;
        synchronized (obj)
        {
            if(debugContext != null && debugContext.isBatching())
            {
                debugContext.setUnderlined(true);
                // Step 1 only when the stopped context is visible, 0 otherwise.
                setDebugStep(!debugContext.isVisible() ? 0 : 1);
            }
        }
    }

    @Override
    public Object Invoke(String key, int hash, Object[] obj)
    {
        // Locale.US keeps the lowercase mapping independent of the device locale, so names
        // containing "I" still match the case labels. Property names are forwarded with the
        // caller's original spelling.
        String lowerCase = key.toLowerCase(Locale.US);
        switch (lowerCase)
        {
            case "sdcardpath":
            case "filespath":
            case "apppath":
            case "objectprefix":
            case "connstring":
            case "allowedusers":
            case "allowedenterprises":
            case "error":
            case "isreplicating":
            case "consoleoutput":
            case "userinterface":
            case "popvalue":
            case "selectivereplication":
            case "replicationid":
            case "getcollectioncount":
            case "datemask":
                return accessProperty(key, hash, obj);
            case "decryptstring":
                return decryptString2(obj);
            case "encryptstring":
                return encryptString2(obj);
            case "createcollection":
                return createCollection2(key, obj);
            case "pushvalue":
                return pushValue2(obj);
            case "currententerprise":
                return getCurrentEnterprise2(obj);
            case "varianttostring":
                return variantToString2(obj);
            case "failwithmessage":
                return vbsFailWithMessage(obj);
            case "pushvalueandexit":
                return pushValueAndExit2(obj);
            case "getmessage":
                return vbsGetMessage(obj);
            case "loadincludefile":
                return WrapLoadIncludeFile(obj);
            case "globalmacro":
                return vbsGlobalMacro(obj);
            case "writeconsolestring":
                return writeConsoleString2(obj);
            case "loadmessagefile":
                return vbsLoadMessageFile(obj);
            case "saferound":
                return safeRound2(obj);
            case "executesql":
                return runExecuteSql(obj);
            case "getcollection":
                return vbsGetCollection(obj);
            default:
        }

        // Any name not listed above ends in XoneException -90101 with a localized message.
        String errorMsg = debuggerHandler.fetch("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", key);
        throw new XoneException(-90101, errorMsg);
    }

    @Override
    public boolean IsConditionalCssLoaded(String conditionId)
    {
        // Null or empty ids are rejected; an absent or empty map means nothing is loaded.
        if(StringUtils.isNullOrEmpty(conditionId))
            throw new IllegalArgumentException("Empty condition argument");
        if(conditionalCssFiles == null || conditionalCssFiles.isEmpty())
            return false;
        Iterator iterator = conditionalCssFiles.keySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            String key = (String)iterator.next();
            // Substring match: a loaded key such as "dark-large" counts as loaded for the id
            // "dark".
            if(!StringUtils.isNullOrEmpty(key) && key.contains(conditionId))
                return true;
        } while(true);
        return false;
    }

    public final XoneConnectionData createConnectionData(XmlNode node) {
        XoneConnectionData conn = null;
        String name = null;
        if(node != null)
            name = NodeUtils.getAttribute(node, "name");
        if(StringUtils.isNullOrEmpty(name))
            name = XoneConnectionData.MAIN_CONNECTION;
        // Without a node the connection is always the local main one; only in this branch do
        // maxItems and depth set the operation and row id lengths.
        if(node == null)	{
            conn = new XoneDbConnectionData(context, name, this);
            if(name.compareTo(XoneConnectionData.MAIN_CONNECTION) == 0) {
                conn.setOperIdLength(maxItems);
                conn.setRowIdLength(depth);
                if(TextUtils.isEmpty(conn.getConnString()))
                    conn.setConnString(getMainConnectionString());
            }
        } else	{
            Map<String, String> map = null;
            String conStrings = node.getAttribute("connstring");
            map = ConnectionStringParser.parse(conStrings);
            String provider = map.get("provider");
            if(!TextUtils.isEmpty(provider))
            {
                // Provider names are compared ignoring case; any other non-empty provider becomes
                // a ProxyConnectionData.
                if(provider.compareToIgnoreCase("jaltemex remote provider") == 0 || provider.compareToIgnoreCase("xone remote provider") == 0)
                {
                    String progId = map.get("progid");
                    // A missing progid is treated as empty and falls through to the default
                    // branch.
                    if(progId == null)
                        progId = "";

                    String lowerProgId = progId.toLowerCase(Locale.US);

                    switch (lowerProgId)
                    {
                        case "cgscalendar.provider":
                            conn = new DebugConnection("com.pelvera.android.calendarlink.CalendarConnection", name, this, context);
                            break;

                        case "cgscontent.provider":
                            conn = new CXoneContentProviderConnection(context, name, this);
                            break;

                        case "cgsproxy.cproxy":
                            conn = new ProxyConnectionData(name, this);
                            break;

                        case "cgsrss.cproxy":
                            conn = new RssConnectionData(name, this, context);
                            break;

                        case "cgssocketce.connectce":
                            conn = new GpsConnectionData(context, name, this);
                            break;

                        default:
                            conn = new DebugConnection(progId, name, this, context);
                            try {
                                // When an enterprise is current, its LOGIN and PWD fields are
                                // passed as xoneuser and xonepass; a failure to read them is only
                                // logged and the connection is still returned.
                                if(currentEnterprise != null) {
                                    conn.addExtendedProperty("xoneuser", currentEnterprise.GetRawStringField("LOGIN"));
                                    conn.addExtendedProperty("xonepass", currentEnterprise.GetRawStringField("PWD"));
                                }
                            } catch (Exception exception1) {
                                exception1.printStackTrace();
                            }
                            break;
                    }
                }
                if(conn == null)
                    conn = new ProxyConnectionData(name, this);
            }
            // Without a provider conn is still null here, so the datemask, rowidfieldname and
            // sqlfieldname attributes are not applied to the local connection built below.
            if(conn != null) {
                String temp = node.getAttribute("datemask");
                if(!TextUtils.isEmpty(temp))
                    conn.setDatemask(temp);

                temp = node.getAttribute("rowidfieldname");
                if(!TextUtils.isEmpty(temp))
                    conn.setRowIdFieldName(temp);

                temp = node.getAttribute("sqlfieldname");
                if(!TextUtils.isEmpty(temp))
                    conn.setSqlFieldName(temp);
            }
            if(conn == null)	{
                conn = new XoneDbConnectionData(context, name, this);
            }

        }
        conn.SetPlatform(getPlatform());
        conn.setNodeData(node);
        // The main connection always takes the application's datemask, overriding one from the
        // node; other connections only get it when they have none.
        if(conn.getName().equals(XoneConnectionData.MAIN_CONNECTION))	{
            conn.setIsReplicating(replicating);
            conn.setDatemask(datemask);
        }
        if(StringUtils.isNullOrEmpty(conn.getDatemask())) {
            conn.setDatemask(datemask);
        }
        if(conn.getName().equals(XoneConnectionData.MAIN_CONNECTION))
            if(mid > 0)	{
                conn.setMID(mid);
                conn.setDBID(dbId);
                conn.setIsReplicating(true);
            }
        return conn;
    }

    public Map getOrCreateTable(String cacheKey) {
        Map result = null;
        // Tables are created on first request and shared by later callers with the same key; being
        // Hashtables, they reject null keys and values.
        if(cachedObjects.containsKey(cacheKey))	{
            result = (Map)cachedObjects.get(cacheKey);
        } else {
            result = new Hashtable();
            cachedObjects.put(cacheKey, result);
        }
        return result;
    }



    public void insertStackValue(Object value)
    {
        // Index 0 keeps the most recent value first.
        errorList.insertElementAt(value, 0);
    }

    public String getPlatform()
    {
        // This constant is handed to every connection built in createConnectionData.
        return "android";
    }


}
