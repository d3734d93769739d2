/*
 * Holds public static int fields: a long run set from integer literals, named stringIdA to
 * stringIdZ and stringIdLowerA to stringIdLowerX0, then fields copied from the framework library's
 * R.string constants and ResStrings, plus two hex literals. All are set once when the class loads;
 * none is final, so any code may reassign one and every reader sees the new value.
 */
package app.settings;

//	================ Identificadores de String´s ==============
public abstract class StringIds
{
	/**
	 * Values rise with the letter but with gaps, e.g. stringIdB 2131886351 then stringIdC
	 * 2131886353, and stringIdY 2131886382 then stringIdZ 2131886387, so a new field's value
	 * cannot be taken from its neighbours.
	 */
	public static int stringIdA = 2131886350;
	public static int stringIdB = 2131886351;
	
	public static int stringIdC = 2131886353;
	public static int stringIdD = 2131886354;
	public static int stringIdE = 2131886355;
	public static int stringIdF = 2131886356;
	public static int stringIdG = 2131886357;
	public static int stringIdH = 2131886359;
	public static int stringIdI = 2131886360;
	public static int stringIdJ = 2131886362;
	public static int stringIdK = 2131886363;
	public static int stringIdL = 2131886365;
	public static int stringIdM = 2131886366;
	public static int stringIdN = 2131886367;
	public static int stringIdO = 2131886368;
	public static int stringIdP = 2131886369;
		
	public static int stringIdQ = 2131886370;
	public static int stringIdR = 2131886372;
	
	public static int stringIdS = 2131886376;	
	public static int stringIdT = 2131886377;
	public static int stringIdU = 2131886378;
	public static int stringIdV = 2131886379;
	public static int stringIdW = 2131886380;
	public static int stringIdX = 2131886381;
	public static int stringIdY = 2131886382;
	
	public static int stringIdZ = 2131886387;
	
	/**
	 * This run starts below the uppercase one, stringIdLowerA 2131886311 against stringIdA
	 * 2131886350, and its A0 to X0 entries sit above stringIdZ, so the alphabetical order of names
	 * is not the numeric order of values.
	 */
	public static int stringIdLowerA = 2131886311;
	public static int stringIdLowerB = 2131886312;
	public static int stringIdLowerC = 2131886314;
	public static int stringIdLowerD = 2131886315;
	public static int stringIdLowerE = 2131886316;
	public static int stringIdLowerF = 2131886317;
	public static int stringIdLowerG = 2131886318;
	public static int stringIdLowerH = 2131886320;
	public static int stringIdLowerI = 2131886321;
	public static int stringIdLowerJ = 2131886322;
	public static int stringIdLowerK = 2131886324;
	public static int stringIdLowerL = 2131886325;  
	public static int stringIdLowerM = 2131886330;
	public static int stringIdLowerN = 2131886332;
	public static int stringIdLowerO = 2131886333;
	public static int stringIdLowerP = 2131886334;   
	public static int stringIdLowerQ = 2131886335;
	public static int stringIdLowerR = 2131886336;
	public static int stringIdLowerS = 2131886337;
	public static int stringIdLowerT = 2131886338;
	public static int stringIdLowerU = 2131886339;
	public static int stringIdLowerV = 2131886341;  
	public static int stringIdLowerW = 2131886342;
	public static int stringIdLowerX = 2131886343;
	public static int stringIdLowerY = 2131886344;  
	public static int stringIdLowerZ = 2131886349;
	public static int stringIdLowerA0 = 2131886388;
	public static int stringIdLowerB0 = 2131886389;
	public static int stringIdLowerC0 = 2131886390;
	public static int stringIdLowerD0 = 2131886391;
	public static int stringIdLowerE0 = 2131886392;
	public static int stringIdLowerF0 = 2131886393;
	public static int stringIdLowerG0 = 2131886394;
	public static int stringIdLowerH0 = 2131886395;
	public static int stringIdLowerI0 = 2131886397;
	public static int stringIdLowerJ0 = 2131886398;
	public static int stringIdLowerK0 = 2131886403;
	public static int stringIdLowerL0 = 2131886404;
	public static int stringIdLowerM0 = 2131886407;
	public static int stringIdLowerN0 = 2131886411;
	public static int stringIdLowerO0 = 2131886412;
	public static int stringIdLowerP0 = 2131886419;
	public static int stringIdLowerQ0 = 2131886420;
	public static int stringIdLowerR0 = 2131886421;
	public static int stringIdLowerS0 = 2131886422;
	public static int stringIdLowerT0 = 2131886424;
	public static int stringIdLowerU0 = 2131886425;
	public static int stringIdLowerV0 = 2131886427;
	public static int stringIdLowerW0 = 2131886434;
	public static int stringIdLowerX0 = 2131886435;
	/** Prompts and error of the hotswap QR code scanner. */
	public static int scanPrompt = com.pelvera.android.framework.R.string.hotswap_scan_prompt;
	/**
	 * Copied from the framework's R.string when StringIds loads, like scanPrompt; reassigning the
	 * field here leaves the framework constant as it was.
	 */
	public static int scanPromptForDevice = com.pelvera.android.framework.R.string.hotswap_scan_prompt_for_device;
	public static int scanFailedMessage = com.pelvera.android.framework.R.string.hotswap_scan_failed;
	/** Shown when an app is tapped while a download is running. */
	public static int downloadInProgress = com.pelvera.android.framework.R.string.hotswap_download_in_progress;
	/** Shown when all files of an app have been downloaded. */
	public static int DOWNLOAD_FINISHED = com.pelvera.android.framework.R.string.hotswap_download_finished;
		

