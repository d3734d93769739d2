/*
 * Holds a name and a list of distinct integers in insertion order; addValue skips values already
 * present.
 */
package vbs.runtime;

public class NamedIntSet {
  public String name;
  public java.util.List values;
  public NamedIntSet(String name)	{
    this.name = name;
    values = new java.util.ArrayList();
  }
  public void addValue(int val)	{
    Integer value = new Integer(val);
    if (!(values.contains(value)))
      values.add(value);
  }

  public boolean containsValue(int val)	{
    Integer value = new Integer(val);
    return values.contains(value);
  }

  public void removeValue(int val)	{
    Integer value = new Integer(val);
    // remove receives an Integer, so it removes by value rather than by index; because duplicates
    // are never added, one call clears the value.
    if ((values.contains(value)))
      values.remove(value);
  }

  public String getName() {
    return name;
  }
}
