package xone.runtime.core;

import app.data2.CodedException;
import app.data2.ExecutionContext;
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

import app.xml2.NodeUtils;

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
import org.mozilla.javascript.u0_2;

import errors.XoneException;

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
  public boolean            isRestoring;
  public boolean            isEntry;
  public CursorState        accessRights;
  public boolean            bound;
  public int                changeCount       = 0;
  public final int          kind;
  public boolean            active;
  public boolean            isStoring;
  public long               sequence;
  public ConcurrentHashMap  values;
  public ExecutionContext   context;
  public ExecutionContext   rows;
  public Hashtable          attributes;
  /// Value assigned through the MAP_SYS_ORDER pseudo-property.
  public long               sortOrder;
  public XoneDataCollection ownerCollection;
  public ResourceLoader     messages;
  public Object             lock;
  public Hashtable          formulaCache;


  @Override
  public void SetFieldPropertyValue(String fieldName, String propName, String value)
  {
    setFieldOverride(fieldName, propName, value, false);
  }


  @Override
  public void SetPropertyValue(String propName, Object value)
  {
    // MAP_SYS_ORDER goes to sortOrder and is never stored in the values map. Other names are
    // translated through the owner collection first.
    if ("MAP_SYS_ORDER".equals(propName))
    {
      sortOrder = NumberUtils.toLong(value);
      return;
    }

    put(ownerCollection.mapFieldName(propName), value);
  }


  /**
   * Calls generateField on every item of the src collection and stops at the first item that
   * fails. A missing src or field, or an empty collection, counts as valid. Throws -22112 when the
   * collection is not found.
   */
  public final boolean validateContents(String actionName, XmlNode actionNode)
  {
    String contents = NodeUtils.getAttribute(actionNode, "src");

    if (StringUtils.isEmpty(contents))
      return true;

    String field = NodeUtils.getAttribute(actionNode, "field");

    if (StringUtils.isEmpty(field))
      return true;

    String value = NodeUtils.getAttribute(actionNode, "mask");
    XoneDataCollection contentsObject = Contents(contents);

    if (contentsObject == null)
    {
      throw new XoneException
      (
        -22112
      ,
        "XoneDataObject::DoGenerateCnt ha fallado. "
          + "No se encuentra un contents con el nombre '" + contents + "'"
      );
    }

    int countContents = contentsObject.getCount();

    if (countContents == 0)
      return true;

    // The mask is resolved once against this object, not against each item.
    if (!StringUtils.isEmpty(value))
      value = this.resolveSqlPlaceholders(value, null);

    for ( int i=0; i<countContents; i++ )
      if (!contentsObject.get(i).generateField(field, value))
        return false;

    return true;
  }


  /**
   * Runs in this order: rebuild stale formula dependencies under lock, fire change events for
   * props marked onload, then run the load actions. Returns false as soon as one action fails.
   * XoneException passes through unchanged, and any other exception is wrapped as -10181 with the
   * SYS_MSG_GENERALFAIL text plus its message.
   */
  public boolean afterLoad()
  {
    try
    {
      // Rebuild the formula dependencies that require it

      synchronized (lock)
      {
        // The cache may be null, and only trackers reporting needsRebuild are rebuilt.
        if (formulaCache != null)
        {
          DependencyTracker fix;
          String key;

          Enumeration ke = formulaCache.keys();
          while (ke.hasMoreElements())
          {
            key = (String)ke.nextElement();
            fix = (DependencyTracker)formulaCache.get(key);
            if (fix.needsRebuild())
              fix.rebuild();
          }
        }
      }

      XoneDataCollection ac = getOwnerCollection();
      XmlNodeList props;

      // Fire 'onload' property events

      while (true)
      {
        props = app.data2.GetNodeList("prop", "onload", "true");
        for (int i = 0; i < props.count(); i++)
          fireOnChange(NodeUtils.getAttribute(props.get(i), "name"));
        ac = ac.getParentCollection();
        if (ac == null) break;
      }

      // Invoke custom actions

      XmlNodeList actions = null;

      ac = getOwnerCollection();

      XmlNode node;

      while (true)
      {
        node = app.data2.GetNode("load");

        if (node != null)
        {
          actions = node.getElementsByName("action");
          // The search stops at the first load node that has actions. A pass that finds no load
          // node sets actions back to null.
          if (actions.count() > 0) break;
        }
        else
          actions = null;

        ac = ac.getParentCollection();
        if (ac == null) break;
      }

      if (actions != null)
        for ( int i = 0; i < actions.count(); i++ )
        {
          node = actions.get(i);
          NodeUtils.getAttribute( node, "name" );

          if (validateRulesUnscoped(node))
            if (!runDefaultAction(node, null))
              return false;
        }

      return true;
    }
    catch (XoneException exception)
    {
      throw exception;
    }
    catch (Exception exception)
    {
      String message = exception.getMessage();
      String error =
        messages
          .fetch( "SYS_MSG_GENERALFAIL", "{0} failed. " )
          .replace( "{0}", "CXoneDataObject::AfterLoad" );

      if ( !StringUtils.isEmpty( message ) )
        error += message;

      throw new XoneException( -10181, exception, error );
    }
  } // afterLoad


  public String getOwnerKey()
  {
    return ownerCollection.getUpdateIdFieldName();
  }


  public void beforeSave()
  {
  }


  public String getOwnerFilter()
  {
    return ownerCollection.getUpdateObjectName();
  }


  public final boolean checkFieldValue(String contents, XmlNode actionNode)
  {
    boolean result = true;
    String field = NodeUtils.getAttribute(actionNode, "field");

    if (!StringUtils.isEmpty(field))
    {
      String value= NodeUtils.getAttribute(actionNode, "mask");

      if (!StringUtils.isEmpty(value))
        value = resolveSqlPlaceholders(value, null);

      result = generateField(field, value);
    }

    return result;
  }


  /**
   * Runs each child node named actionName, or "action" when that is empty, in document order. The
   * first action that fails stops the loop and makes the result false, so later actions are not
   * run. An empty list returns true.
   */
  public boolean executeActions( XmlNode actionNode, String actionName, ScopeContext context, Object[] argVector )
  {
    boolean result = true;

    if ( StringUtils.isEmpty( actionName ) )
      actionName = "action";

    XmlNodeList actions = actionNode.getElementsByName( actionName );

    for ( int i=0; i<actions.count(); i++ )
    {
      XmlNode node = actions.get( i );
      boolean valid;

      try
      {
        valid = validateRules( node, context );
      }
      catch (CodedException ce)
      {
        // Actions whose rules cannot be evaluated are skipped
        continue;
      }

      if ( valid && !runDefaultAction( node, argVector ) )
      {
        result = false;

        break;
      }
    }

    return result;
  } // executeActions


  public boolean runInsertActions()
  {
    return executeActionGroup("insert", "action", null);
  }


  public Object getRowAt( int position )
  {
    return rows.getItem( position );
  }


  /**
   * Writes value into field of every item of the collection named by coll, and throws -1789 when
   * that collection is not declared. An empty value after SQL preparation does nothing and returns
   * true. The value is converted once, using the field's type in that collection, and the result
   * is shared by all items.
   */
  public final boolean executeNodeAction(String contents, XmlNode actionNode)
  {
    String actionName = NodeUtils.getAttribute(actionNode, "coll");
    XoneDataCollection contentsObject = Contents(actionName);

    if (contentsObject == null)
    {
      String errorText =
        messages
          .fetch("SYS_MSG_OBJ_DOLINKFAIL", "{0} failed. Contents '{1}' is not declared inside '{2}'")
          .replace("{0}", "CXoneDataObject::ExecuteNodeAction")
          .replace("{1}", actionName)
          .replace("{2}", ownerCollection.getName());

      throw new XoneException(-1789, errorText);
    }

    int size  = contentsObject.getCount();
    String fieldToReplace = NodeUtils.getAttribute(actionNode, "field");
    String value = NodeUtils.getAttribute(actionNode, "value");
    value = PrepareSqlString(value);

    if (StringUtils.isEmpty(value))
      return true;

    if (value.contains("##"))
      value = ownerCollection.evaluateMacros(value);

    boolean force = StringUtils.toBoolean(NodeUtils.getAttribute(actionNode, "force"), true);

    Object realValue = contentsObject.FieldPropertyValue(fieldToReplace, "type");
    realValue = convertValue(value, (String)realValue);

    for (int i = 0; i < size; i++)
    {
      XoneDataObject co = contentsObject.get(i);

      // force defaults to true. When it is false, only items whose current value is null, an empty
      // string or a date with numeric value 0 are overwritten.
      boolean doReplace = force;

      if (!doReplace)
      {
        Object oldValue = co.get(fieldToReplace);
        doReplace = (oldValue == null);

        if (oldValue  instanceof String)
          if (StringUtils.isEmpty(oldValue.toString()))
            doReplace = true;

        if (CalendarUtils.isDate(oldValue))
          if
          (
             NumberUtils.toLongObject(oldValue).longValue() == 0L
          )
            doReplace = true;
      }

      if (doReplace)
        co.put(fieldToReplace, realValue);
    }

    return true;
  } // executeNodeAction


  public boolean executeAction( XmlNode actionNode,  Object[] argVector )
  {
    return executeActions( actionNode, "action", null, argVector );
  }


  /**
   * Splits a call such as "f('a', 2)" into the function name and its parameters, and returns the
   * name. Returns null when the text is not a name, optional blanks and then "(", or when the name
   * has no matching node. For the example the name is "f" and the raw parameters are "a" and " 2":
   * quoted text loses its quotes, while blanks inside an unquoted parameter are kept.
   */
  public final String parseFunctionCall( String field, ArrayList paramList )
  {
    String result;

    field = field.trim();
    ArrayList tempList = new ArrayList();

    final String padding = "\t ";

    int size = field.length();
    char ch;
    String temp = "";
    String funcName = "";
    int status = 0;  // 0-Name, 1-Expect '(', 2-Param, 3-Param end
    boolean instring = false;

    for ( int i = 0; i < size; i++ )
    {
      ch = field.charAt( i );

      switch ( status )
      {
      case 0:
        if ( padding.indexOf( ch ) != -1 )
        {
          status = 1;

          continue;
        }

        if ( ch != '(' )
        {
          funcName += ch;

          continue;
        }

        status = 2;

        break;

      case 1:
        if ( padding.indexOf( ch ) != -1 )
          continue;

        if ( ch != '(' )
          return( null );

        status = 2;

        break;

      case 2:
        if ( ch == '\'' )
        {
          if ( instring )
          {
            // A doubled quote inside a string is skipped
            if ( i < size && field.charAt( i + 1 ) == '\'' )
            {
              ++i;

              continue;
            }

            status = 3;
            instring = false;

            continue;
          }

          instring = true;

          continue;
        }

        if ( !instring && ( ch == ')' || ch == ',' ) )
        {
          tempList.add( temp );

          temp = "";

          continue;
        }

        temp += ch;

        break;

      case 3: // Param end
        if ( padding.indexOf( ch ) != -1 )
          continue;

        if ( ch == ')' )
        {
          if ( !StringUtils.isEmpty( temp ) )
            tempList.add( temp );
        }
        else
        {
          if ( ch != ',' )
            return( null );

          tempList.add( temp );
        }

        temp = "";

        status = 2;

        break;
      } // switch...
    } // for...

    // A trailing parameter that is not closed by ")" is still collected.
    if ( !StringUtils.isEmpty( temp ) )
      tempList.add( temp );

    funcName = funcName.trim();
    XmlNode function = GetNode(funcName);

    if ( function == null )
      return( null );  // Not an user defined function

    result = funcName;

    XmlNodeList parameters = function.getElementsByName("param");

    // Each raw parameter is converted with the type of the param node at the same position, and
    // parameters beyond the declared ones are treated as type "T". The converted values are
    // appended to the caller's paramList.
    for ( int i = 0; i < tempList.size(); i++ )
    {
      String paramType = "T";

      if ( i < parameters.count() )
        paramType = parameters.get(i).getAttribute("type");

      Object paramValue = convertValue( (String)tempList.get( i ), paramType );

      paramList.add( paramValue );
    }

    return result;
  } // parseFunctionCall


  public CursorState getAccessRights()
  {
    return accessRights;
  }


  /**
   * Copies targetfld from a matching item of collection coll into field. A mapvalue of "##FIRST##"
   * takes the first item, or the current item when the collection is empty; a browse is started
   * only if no item is current and is ended afterwards. Throws -1022 when the collection is
   * missing. When no item matches, null is stored.
   */
  public boolean doMapValue( XmlNode actionNode )
  {
    String field = actionNode.getAttribute("field");
    String contents = actionNode.getAttribute("coll");
    String mapField = actionNode.getAttribute("mapfld");
    String filterValue = actionNode.getAttribute("mapvalue");
    String targetField = actionNode.getAttribute("targetfld");
    boolean retain = StringUtils.toBoolean( actionNode.getAttribute("retain"), true );
    XoneDataCollection colObj = getOwnerApp().GetCollection( contents );

    if ( colObj == null )
    {
      String errMsg =
        messages
          .fetch( "SYS_MSG_OBJ_MAPVALFAIL", "{0} failed. Cannot find collection '{1}'" )
          .replace( "{0}", "CXoneDataObject::DoMapVal" )
          .replace( "{1}", contents );

      throw new XoneException( -1022, errMsg );
    }

    XoneDataObject cdo = null;
    String type = colObj.FieldPropertyValue( mapField, "type" );

    if ( StringUtils.isEmpty( type ) )
      type = "N";

    Object  oValue = null;
    boolean saveBrowse = false;
    boolean cleanup = false;

    if ( !filterValue.equals("##EMPTY##") && !filterValue.equals("##FIRST##") )
    {
      filterValue = PrepareSqlString( filterValue );

      if ( filterValue.contains("##") )
        filterValue = ownerCollection.evaluateMacros( filterValue );

      // An empty filter is forced to numeric type. A literal "NULL" in the numeric branch,
      // including the text used for a missing company or currency, leaves the lookup key null.
      if ( StringUtils.isEmpty(filterValue) )
        type = "N";

      if ( type.charAt(0) == 'T' )
        oValue = filterValue;

      if ( type.charAt(0) == 'N' )
      {
         if ( filterValue.contains("##ENTID##") )
         {
           XoneDataObject entt = getOwnerApp().getCompany();
           String s = entt != null ? entt.getKeyText( false ) : "NULL";
           filterValue = StringUtils.replace( filterValue, "##ENTID##", s );
         }

         if ( filterValue.contains("##CURRID##") )
         {
           XoneDataObject currency = (XoneDataObject)getOwnerApp().getCurrency();
           String s = currency != null ? currency.getKeyText( false ) : "NULL";
           filterValue = StringUtils.replace( filterValue, "##CURRID##", s );
         }

         if ( !filterValue.equals( "NULL" ) )
         {
           // A one-letter numeric type reads the key as a long, and a longer numeric type name
           // reads it as a double.
           if ( type.length() == 1 )
             oValue = NumberUtils.toLongObject( filterValue );
           else
             oValue = Double.valueOf( NumberUtils.toDouble( filterValue ) );
         }
      }
    }

    if ( !filterValue.equals( "##FIRST##" ) )
    {
      cdo = colObj.get(  mapField, oValue );
      // With retain set to false the collection is cleared after the value has been read. The
      // ##FIRST## path never clears it.
      cleanup = !retain;
    }
    else
    if ( colObj.getCount() > 0 )
      cdo = colObj.get( 0 );
    else
    {
      cdo = colObj.getCurrentItem();

      if ( cdo == null )
      {
        colObj.StartBrowse();
        saveBrowse = true;
        cdo = colObj.getCurrentItem();
      }
    }

    oValue = cdo != null ? cdo.get( targetField ) : null;

    if ( saveBrowse )
      colObj.EndBrowse();

    put( field, oValue );

    if ( cleanup )
      colObj.Clear();

    return true;
  } // doMapValue


  /**
   * current-enterprise and current-user, in any case, resolve to the company and the user. Any
   * other non-empty name yields null when fixedScope is set and this object otherwise. An empty
   * name yields this object.
   */
  public final XoneDataObject resolveScope( String actionName, ScopeContext context, boolean fixedScope )
  {
    XoneDataObject result = this;

    if ( !StringUtils.isEmpty( actionName ) )
      if ( actionName.equalsIgnoreCase( "current-enterprise" ) )
        result = getOwnerApp().getCompany();
      else
      if ( actionName.equalsIgnoreCase( "current-user" ) )
        result = getOwnerApp().getUser();
      else
        if ( fixedScope )
          result = null;

    return result;
  } // resolveScope


  public boolean acceptCollection( XoneDataCollection col )
  {
    return true;
  }


  /**
   * Returns false when the model, its child list or the item vector is null. Tokens with empty
   * text are skipped, and names are compared case-sensitively.
   */
  public final boolean containsNamedItem( TreeModel model, String name )
  {
    if ( model == null )
      return false;

    ItemList list = model.getChildList();

    if ( list == null )
      return false;

    Vector v = list.getItems();

    if ( v == null )
      return false;

    String itemName = null;

    for ( Token token: (Vector<Token>)v )
    {
      itemName = token.getInnerText();

      if ( TextUtils.isEmpty( itemName ) )
        continue;

      if ( itemName.equals( name ) )
        return true;
    }

    return false;
  } // containsNamedItem


  public final boolean showMessage( XmlNode actionNode )
  {
    String message = NodeUtils.getAttribute(actionNode, "message");
    String caption = NodeUtils.getAttribute(actionNode, "caption");

    // The caption defaults to the application name, and options stay 0 when the attribute is
    // absent.
    if ( StringUtils.isEmpty( caption ) )
      caption = getOwnerApp().getApplicationName();

    long options = 0L;
    String optionsText = NodeUtils.getAttribute(actionNode, "options");

    if ( !StringUtils.isEmpty( optionsText ) )
      options = NumberUtils.parseLong( optionsText );

    return getOwnerApp().hasPendingChange
    (
      message
    ,
      caption
    ,
      options
    );
  } // showMessage


  /**
   * Each stage ends with an early return once no "##" marker remains, so later stages run only
   * while markers are left. Empty or marker-free input is returned unchanged.
   */
  public String expandPlaceholders(String pageLine, Boolean isInsert)
  {
    if (StringUtils.isEmpty(pageLine))
      return pageLine;
    if (!pageLine.contains( "##" ))
      return pageLine;

    // Field elements are processed before any other substitution
    if (pageLine.contains( "##FLD_" ))
    {
      pageLine = this.expandFieldMacros(pageLine, "##FLD_", isInsert);
      if (!pageLine.contains( "##" ))
        return pageLine;
    }

    // First level of substitution

    String pageLine2 = ownerCollection.expandMacros(pageLine, false, false);

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    if (StringUtils.isEmpty(pageLine2.trim()))
      return pageLine2;

    // Double quotes left after first-level expansion are parked as ##QUOTES##. The later
    // conversion of double quotes to single quotes then only affects text introduced by the ID,
    // client id, multikey and owner substitutions. The parked quotes are restored as double quotes
    // afterwards.
    pageLine2 = StringUtils.replace(pageLine2, "\"", "##QUOTES##");
    pageLine2 = StringUtils.replace(pageLine2, "##ID##", this.getKeyText(true));

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    // Only the "=##CLIENTIDCOLL##" form is rewritten. No ids gives " IS NOT NULL ", ids "7" gives
    // "=7", and ids "7,9" give " IN (7,9)".
    if (pageLine2.contains( "##CLIENTIDCOLL##" ))
    {
      String ids = this.getClientIds();

      if (StringUtils.isEmpty(ids))
        pageLine2 = StringUtils.replace
          (pageLine2,"=##CLIENTIDCOLL##"," IS NOT NULL ");
      else
        pageLine2 = StringUtils.replace
        (
          pageLine2
        ,
          "=##CLIENTIDCOLL##"
        ,
          !ids.contains(",")
            ? "="+ids
            : " IN ("+ids+")"
        );

      if (!pageLine2.contains( "##" ))
        return pageLine2;
    }

    if (pageLine2.contains( "##MULTIKEY##" ))
      pageLine2 = StringUtils.replace( pageLine2, "##MULTIKEY##", this.buildKeyFilter( true ) );

    if (!pageLine2.contains( "##" ))
      return pageLine2;

    if (pageLine2.contains( "##OWN_" ))
    {
      XoneDataObject parentObject = ownerCollection.getOwnerObject();

      if (parentObject != null)
      {
        pageLine2 = parentObject.expandOwnerMacros(pageLine2, "##OWN_");
        if (!pageLine2.contains( "##" ))
          return pageLine2;
      }

    }

    pageLine2 =
      StringUtils
        .replace
        (
          pageLine2
        .replace('"', '\'')
      ,
        "##QUOTES##"
      ,
        "\""
      );

    if (!pageLine2.contains( "##" ))
      return pageLine2;


    int iEscStart;
    int iEscEnd;
    String s;
    Object oValue;
    String vValue;


    while (true)
    {

      // Replace free item references ---------------------------------------

      iEscStart = pageLine2.indexOf("##ISNULL(");

      if (-1 == iEscStart)
        break;

      iEscEnd = pageLine2.indexOf(")##", iEscStart + 8);

      if (-1 == iEscEnd)
        break;

      // First, get the fieldname
      s = pageLine2.substring(iEscStart + 9, iEscEnd);

      oValue = get(s);

      vValue  = oValue.getClass().getName();

      if (vValue.equalsIgnoreCase("string"))
      {
        String p = oValue.toString();

        if (StringUtils.isEmpty(p))
        {
          p = "(" + s + "='' OR {0} IS NULL)";
        }
        else
        {
          p = s + "=" + p;
        }

        vValue = p;

      }
      else if (vValue.equalsIgnoreCase("integer") ||
                  vValue.equalsIgnoreCase("long"))
      {
        if (Math.abs(NumberUtils.toDouble(oValue)) < 1.0e-6)
          return pageLine2;

        formatSqlValue(get(s));

        return pageLine2;
      }
      else
        vValue = s + "=" + formatSqlValue(oValue);

      pageLine2 =
        pageLine2.substring(0, iEscStart) +
        vValue +
        pageLine2.substring(iEscEnd, pageLine2.length() - 3);
    }

    return pageLine2;
  } // expandPlaceholders


  public final void collectKeys( Set keys )
  {
    postChange( keys );
  }


  /**
   * Deletes the first item of the contents collection that matches all key nodes. A missing node,
   * contents name or collection, or no matching item, returns true.
   */
  public final boolean deleteByKey( XmlNode delNode )
  {
    if ( delNode == null )
      return true;

    String objName = NodeUtils.getAttribute(delNode, "contents");

    if ( StringUtils.isEmpty( objName ) )
      return true;

    XoneDataCollection contents = Contents( objName );

    if ( contents == null )
      return true;

    XoneDataObject    object = null;
    XmlNodeList       keys = delNode.getElementsByName( "key" );
    XmlNode           node;
    String            name;
    String            type;
    String              value;
    String filter = "";

    for ( int i = 0; i < keys.count(); i++ )
    {
      node = keys.get( i );
      name = NodeUtils.getAttribute( node, "name" );
      type = contents.FieldPropertyValue( name, "type" );

      // Keys whose field has no type in the collection are left out of the filter. If every key is
      // left out, nothing is deleted.
      if ( StringUtils.isEmpty( type ) )
        continue;

      value = NodeUtils.getAttribute( node, "value" );
      // Single quotes in the raw value are hidden as [%COMMENT] while PrepareSqlString runs. The
      // quotes it adds are then stripped, and the originals are restored before formatting.
      value =
        StringUtils
          .replace
          (
            StringUtils.replace
            (
              PrepareSqlString( StringUtils.replace( value, "'", "[%COMMENT]" )
              )
            ,
              "'"
            ,
              ""
            )
          ,
            "[%COMMENT]"
          ,
            "'"
          );

      value = formatSqlValue( convertValue( value, type ) );

      if ( !StringUtils.isEmpty( filter ) )
        filter += " AND ";

      // Conditions are joined with AND, as in "A = x AND B = y".
      filter += name + " = " + value;
    } // for...

    if ( !StringUtils.isEmpty( filter ) )
      object = contents.findFirstObject( filter );

    return object == null ? true : contents.DeleteItem( object.GetObjectIdString() );
  } // deleteByKey


  public XoneDataObject resolveScopeNode(XmlNode delNode, ScopeContext context)
  {
    XoneDataObject result = null;
    // fixed-scope defaults to false, so an unknown scope name resolves to this object.
    boolean fixedScope = StringUtils.toBoolean( NodeUtils.getAttribute( delNode, "fixed-scope" ), false );
    String scope = NodeUtils.getAttribute( delNode, "scope" );

    result = resolveScope( scope, context, fixedScope );

    return result;
  }


  /**
   * With no parameters, returns the field's script value. When the first parameter is a script
   * object, the value is returned only if every key's value equals the field property of the same
   * name, ignoring case. Any other first parameter, a mismatch or an error returns null.
   */
  public final Object getValueIfMatches(String fieldName, Object... params)
  {
    if (params == null || params.length == 0) {
      return ScriptConverters.toScriptValue(values.get(fieldName));
    }
    else if(params[0] instanceof u0_2)
    {
       JSONObject jp;
       String key;
       int eqNum=0;
    try
    {
      jp = JsUtils.toJsonObject(params[0]);
      Iterator<String> keys = jp.keys();
      while (keys.hasNext())
      {
        key = keys.next();
        if (jp.getString(key).equalsIgnoreCase(this.FieldPropertyValue(fieldName, key) ))
          eqNum++;
      }
      if (eqNum == jp.length() ) {
        return ScriptConverters.toScriptValue(values.get(fieldName));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    }
    return null;
  }


  /**
   * Copies linkedfield values from cdo into each prop linked to mapName, skipping props that have
   * a bit attribute. A null cdo sets those props to null. Throws -2444 when cdo lacks a linked
   * field.
   */
  public final boolean restoreMapValues( String mapName, XoneDataObject cdo )
  {
    XmlNodeList children = ownerCollection.GetNodeList( "prop", "linkedto", mapName );
    XmlNode node;
    String name;
    String mapField;
    Object oValue;

    for ( int i = 0; i < children.count(); i++ )
    {
      node = children.get( i );
      name = NodeUtils.getAttribute( node, "bit" );

      if ( !StringUtils.isEmpty( name ) )
        continue;

      name = NodeUtils.getAttribute( node, "name" );
      mapField = NodeUtils.getAttribute( node, "linkedfield" );
      oValue = null;

      if ( cdo != null )
      {
        if ( !cdo.FieldExists( mapField ) )
        {
          String errMsg =
          messages
            .fetch
            (
              "SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03"
              , "{0} failed. Cannot find linked field '{1}' to restore field '{2}' in object {3}"
            )
            .replace( "{0}", "CXoneDataObject::DoRestoreMapValues" )
            .replace( "{1}", mapField  )
            .replace( "{2}", name  )
            .replace( "{3}", cdo.getName() );

          throw new XoneException(-2444, errMsg);
        }

        oValue = cdo.get( mapField );
      }

      put( name, oValue );
    }

    return true;
  } // restoreMapValues


  /**
   * The keywords are compared ignoring case. Any other source goes through resolveScope with fixed
   * scope, so an unknown name yields null.
   */
  public final XoneDataObject resolveObjectReference(String source, XoneDataObject activeContent, XoneDataObject activeContainer, ScopeContext context)
  {
      XoneDataObject result = null;

      if (source.equalsIgnoreCase( "contents" ))
        return activeContent;

      if (source.equalsIgnoreCase( "component" ))
        return activeContainer;

      if (source.equalsIgnoreCase( "object" ))
        return this;

      result = resolveScope(source, context, true);

      return result;
  }


  public Object transformValue(String name, String value, Object oValue) {
    return oValue;
  }


  /**
   * JSON arrays are loaded into the embedded contents of the same name, and any other value is
   * stored with put as it comes. A missing contents, or any other failure, is rethrown unchecked,
   * and keys processed before it stay applied.
   */
  public final void loadObjectFromJson( XoneDataObject object, JSONObject jsonData ) throws JSONException
  {
    try
    {
      Iterator<String> iterator = jsonData.keys();

      while( iterator.hasNext() )
      {
        String key = iterator.next();
        Object jsonElement = jsonData.get( key );

        //Process embedded contents
        if (jsonElement instanceof JSONArray)
        {
          XoneDataCollection colObj =  object.Contents(key);

          if (colObj != null)
            loadCollectionFromJson( colObj, (JSONArray)jsonElement );
          else
            throw new Exception
            (
              "loadFromJson(): Content collection "
                + key + " not found"
            );
        }
        else
          object.put( key, jsonElement );
      }
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }


  /**
   * Does the same mapping as restoreMapValues, but reads the values from a recordset. A null
   * recordset stores null, and the finally block closes the recordset on every exit. A read
   * failure marks colObj read-only and returns the result of restoreMappedFields instead.
   */
  public final boolean restoreLinkedValues(XoneDataCollection colObj, String fldName, Recordset rs)
  {
    String name;
    Object oValue;

    try
    {
      XmlNodeList children = this.ownerCollection.GetNodeList( "prop", "linkedto", fldName );
      XmlNode node;
      String mapField;

      for ( int i = 0; i < children.count(); i++ )
      {
        node = children.get( i );
        name = NodeUtils.getAttribute( node, "bit" );

        if ( !StringUtils.isEmpty( name ) )
          continue;

        name = NodeUtils.getAttribute( node, "name" );
        mapField = NodeUtils.getAttribute( node, "linkedfield" );
        oValue = null;

        if ( rs != null ) {
          try {
            XoneDataCollection owner = this.ownerCollection;
            // The column type is derived from this collection's property type for the linked
            // field.
            oValue = rs.getValue(mapField, owner.toColumnType(owner.PropType(mapField)));
          } catch (Exception e) { e.printStackTrace(); colObj.setReadOnlyFlag(true); closeRecordset(rs); return restoreMappedFields(fldName); }
        }

        put( name, oValue );
      }

      return true;
    }
    finally
    {
      closeRecordset( rs );
    }
  }
}