	/** Pages, notifications and messages of the hotswap server. */
	public static int appNotRunning = com.pelvera.android.framework.R.string.hotswap_app_not_running;
	/**
	 * Each of these holds its own copy of one R.string constant; reassigning one field affects
	 * only code that reads it through StringIds.
	 */
	public static int closeWindow = com.pelvera.android.framework.R.string.hotswap_close_window;
	public static int connectionClosed = com.pelvera.android.framework.R.string.hotswap_connection_closed;
	public static int connectionClosedFromHost = com.pelvera.android.framework.R.string.hotswap_connection_closed_from_host;
	public static int fileNotFound = com.pelvera.android.framework.R.string.hotswap_file_not_found;
	public static int highPriorityChannelName = com.pelvera.android.framework.R.string.hotswap_high_priority_channel;
	public static int lowPriorityChannelName = com.pelvera.android.framework.R.string.hotswap_low_priority_channel;
	public static int insecureConnectionCompleted = com.pelvera.android.framework.R.string.hotswap_insecure_connection_completed;
	public static int internalServerError = com.pelvera.android.framework.R.string.hotswap_internal_server_error;
	public static int internetPermissionMissing = com.pelvera.android.framework.R.string.hotswap_internet_permission_missing;
	public static int notificationText = com.pelvera.android.framework.R.string.hotswap_notification_text;
	public static int portChanged = com.pelvera.android.framework.R.string.hotswap_port_changed;
	public static int sslCertificateNotTrusted = com.pelvera.android.framework.R.string.hotswap_ssl_certificate_not_trusted;
	public static int sslConnectionCompleted = com.pelvera.android.framework.R.string.hotswap_ssl_connection_completed;
	public static int sslErrorPlayServicesUnavailable = com.pelvera.android.framework.R.string.hotswap_ssl_error_play_services;
	public static int sslErrorUnknown = com.pelvera.android.framework.R.string.hotswap_ssl_error_unknown;
	public static int tlsHeaderError = com.pelvera.android.framework.R.string.hotswap_tls_header_error;
	public static int tlsHeaderErrorFromHost = com.pelvera.android.framework.R.string.hotswap_tls_header_error_from_host;
	/** Error dialog: title, the message for an error shown without text, and its OK button. */
	public static int error_title = com.pelvera.android.framework.ResStrings.error_title;
	/**
	 * A fixed hex literal, unlike the neighbouring fields that copy framework constants, so a
	 * change in those constants does not reach it.
	 */
	public static int error_silent = 0x7f1203d9;
	/** The message of an error that is shown to the user in the device's language. */
	public static int localizedError = com.pelvera.android.framework.R.string.localized_error;
	/**
	 * Also a fixed hex literal, one above error_silent.
	 */
	public static int CoreStr130 = 0x7f1203da;
}
