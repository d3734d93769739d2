/*
 * A Vector used as a stack of expressions whose top is the last element; peek and pop return null
 * instead of failing when it is empty.
 */
package vbs.runtime;

import java.util.Vector;

public class ExpressionStack extends Vector
{
	public void copyTo(Vector targetStack)
	{
		// Replaces the target's contents, keeping bottom-to-top order.
		targetStack.removeAllElements();

		for (int iIndex = 0 ; iIndex < this.size() ; iIndex++)
		{
			targetStack.addElement((Expression)this.elementAt(iIndex));
		}
	}
	
	public Expression peek()
	{
		if (this.size() > 0)
		{
			return (Expression)this.elementAt(this.size() -1);
		}
		
		return null;
	}
	
	public Expression pop()
	{
		if (this.size() == 0)
		{
			return null;
		}
		
		Expression result = (Expression)this.elementAt(this.size() -1);
		
		this.removeElementAt(this.size() -1);
		
		return result;
	}
	
	public void push(Expression obj)
	{
		this.addElement(obj);		
	}	
}
