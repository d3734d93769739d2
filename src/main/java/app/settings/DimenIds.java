/*
 * Holds nine public static int fields set from integer literals; none is final, so any code may
 * overwrite them and every reader sees the latest value.
 */
package app.settings;

//	=============== Identificadores de Dimension´s ===============
public abstract class DimenIds
{
	public static int dimenIdA = 2131624009;
	public static int dimenIdB = 2131624010;
	public static int dimenIdC = 2131624011;
	
	public static int dimenIdD = 2131624012;
	public static int dimenIdE = 2131624013;
	
	public static int dimenIdF = 2131624014;
	public static int dimenIdG = 2131624015;
	public static int dimenIdH = 2131624016;
	
	public static int dimenIdI = 2131624017;
		
}
