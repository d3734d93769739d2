package app.settings;

//	=============== Identificadores de Drawable's ===============
public abstract class DrawableIds
{
	/**
	 * Not final, so callers read these at runtime rather than inlining a copy.
	 */
	public static int drawableIdA = 2131230950;
	public static int drawableIdB = 2131230951;
	public static int drawableIdC = 2131230952;
	public static int drawableIdD = 2131230953;
	public static int drawableIdE = 2131230954;
	public static int drawableIdF = 2131230955;
	/** The small icon of the hotswap server's notifications. */
	public static int notificationIcon = com.pelvera.android.framework.R.drawable.hotswap_notification_icon;
	/** The icon of an app in the hotswap list that has no icon of its own. */
	public static int defaultAppIcon = com.pelvera.android.framework.R.drawable.hotswap_default_app_icon;
}
