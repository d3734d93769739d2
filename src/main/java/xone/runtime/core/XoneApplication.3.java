package xone.runtime.core;

import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import java.util.Locale;

import activitysupport.ContentProvider2;
import activitysupport.Modes;
import activitysupport.NamedNode;
import activitysupport.ResourceLoader2;
import activitysupport.Resettable;
import activitysupport.ScriptRuntime2;
import signatures.FunctionInfoBuilder;

/**
 * A final, script-visible application object. Its signature lookup answers for the application
 * itself and for the data collection, data object, error and user interface script types, chosen
 * by owner name.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptRuntime2, IRuntimeObject, ResourceLoader2, Resettable, ContentProvider2, Parcelable {

    public boolean enabled;

    /**
     * Describes the script signature of a member of one of the built-in script object types,
     * or returns null when the member is not known.
     */
    public final NamedNode findMethodSignature(String owner, String name) {
        // Lowercasing with Locale.US gives the same key on every device. Under a Turkish default
        // locale, "IsLocked" would lower to a dotless "ıslocked" and miss "islocked". A null name
        // throws NullPointerException here, before the owner is looked at. Every key below must be
        // an all-lowercase literal, because a key with an uppercase letter could never equal the
        // lowered name.
        name = name.toLowerCase(Locale.US);
        // equalsIgnoreCase compares character by character without a locale, so "XoneApplication"
        // and "XONEAPPLICATION" both select this block. A null owner throws NullPointerException
        // here. The result is kept in a local, while the other owners are compared inline.
        boolean isApplication = owner.equalsIgnoreCase("xoneapplication");
        // Stays null unless one of the three application entries that assign instead of returning
        // matches. It is read only at the final return.
        FunctionInfoBuilder retVal = null;
        if (isApplication) {
            if (name.equals("allowedenterprises")) {
                // The first constructor argument is the name handed back to callers. Matching uses
                // only the lowered key, so its casing has no effect on lookup. Each call builds a
                // fresh builder, so a caller can change the result without touching what any other
                // lookup returns.
                return new FunctionInfoBuilder("AllowedEnterprises", Modes.MODE_MULTI);
            }
            if (name.equals("allowedusers")) {
                return new FunctionInfoBuilder("AllowedUsers", Modes.MODE_MULTI);
            }
            if (name.equals("apppath")) {
                return new FunctionInfoBuilder("AppPath", Modes.MODE_MULTI);
            }
            if (name.equals("connstring")) {
                return new FunctionInfoBuilder("ConnString", Modes.MODE_MULTI);
            }
            if (name.equals("consoleoutput")) {
                return new FunctionInfoBuilder("ConsoleOutput", Modes.MODE_MULTI);
            }
            if (name.equals("currententerprise")) {
                return new FunctionInfoBuilder("CurrentEnterprise", Modes.MODE_MULTI);
            }
            if (name.equals("createcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CreateCollection", Modes.MODE_SINGLE);
                // addParameter takes a parameter name, a numeric type code and a flag. Throughout
                // this method the flag is true only on the last parameter of an entry, so keep any
                // parameter added with true at the end to follow that pattern. A given parameter
                // name keeps its code across entries: Flags is always 3 and FieldName is always 1.
                signature.addParameter("Name", 1, false);
                signature.addParameter("Node", 8, false);
                return signature;
            }
            if (name.equals("datemask")) {
                return new FunctionInfoBuilder("DateMask", Modes.MODE_MULTI);
            }
            if (name.equals("decryptstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("DecryptString", Modes.MODE_SINGLE);
                signature.addParameter("Source", 1, false);
                // Same parameter names, codes and order as EncryptString below. Keep the two in
                // step if either changes.
                signature.addParameter("Flags", 3, false);
                return signature;
            }
            if (name.equals("executesql")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteSQL", Modes.MODE_SINGLE);
                signature.addParameter("CommandString", 1, false);
                return signature;
            }
            if (name.equals("encryptstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("EncryptString", Modes.MODE_SINGLE);
                signature.addParameter("Source", 1, false);
                signature.addParameter("Flags", 3, false);
                return signature;
            }
            if (name.equals("error")) {
                return new FunctionInfoBuilder("Error", Modes.MODE_MULTI);
            }
            if (name.equals("failwithmessage")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FailWithMessage", Modes.MODE_SINGLE);
                signature.addParameter("Code", 3, false);
                signature.addParameter("Message", 1, false);
                return signature;
            }
            if (name.equals("filespath")) {
                return new FunctionInfoBuilder("FilesPath", Modes.MODE_MULTI);
            }
            if (name.equals("sdcardpath")) {
                return new FunctionInfoBuilder("SDCardPath", Modes.MODE_MULTI);
            }
            if (name.equals("getcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetCollection", Modes.MODE_SINGLE);
                signature.addParameter("Name", 1, false);
                return signature;
            }
            if (name.equals("getcollectioncount")) {
                return new FunctionInfoBuilder("GetCollectionCount", Modes.MODE_MULTI);
            }
            if (name.equals("getmessage")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetMessage", Modes.MODE_SINGLE);
                signature.addParameter("Key", 1, false);
                // Default is the trailing parameter added with true. Key, added before it, is
                // added with false.
                signature.addParameter("Default", 1, true);
                return signature;
            }
            if (name.equals("isreplicating")) {
                return new FunctionInfoBuilder("IsReplicating", Modes.MODE_MULTI);
            }
            if (name.equals("loadmessagefile")) {
                // Unlike its neighbours, this entry is stored in retVal rather than returned, so
                // the lookup keeps running through the remaining tests. No later key equals
                // "loadmessagefile", so nothing overwrites it. A new branch further down that
                // reused this key would replace it.
                retVal = new FunctionInfoBuilder("LoadMessageFile", Modes.MODE_SINGLE);
                retVal.addParameter("Language", 1, false);
                retVal.addParameter("Filename", 1, false);
            }
            if (name.equals("loadincludefile")) {
                // Stored rather than returned, like LoadMessageFile above, and carried to the
                // final return. Encoding, the last parameter, is the only one added with true.
                retVal = new FunctionInfoBuilder("LoadIncludeFile", Modes.MODE_SINGLE);
                retVal.addParameter("Filename", 1, false);
                retVal.addParameter("ScriptLanguage", 1, false);
                retVal.addParameter("Encoding", 1, true);
            }
            if (name.equals("objectprefix")) {
                return new FunctionInfoBuilder("ObjectPrefix", Modes.MODE_MULTI);
            }
            if (name.equals("popvalue")) {
                return new FunctionInfoBuilder("PopValue", Modes.MODE_MULTI);
            }
            if (name.equals("pushvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PushValue", Modes.MODE_SINGLE);
                // PushValue, PushValueAndExit, VariantToString and GlobalMacro all give their
                // value parameter code 0xFF. A new entry of the same shape should use the same
                // code.
                signature.addParameter("Value", 0xFF, false);
                return signature;
            }
            if (name.equals("pushvalueandexit")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PushValueAndExit", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                return signature;
            }
            if (name.equals("varianttostring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("VariantToString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                signature.addParameter("Flags", 3, true);
                return signature;
            }
            if (name.equals("globalmacro")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GlobalMacro", Modes.MODE_SINGLE);
                signature.addParameter("Macro", 0xFF, false);
                return signature;
            }
            if (name.equals("writeconsolestring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("WriteConsoleString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 1, false);
                return signature;
            }
            if (name.equals("replicationid")) {
                return new FunctionInfoBuilder("ReplicationID", Modes.MODE_MULTI);
            }
            if (name.equals("saferound")) {
                // Also stored in retVal and carried to the final return. It is built with
                // MODE_MULTI even though it takes two parameters, like Item, Macro and
                // FieldPropertyValue on the other types.
                retVal = new FunctionInfoBuilder("SafeRound", Modes.MODE_MULTI);
                // Value uses code 5 and Digits uses code 2. Neither code is shared with any other
                // application entry.
                retVal.addParameter("Value", 5, false);
                retVal.addParameter("Digits", 2, false);
            }
            if (name.equals("selectivereplication")) {
                return new FunctionInfoBuilder("SelectiveReplication", Modes.MODE_MULTI);
            }
            if (name.equals("userinterface")) {
                return new FunctionInfoBuilder("UserInterface", Modes.MODE_MULTI);
            }
        }
        // The owner tests are separate ifs, not else-ifs, so an application miss still runs
        // through every one of them. An owner string can equal at most one of the literals, so at
        // most one block ever applies.
        if (owner.equalsIgnoreCase("xonedatacollection")) {
            if (name.equals("accessstring")) {
                return new FunctionInfoBuilder("AccessString", Modes.MODE_MULTI);
            }
            if (name.equals("additem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("AddItem", Modes.MODE_SINGLE);
                signature.addParameter("Item", 8, false);
                signature.addParameter("Index", 2, true);
                return signature;
            }
            if (name.equals("browsedeleteall")) {
                return new FunctionInfoBuilder("BrowseDeleteAll", Modes.MODE_SINGLE);
            }
            if (name.equals("browsedeletewithnorules")) {
                return new FunctionInfoBuilder("BrowseDeleteWithNoRules", Modes.MODE_SINGLE);
            }
            if (name.equals("browselength")) {
                return new FunctionInfoBuilder("BrowseLength", Modes.MODE_MULTI);
            }
            if (name.equals("clear")) {
                return new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE);
            }
            if (name.equals("collpropertyvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CollPropertyValue", Modes.MODE_SINGLE);
                signature.addParameter("AttrName", 1, false);
                return signature;
            }
            if (name.equals("count")) {
                return new FunctionInfoBuilder("Count", Modes.MODE_MULTI);
            }
            if (name.equals("createclone")) {
                return new FunctionInfoBuilder("CreateClone", Modes.MODE_SINGLE);
            }
            if (name.equals("createobject")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("CreateObject", Modes.MODE_SINGLE);
                signature.addParameter("NewObj", 6, true);
                return signature;
            }
            if (name.equals("currentitem")) {
                return new FunctionInfoBuilder("CurrentItem", Modes.MODE_MULTI);
            }
            if (name.equals("deleteall")) {
                return new FunctionInfoBuilder("DeleteAll", Modes.MODE_SINGLE);
            }
            if (name.equals("deleteitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("DeleteItem", Modes.MODE_SINGLE);
                signature.addParameter("ObjectKey", 1, false);
                return signature;
            }
            if (name.equals("executesqlstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteSqlString", Modes.MODE_SINGLE);
                signature.addParameter("Sentence", 1, false);
                return signature;
            }
            if (name.equals("developedaccessstring")) {
                return new FunctionInfoBuilder("DevelopedAccessString", Modes.MODE_MULTI);
            }
            if (name.equals("developedfilter")) {
                return new FunctionInfoBuilder("DevelopedFilter", Modes.MODE_MULTI);
            }
            if (name.equals("developedlinkfilter")) {
                return new FunctionInfoBuilder("DevelopedLinkFilter", Modes.MODE_MULTI);
            }
            if (name.equals("endbrowse")) {
                return new FunctionInfoBuilder("EndBrowse", Modes.MODE_SINGLE);
            }
            if (name.equals("filter")) {
                return new FunctionInfoBuilder("Filter", Modes.MODE_MULTI);
            }
            if (name.equals("findobject")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FindObject", Modes.MODE_SINGLE);
                signature.addParameter("SearchCriteria", 1, false);
                return signature;
            }
            if (name.equals("full")) {
                return new FunctionInfoBuilder("Full", Modes.MODE_MULTI);
            }
            if (name.equals("getproperties")) {
                return new FunctionInfoBuilder("GetProperties", Modes.MODE_SINGLE);
            }
            if (name.equals("generaterowid")) {
                return new FunctionInfoBuilder("GenerateRowId", Modes.MODE_SINGLE);
            }
            if (name.equals("group")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Group", Modes.MODE_SINGLE);
                signature.addParameter("Index", 2, false);
                return signature;
            }
            if (name.equals("groupcount")) {
                return new FunctionInfoBuilder("GroupCount", Modes.MODE_MULTI);
            }
            if (name.equals("idfieldname")) {
                return new FunctionInfoBuilder("IdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("idoutcurrency")) {
                return new FunctionInfoBuilder("IDOutCurrency", Modes.MODE_MULTI);
            }
            if (name.equals("isbrowsing")) {
                return new FunctionInfoBuilder("IsBrowsing", Modes.MODE_MULTI);
            }
            if (name.equals("islocked")) {
                return new FunctionInfoBuilder("IsLocked", Modes.MODE_MULTI);
            }
            if (name.equals("item")) {
                // Built with MODE_MULTI and two parameters, the second added with true.
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Item", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                signature.addParameter("Val", 1, true);
                return signature;
            }
            if (name.equals("swapitems")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("SwapItems", Modes.MODE_SINGLE);
                signature.addParameter("nPreviousIndex", 2, false);
                signature.addParameter("nNextIndex", 2, false);
                return signature;
            }
            if (name.equals("linkfilter")) {
                return new FunctionInfoBuilder("LinkFilter", Modes.MODE_MULTI);
            }
            if (name.equals("loadall")) {
                return new FunctionInfoBuilder("LoadAll", Modes.MODE_SINGLE);
            }
            if (name.equals("lock")) {
                return new FunctionInfoBuilder("Lock", Modes.MODE_SINGLE);
            }
            if (name.equals("macro")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Macro", Modes.MODE_MULTI);
                signature.addParameter("Name", 0xFF, false);
                return signature;
            }
            if (name.equals("macrocount")) {
                return new FunctionInfoBuilder("MacroCount", Modes.MODE_MULTI);
            }
            if (name.equals("movefirst")) {
                return new FunctionInfoBuilder("MoveFirst", Modes.MODE_SINGLE);
            }
            if (name.equals("movelast")) {
                return new FunctionInfoBuilder("MoveLast", Modes.MODE_SINGLE);
            }
            if (name.equals("moveprevious")) {
                return new FunctionInfoBuilder("MovePrevious", Modes.MODE_SINGLE);
            }
            if (name.equals("movenext")) {
                return new FunctionInfoBuilder("MoveNext", Modes.MODE_SINGLE);
            }
            if (name.equals("multiplekey")) {
                return new FunctionInfoBuilder("MultipleKey", Modes.MODE_MULTI);
            }
            if (name.equals("objectindex")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ObjectIndex", Modes.MODE_SINGLE);
                signature.addParameter("Item", 8, false);
                return signature;
            }
            if (name.equals("name")) {
                return new FunctionInfoBuilder("Name", Modes.MODE_MULTI);
            }
            if (name.equals("ownerapp")) {
                return new FunctionInfoBuilder("OwnerApp", Modes.MODE_MULTI);
            }
            if (name.equals("ownerobject")) {
                return new FunctionInfoBuilder("OwnerObject", Modes.MODE_MULTI);
            }
            if (name.equals("propertycount")) {
                return new FunctionInfoBuilder("PropertyCount", Modes.MODE_MULTI);
            }
            if (name.equals("propertyname")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyName", Modes.MODE_SINGLE);
                signature.addParameter("Index", 2, false);
                return signature;
            }
            if (name.equals("propertytitle")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyTitle", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propertygroup")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyGroup", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("proptype")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropType", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propvisibility")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropVisibility", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("reload")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Reload", Modes.MODE_SINGLE);
                signature.addParameter("Node", 8, false);
                return signature;
            }
            if (name.equals("removeitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("RemoveItem", Modes.MODE_SINGLE);
                // Index uses code 0xFF here, while AddItem, Group and PropertyName give Index code
                // 2.
                signature.addParameter("Index", 0xFF, false);
                return signature;
            }
            if (name.equals("saveall")) {
                return new FunctionInfoBuilder("SaveAll", Modes.MODE_SINGLE);
            }
            if (name.equals("sort")) {
                return new FunctionInfoBuilder("Sort", Modes.MODE_MULTI);
            }
            if (name.equals("startbrowse")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("StartBrowse", Modes.MODE_SINGLE);
                // Count is the only parameter and is added with true, as with NewObj in
                // CreateObject and CopyId in Clone.
                signature.addParameter("Count", 6, true);
                return signature;
            }
            if (name.equals("stringkey")) {
                return new FunctionInfoBuilder("StringKey", Modes.MODE_MULTI);
            }
            if (name.equals("unlock")) {
                return new FunctionInfoBuilder("Unlock", Modes.MODE_SINGLE);
            }
            if (name.equals("updateidfieldname")) {
                return new FunctionInfoBuilder("UpdateIdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("variables")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Variables", Modes.MODE_MULTI);
                signature.addParameter("Item", 0xFF, false);
                return signature;
            }
            // Same signature as the application's VariantToString entry. The two are written out
            // separately, so a change to one does not reach the other.
            if (name.equals("varianttostring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("VariantToString", Modes.MODE_SINGLE);
                signature.addParameter("Value", 0xFF, false);
                signature.addParameter("Flags", 3, true);
                return signature;
            }
        }
        if (owner.equalsIgnoreCase("xonedataobject")) {
            if (name.equals("clearallvariables")) {
                return new FunctionInfoBuilder("ClearAllVariables", Modes.MODE_SINGLE);
            }
            if (name.equals("clone")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Clone", Modes.MODE_SINGLE);
                signature.addParameter("CopyId", 6, true);
                return signature;
            }
            if (name.equals("contents")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Contents", Modes.MODE_MULTI);
                signature.addParameter("Name", 0xFF, true);
                return signature;
            }
            if (name.equals("contentscount")) {
                return new FunctionInfoBuilder("ContentsCount", Modes.MODE_MULTI);
            }
            if (name.equals("create")) {
                // Params uses code 7, which appears nowhere else in this method.
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Create", Modes.MODE_SINGLE);
                signature.addParameter("Params", 7, false);
                return signature;
            }
            if (name.equals("deleteobject")) {
                return new FunctionInfoBuilder("DeleteObject", Modes.MODE_SINGLE);
            }
            if (name.equals("dirty")) {
                return new FunctionInfoBuilder("Dirty", Modes.MODE_MULTI);
            }
            if (name.equals("executenode")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ExecuteNode", Modes.MODE_SINGLE);
                signature.addParameter("NodeName", 1, false);
                return signature;
            }
            if (name.equals("fieldpropertyvalue")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("FieldPropertyValue", Modes.MODE_MULTI);
                signature.addParameter("FieldName", 1, false);
                signature.addParameter("AttrName", 1, false);
                return signature;
            }
            // Same as the collection's IdFieldName entry. OwnerApp and LoadAll are likewise
            // duplicated between the two types.
            if (name.equals("idfieldname")) {
                return new FunctionInfoBuilder("IdFieldName", Modes.MODE_MULTI);
            }
            if (name.equals("invokemethod")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("InvokeMethod", Modes.MODE_SINGLE);
                signature.addParameter("MethodName", 1, false);
                return signature;
            }
            // Differs from the collection's Item entry, which has a second parameter, Val. The
            // owner passed in decides which of the two shapes is returned.
            if (name.equals("item")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Item", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                return signature;
            }
            if (name.equals("loadall")) {
                return new FunctionInfoBuilder("LoadAll", Modes.MODE_SINGLE);
            }
            if (name.equals("objectitem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ObjectItem", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                signature.addParameter("SearchCollName", 1, true);
                return signature;
            }
            if (name.equals("olditem")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("OldItem", Modes.MODE_MULTI);
                signature.addParameter("Key", 1, false);
                return signature;
            }
            // Takes no parameters here, whereas the collection's ObjectIndex takes an Item. Both
            // are resolved by owner.
            if (name.equals("objectindex")) {
                return new FunctionInfoBuilder("ObjectIndex", Modes.MODE_SINGLE);
            }
            if (name.equals("ownerapp")) {
                return new FunctionInfoBuilder("OwnerApp", Modes.MODE_MULTI);
            }
            if (name.equals("ownercollection")) {
                return new FunctionInfoBuilder("OwnerCollection", Modes.MODE_MULTI);
            }
            if (name.equals("propertygroup")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyGroup", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("propertytitle")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PropertyTitle", Modes.MODE_SINGLE);
                signature.addParameter("FieldName", 1, false);
                return signature;
            }
            if (name.equals("refresh")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Refresh", Modes.MODE_SINGLE);
                signature.addParameter("Sentence", 1, true);
                return signature;
            }
            if (name.equals("save")) {
                return new FunctionInfoBuilder("Save", Modes.MODE_SINGLE);
            }
            if (name.equals("setownercoll")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("SetOwnerColl", Modes.MODE_SINGLE);
                signature.addParameter("NewColl", 1, false);
                return signature;
            }
            // The parameter is named Key here but Item under the collection. Both use code 0xFF.
            if (name.equals("variables")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("Variables", Modes.MODE_MULTI);
                signature.addParameter("Key", 0xFF, false);
                return signature;
            }
            if (name.equals("bind")) {
                // The display name stays lowercase, as with openfile, openurl, ensurevisible and
                // startscanner below. Only the lowered key takes part in matching, so this casing
                // affects only what callers receive.
                FunctionInfoBuilder signature = new FunctionInfoBuilder("bind", Modes.MODE_SINGLE);
                signature.addParameter("propName", 1, false);
                signature.addParameter("eventName", 1, false);
                // The last parameter of bind uses code 0xFF, while the two before it use 1.
                signature.addParameter("functionName", 0xFF, false);
                return signature;
            }
        }
        if (owner.equalsIgnoreCase("xoneerror")) {
            if (name.equals("number")) {
                return new FunctionInfoBuilder("Number", Modes.MODE_MULTI);
            }
            if (name.equals("description")) {
                return new FunctionInfoBuilder("Description", Modes.MODE_MULTI);
            }
            if (name.equals("failedsql")) {
                return new FunctionInfoBuilder("FailedSQL", Modes.MODE_MULTI);
            }
            // "clear" also exists under the collection. Both entries have no parameters and use
            // MODE_SINGLE, and the owner decides which one is returned.
            if (name.equals("clear")) {
                return new FunctionInfoBuilder("Clear", Modes.MODE_SINGLE);
            }
        }
        // Parameters are registered in the order added. MsgBox, MsgBoxEx and GetInputString share
        // the same MessageText, Caption and Options shape, so keep them aligned when one changes.
        if (owner.equalsIgnoreCase("xoneuserinterface")) {
            if (name.equals("msgbox")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBox", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("msgboxex")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBoxEx", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("openmenu")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("OpenMenu", Modes.MODE_SINGLE);
                signature.addParameter("CollName", 1, false);
                signature.addParameter("Mask", 3, false);
                signature.addParameter("Mode", 3, false);
                return signature;
            }
            if (name.equals("showcollection")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ShowCollection", Modes.MODE_SINGLE);
                signature.addParameter("CollName", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            if (name.equals("getinputstring")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("GetInputString", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                return signature;
            }
            // Extends the MsgBox shape with the Sound, Vibrate and Repeat parameters that
            // PlaySoundAndVibrate takes on its own, using the same codes and order.
            if (name.equals("msgboxwithsound")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("MsgBoxWithSound", Modes.MODE_SINGLE);
                signature.addParameter("MessageText", 1, false);
                signature.addParameter("Caption", 1, false);
                signature.addParameter("Options", 3, false);
                signature.addParameter("Sound", 1, false);
                signature.addParameter("Vibrate", 1, false);
                signature.addParameter("Repeat", 3, false);
                return signature;
            }
            if (name.equals("playsoundandvibrate")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("PlaySoundAndVibrate", Modes.MODE_SINGLE);
                signature.addParameter("Sound", 1, false);
                signature.addParameter("Vibrate", 1, false);
                signature.addParameter("Repeat", 3, false);
                return signature;
            }
            if (name.equals("stopplaysoundandvibrate")) {
                return new FunctionInfoBuilder("StopPlaySoundAndVibrate", Modes.MODE_SINGLE);
            }
            if (name.equals("startgps")) {
                return new FunctionInfoBuilder("StartGPS", Modes.MODE_SINGLE);
            }
            if (name.equals("stopgps")) {
                return new FunctionInfoBuilder("StopGPS", Modes.MODE_SINGLE);
            }
            if (name.equals("signdataobject")) {
                return new FunctionInfoBuilder("SignDataObject", Modes.MODE_SINGLE);
            }
            if (name.equals("openfile")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("openfile", Modes.MODE_SINGLE);
                signature.addParameter("path", 1, false);
                return signature;
            }
            if (name.equals("openurl")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("openurl", Modes.MODE_SINGLE);
                signature.addParameter("path", 1, false);
                return signature;
            }
            // Both target and targettype are added with false and share code 1.
            if (name.equals("ensurevisible")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("ensurevisible", Modes.MODE_SINGLE);
                signature.addParameter("target", 1, false);
                signature.addParameter("targettype", 1, false);
                return signature;
            }
            if (name.equals("startscanner")) {
                FunctionInfoBuilder signature = new FunctionInfoBuilder("startscanner", Modes.MODE_SINGLE);
                signature.addParameter("scanertype", 1, false);
                // barcodetype is the trailing parameter added with true, after scanertype.
                signature.addParameter("barcodetype", 1, true);
                return signature;
            }
        }
        // Reached when no branch returned. The result is null for an unknown owner, an unknown
        // member or an empty name. Otherwise it is the builder from LoadMessageFile,
        // LoadIncludeFile or SafeRound. For those three names the owner is "xoneapplication", so
        // none of the later owner blocks can match and retVal arrives here unchanged.
        return retVal;
    }
}
