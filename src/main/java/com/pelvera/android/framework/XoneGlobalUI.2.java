package com.pelvera.android.framework;
import activitysupport.Modes;
import activitysupport.NamedNode;
import androidx.annotation.Keep;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import typeinfo.FunctionInfoBuilder;

@ScriptAllowed
@Keep
public final class XoneGlobalUI implements IRuntimeObject {

    // Script-visible functions of this object, keyed by their lower-cased name
    private static Map<String, NamedNode> createTypeInfoData() {
        // Hashtable is synchronized and rejects null keys and values, so a node whose name came
        // back null would throw NullPointerException on put instead of being stored. Iteration
        // order is unspecified, so the order of the blocks below has no effect on anyone who walks
        // the map. Each call builds a fresh map with fresh builders, so no entry is shared between
        // two results of this method.
        Map<String, NamedNode> data = new Hashtable<>();
        // A single variable is reused for every entry. Each block must assign a new builder before
        // calling addParameter, or the parameters are added to whichever function was built last.
        FunctionInfoBuilder node;

        node = new FunctionInfoBuilder("MsgBox", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, true); // Mensaje
        node.addParameter("Caption", 1, true); // Titulo
        node.addParameter("Options", 3, true);
        node.addParameter("Template", 8, true);
        // The key is the name lower-cased with Locale.US, so lookups must lower-case the same way.
        // For example, "MsgBox" becomes "msgbox". Locale.US matters because a default locale such
        // as Turkish lower-cases "I" to a dotless i, and "IsSpeaking" would then be stored under a
        // key that a US-lowercased lookup never matches. Two names that differ only in case
        // collapse to one key, and the later put silently replaces the earlier entry.
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MsgBoxEx", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowToast", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Confirm", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, false); // Texto
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Prompt", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, false); // Texto
        node.addParameter("DefaultText", 1, false);// Texto
                                                   // por
                                                   // defecto
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowSnackbar", Modes.MODE_SINGLE);
        node.addParameter("Object", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideSnackbar", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetNotificationLed", Modes.MODE_SINGLE);
        node.addParameter("LedColor", 1, false); // Color
        // del
        // LED
        node.addParameter("OnDuration", 1, false); // Duracion
        // Encendido
        node.addParameter("OffDuration", 1, true);// Duracion
        // Apagado
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotification", Modes.MODE_SINGLE);
        node.addParameter("ID", 1, false); // Id
                                           // Notification
        node.addParameter("Title", 1, false); // Titulo
        node.addParameter("Text", 1, false); // Texto
        node.addParameter("XoneDataObject", 1, true);// Propietario
                                                     // Objeto
                                                     // Dato
        node.addParameter("sNodeToExecute", 1, true);// Nombre
                                                     // Nodo
                                                     // a
                                                     // Ejecutar
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AreNotificationsBlocked", Modes.MODE_SINGLE);
        node.addParameter("channel", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotificationChannelSettings", Modes.MODE_SINGLE);
        node.addParameter("channel", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowNotificationSettings", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DismissNotification", Modes.MODE_SINGLE);
        node.addParameter("ID", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RecognizeSpeech", Modes.MODE_SINGLE);
        node.addParameter("dataobject", 8, false);
        node.addParameter("targetproperty", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Speak", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        node.addParameter("text", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsSpeaking", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopSpeaking", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsNetworkAvailable", Modes.MODE_SINGLE);
        node.addParameter("bCheckInternet", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CreateShortcut", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DeleteShortcut", Modes.MODE_SINGLE);
        node.addParameter("AppName", 1, false); // Aplicacion
        node.addParameter("Caption", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CheckGpsStatus", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AskUserForGpsPermission", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowCollection", Modes.MODE_SINGLE);
        node.addParameter("CollName", 1, false); // Collection
        // Nombre
        node.addParameter("Options", 3, false); // Opciones
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetInputString", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false); // Opciones
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MsgBoxWithSound", Modes.MODE_SINGLE);
        node.addParameter("MessageText", 1, false); // Mensaje
        node.addParameter("Caption", 1, false); // Titulo
        node.addParameter("Options", 3, false); // Opciones
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Vibrate", 1, false); // Vibrar
        node.addParameter("Repeat", 3, false); // Repeat
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PlaySound", Modes.MODE_SINGLE);
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Repeat", 3, true); // Repeticiones
        node.addParameter("ContinuePlaying", 6, true); // ContinuePlaying
        data.put(node.getName().toLowerCase(Locale.US), node);

        // The lower-case first letter does not matter for lookup. The key is "playsoundandvibrate"
        // either way, so renaming it to "PlaySoundAndVibrate" would not change how scripts find
        // it.
        node = new FunctionInfoBuilder("playSoundAndVibrate", Modes.MODE_SINGLE);
        node.addParameter("Sound", 1, false); // Sonido
        node.addParameter("Vibrate", 1, false); // Vibraciones
        node.addParameter("Repeat", 3, false); // Repeticiones
        node.addParameter("ContinuePlaying", 6, true); // ContinuePlaying
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopPlaySoundAndVibrate", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopPlaySound", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "PlaySoundVolumen" and "SetPlaySoundVolume" are separate entries with identical
        // parameter lists. Each keeps its own list, so a parameter added to one is not seen by the
        // other.
        node = new FunctionInfoBuilder("PlaySoundVolumen", Modes.MODE_SINGLE);
        node.addParameter("Value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetPlaySoundVolume", Modes.MODE_SINGLE);
        node.addParameter("Value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "GetSoundVolumen" and "GetSoundVolume" are two keys registered separately. Both take no
        // parameters, and removing either one leaves scripts that use that spelling with no entry.
        node = new FunctionInfoBuilder("GetSoundVolumen", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetSoundVolume", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // Same pairing as above: "getmaxsoundvolumen" and "getmaxsoundvolume" are distinct keys
        // that must be kept in step by hand.
        node = new FunctionInfoBuilder("GetMaxSoundVolumen", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetMaxSoundVolume", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // The three GPS start/stop pairs (plain, V1, V2) are six independent keys with no
        // parameters. Nothing here links one pair to another.
        node = new FunctionInfoBuilder("StartGPS", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPS", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartGPSV1", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPSV1", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartGPSV2", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopGPSV2", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartAudioRecord", Modes.MODE_SINGLE);

        node.addParameter("callbacknode", 1, false);
        node.addParameter("destinationproperty", 1, false);
        node.addParameter("timeout", 1, false);

        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopAudioRecord", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowSoftwareKeyboard", Modes.MODE_SINGLE);
        node.addParameter("PropertyName", 1, false); // Propertyname
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideSoftwareKeyboard", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowKeyboardOptions", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetLanguage", Modes.MODE_SINGLE);
        node.addParameter("language", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLanguage", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetCountryCode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Sleep", Modes.MODE_SINGLE);
        node.addParameter("seconds", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartLive", Modes.MODE_SINGLE);
        node.addParameter("PackageName", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartWIFI", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopWIFI", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsWifiEnabled", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsWifiConnected", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // This entry is stored before its parameters are added. That still works because the map
        // holds a reference to this same builder object rather than a snapshot of it.
        node = new FunctionInfoBuilder("StartScanner", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // These three parameters belong to StartScanner, because node still points at that builder
        // until the next assignment. Moving the GetLastKnownLocation assignment above these lines
        // would attach them to GetLastKnownLocation instead.
        node.addParameter("Tipo", 1, false);
        node.addParameter("Codigos", 1, true);
        node.addParameter("PropObjetivo", 1, true);

        node = new FunctionInfoBuilder("GetLastKnownLocation", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationLatitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationLongitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationAltitude", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationAccuracy", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationBearing", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationSpeed", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationProvider", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetLastKnownLocationDateTime", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("QuitApp", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SignDataObject", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        node.addParameter("Mask", 3, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // As with StartScanner, the put comes before addParameter. The "printer" parameter still
        // lands on the stored StartPrint entry.
        node = new FunctionInfoBuilder("StartPrint", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);
        // This must stay before the next "node =" line, or "printer" would attach to EndPrint. It
        // is the only parameter in the table registered with the value 255.
        node.addParameter("printer", 255, true);

        // EndPrint is also stored first and given its Timeout parameter afterwards, through the
        // same shared reference.
        node = new FunctionInfoBuilder("EndPrint", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);
        // This must precede the PrintLine assignment for Timeout to end up on EndPrint.
        node.addParameter("Timeout", 2, false);

        node = new FunctionInfoBuilder("PrintLine", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintCommand", Modes.MODE_SINGLE);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LineFeed", Modes.MODE_SINGLE);
        node.addParameter("Lines", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintBarcode", Modes.MODE_SINGLE);
        node.addParameter("Type", 1, false);
        node.addParameter("Data", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintImage", Modes.MODE_SINGLE);
        node.addParameter("fileUrl", 1, false);
        node.addParameter("width", 2, false);
        node.addParameter("height", 2, false);
        node.addParameter("align", 1, false);
        node.addParameter("dither", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintBIDI", Modes.MODE_SINGLE);
        node.addParameter("Size", 2, false);
        node.addParameter("LV", 1, false);
        node.addParameter("Data", 1, false); // Datos
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("PrintPDF", Modes.MODE_SINGLE);
        node.addParameter("Path", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetFeedMode", Modes.MODE_SINGLE);
        node.addParameter("feedmode", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UseLastPrinter", Modes.MODE_SINGLE);
        node.addParameter("sw", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        node.addParameter("InAnimation", 1, false);
        node.addParameter("InAnimationDuration", 2, false);
        node.addParameter("OutAnimation", 1, false);
        node.addParameter("OutAnimationDuration", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ToggleGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LockGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UnlockGroup", Modes.MODE_SINGLE);
        node.addParameter("GroupId", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("EnsureVisible", Modes.MODE_SINGLE);
        node.addParameter("Name", 1, false);
        node.addParameter("Type", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenFile", Modes.MODE_SINGLE);
        node.addParameter("file", 1, false); // Archivo
        // file
        data.put(node.getName().toLowerCase(Locale.US), node);

        // The parameter here is named "file" even though the function is OpenUrl. Any script or
        // lookup that addresses parameters by name must use "file", not "url".
        node = new FunctionInfoBuilder("OpenUrl", Modes.MODE_SINGLE);
        node.addParameter("file", 1, false); // url
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CanOpen", Modes.MODE_SINGLE);
        node.addParameter("url", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendMail", Modes.MODE_SINGLE);
        node.addParameter("to", 1, false);
        node.addParameter("cc", 1, false);
        node.addParameter("subject", 1, false);
        node.addParameter("text", 1, false);
        node.addParameter("attachment", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendSms", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        node.addParameter("text", 1, false);
        node.addParameter("showSelector", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SendSmsRetryIfNetworkIsDown", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        node.addParameter("text", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MakePhoneCall", Modes.MODE_SINGLE);
        node.addParameter("phone", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CanMakePhoneCall", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ExecuteActionAfterDelay", Modes.MODE_SINGLE);
        node.addParameter("NodeName", 1, false); // Nombre
        node.addParameter("Delay", 5, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("MoveToBackground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ReturnToForeground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetMaxWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("max", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UpdateWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("message", 1, false);
        node.addParameter("value", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("AddCalendarItem", Modes.MODE_SINGLE);
        node.addParameter("Title", 1, false); // Titulo
        node.addParameter("Description", 1, false);// Descripcion
        node.addParameter("Location", 1, false);// Ubicacion
        node.addParameter("DateStart", 4, false);// Fecha
                                                 // Inicio
        node.addParameter("DateEnd", 4, false);// Fecha Fin
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsSuperuserAvailable", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "LaunchApp" and "LaunchApplication" are registered separately with the same two
        // parameters. Changing the list on one does not change the other.
        node = new FunctionInfoBuilder("LaunchApp", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        node.addParameter("extras", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("LaunchApplication", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        node.addParameter("extras", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SaveDrawing", Modes.MODE_SINGLE);
        node.addParameter("propname", 1, false);
        node.addParameter("filename", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ClearDrawing", Modes.MODE_SINGLE);
        node.addParameter("propname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartCamera", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        node.addParameter("Type", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartSignature", Modes.MODE_SINGLE);
        node.addParameter("destinationproperty", 1, false);
        node.addParameter("maxwidth", 2, false);
        node.addParameter("maxheight", 2, false);
        node.addParameter("backgroundimage", 2, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("CaptureImage", Modes.MODE_SINGLE);
        node.addParameter("TargetPropertyName", 1, false);
        node.addParameter("CapturePropertyName", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShareData", Modes.MODE_SINGLE);
        node.addParameter("subject", 1, false);
        node.addParameter("body", 1, false);
        node.addParameter("image", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetInactivityTimer", Modes.MODE_SINGLE);
        node.addParameter("params", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RemoveInactivityTimer", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetInactivityTime", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "Refresh" and "RefreshValue" (below) declare the same single "propertiesandframes"
        // parameter, but under two unrelated keys.
        node = new FunctionInfoBuilder("Refresh", Modes.MODE_SINGLE);
        node.addParameter("propertiesandframes", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshAll", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshContentSelectedRow", Modes.MODE_SINGLE);
        node.addParameter("ContentName", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshContentRow", Modes.MODE_SINGLE);
        node.addParameter("ContentName", 1, false);
        node.addParameter("Row", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("InjectJavascript", Modes.MODE_SINGLE);
        node.addParameter("WebViewPropName", 1, false);
        node.addParameter("ScriptText", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DrawMapRoute", Modes.MODE_SINGLE);
        node.addParameter("MapPropName", 1, false);
        node.addParameter("Latitude", 5, false);
        node.addParameter("Longitude", 5, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "IsApplicationInstalled" and "IsAppInstalled" are parallel keys with identical parameter
        // lists, kept in step by hand.
        node = new FunctionInfoBuilder("IsApplicationInstalled", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsAppInstalled", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // The same applies to "UninstallApplication" and "UninstallApp": two keys and two separate
        // parameter lists.
        node = new FunctionInfoBuilder("UninstallApplication", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("UninstallApp", Modes.MODE_SINGLE);
        node.addParameter("appname", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ReturnToMainMenu", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "GetView" and "GetWindow" both take one "EditObject" parameter with the same type code,
        // each on its own builder.
        node = new FunctionInfoBuilder("GetView", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GetWindow", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("pickFile", Modes.MODE_SINGLE);
        node.addParameter("PropName", 1, false);
        node.addParameter("Extension", 1, false);
        node.addParameter("PictureOnly", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RefreshValue", Modes.MODE_SINGLE);
        node.addParameter("propertiesandframes", 1, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetSelection", Modes.MODE_SINGLE);
        node.addParameter("position", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenEditView", Modes.MODE_SINGLE);
        node.addParameter("EditObject", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("ShowWaitDialog", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, true);
        node.addParameter("AnimationStyle", 1, true);
        node.addParameter("Color", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetWaitDialogText", Modes.MODE_SINGLE);
        node.addParameter("Text", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("HideWaitDialog", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("Relayout", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // "ShowConsoleReplica" and "OpenReplicaConsole" are distinct keys with no parameters.
        // Neither one refers to the other.
        node = new FunctionInfoBuilder("ShowConsoleReplica", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartKioskMode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopKioskMode", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RestartApp", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsOnCall", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("SetMessageBoxResult", Modes.MODE_SINGLE);
        node.addParameter("Option", 2, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("GarbageCollect", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("DumpMemory", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsInBackground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsInForeground", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("IsDeviceLocked", Modes.MODE_SINGLE);
        node.addParameter("Secure", 6, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartForegroundService", Modes.MODE_SINGLE);
        node.addParameter("Title", 1, true);
        node.addParameter("Text", 1, true);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StopForegroundService", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("RequestAppReview", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("StartDrag", Modes.MODE_SINGLE);
        node.addParameter("Source", 1, false);
        node.addParameter("Data", 8, false);
        data.put(node.getName().toLowerCase(Locale.US), node);

        node = new FunctionInfoBuilder("OpenReplicaConsole", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // A new function must also get a name whose lower-cased form is not already a key.
        // Otherwise this put replaces the earlier entry with no warning.
        node = new FunctionInfoBuilder("Exit", Modes.MODE_SINGLE);
        data.put(node.getName().toLowerCase(Locale.US), node);

        // The caller receives the mutable Hashtable itself. Any change it makes affects only this
        // copy of the table, since the next call builds a new one.
        return data;
    }

}
