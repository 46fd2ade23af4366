/*
 * Stand-in for the JSR-75 PIM item: see PIM.
 */
package javax.microedition.pim;

public interface PIMItem {

	public static final int ATTR_NONE = 0;

	public String getString(int field, int index);

	public String[] getStringArray(int field, int index);

	public int countValues(int field);

	public int getAttributes(int field, int index);
}
