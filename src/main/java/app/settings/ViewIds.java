/*
 * Holds public static int fields. Most are set from integer literals, and the last seven copy
 * constants from the framework library's R.id class when this class initialises. None is final, so
 * any code may reassign one and all readers see the change.
 */
package app.settings;

//	============= Identificadores de View´s ============
public abstract class ViewIds
{
	/**
	 * The literal values rise with the letter but skip numbers, e.g. viewIdJ 2131428028 then
	 * viewIdK 2131428030, so a neighbour's value does not give a new field's value.
	 */
	public static int viewIdA = 2131428016;
	public static int viewIdB = 2131428018;
	public static int viewIdC = 2131428020;
	public static int viewIdD = 2131428021;
	public static int viewIdE = 2131428022;
	public static int viewIdF = 2131428023;
	public static int viewIdG = 2131428025;
	public static int viewIdH = 2131428026;
	public static int viewIdI = 2131428027;
	public static int viewIdJ = 2131428028;
	public static int viewIdK = 2131428030;
	public static int viewIdL = 2131428031;
	public static int viewIdM = 2131428033;
	public static int viewIdN = 2131428035;
	public static int viewIdO = 2131428037;
	public static int viewIdP = 2131428039;
	public static int viewIdQ = 2131428041;
	public static int viewIdR = 2131428042;
	public static int viewIdS = 2131428043;		
	public static int viewIdT = 2131428044;
	public static int viewIdU = 2131428045;
	public static int viewIdV = 2131428046;
	public static int viewIdW = 2131428047;
	public static int viewIdX = 2131428049;
	public static int viewIdY = 2131428050;
	public static int viewIdZ = 2131428052;
	
	/**
	 * This group starts well below the uppercase one, viewIdLowerA 2131427417 against viewIdA
	 * 2131428016, while viewIdLowerA0 and viewIdLowerB0 sit above viewIdZ, so name order is not
	 * value order.
	 */
	public static int viewIdLowerA = 2131427417;
	public static int viewIdLowerB = 2131427519;
	public static int viewIdLowerC = 2131427572;
	public static int viewIdLowerD = 2131427573;
	public static int viewIdLowerE = 2131427574;
	public static int viewIdLowerF = 2131427725;
	public static int viewIdLowerG = 2131427726;
	public static int viewIdLowerH = 2131427727;
	public static int viewIdLowerI = 2131427728;
	public static int viewIdLowerJ = 2131427729;
	public static int viewIdLowerK = 2131427730;
	public static int viewIdLowerL = 2131427747;
	public static int viewIdLowerM = 2131427752;
	public static int viewIdLowerN = 2131427753;
	public static int viewIdLowerO = 2131427754;
	public static int viewIdLowerP = 2131427755;
	public static int viewIdLowerQ = 2131427757;
	public static int viewIdLowerR = 2131427758;
	public static int viewIdLowerS = 2131427794;
	public static int viewIdLowerT = 2131427795;
	public static int viewIdLowerU = 2131427944;
	public static int viewIdLowerV = 2131427945;
	public static int viewIdLowerW = 2131428009;
	public static int viewIdLowerX = 2131428013;
	public static int viewIdLowerY = 2131428014;
	public static int viewIdLowerZ = 2131428015;
	public static int viewIdLowerA0 = 2131428054;
	public static int viewIdLowerB0 = 2131428055;
	/** The camera preview of the hotswap QR code scanner. */
	public static int previewView = com.pelvera.android.framework.R.id.qr_preview_view;
	/** The views of an app in the hotswap app list. */
	public static int appIcon = com.pelvera.android.framework.R.id.hotswap_app_icon;
	/**
	 * Copied from R.id at class initialisation, like previewView and appIcon; assigning to these
	 * fields does not change the framework constants.
	 */
	public static int appTitle = com.pelvera.android.framework.R.id.hotswap_app_title;
	public static int currentFileProgress = com.pelvera.android.framework.R.id.hotswap_current_file_progress;
	public static int currentFileProgressLabel = com.pelvera.android.framework.R.id.hotswap_current_file_progress_label;
	public static int totalProgress = com.pelvera.android.framework.R.id.hotswap_total_progress;
	public static int totalProgressLabel = com.pelvera.android.framework.R.id.hotswap_total_progress_label;
}
