/*
 * Holds one public, static, non-final int set from a literal.
 */
package app.settings;

//	=============== Identificadores de Style´s ===============
public abstract class StyleIds
{
	public static int styleIdMain = 2131820566;
		
}
