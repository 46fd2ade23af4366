package com.jaltanex.templates;

import java.util.Vector;

/**
 * Sorts a Vector of Contact objects or raw template strings by their lower-case text
 */
public final class TemplateSorter {

	// true when the Vector holds Strings rather than Contact objects
	public static boolean rawStrings = false;
	/**
	 * These fields are shared statically, so rawStrings must be set before every sort.
	 */
	private static Contact pivot = null;
	
	/**
	 * Sorts the contact data passed to it using the Quicksort algorithm
	 */
	public static Vector sort(Vector contacts) {
		quickSort(contacts, 0, contacts.size() - 1);
		return(contacts);
	}
		
	/**
	 * Containing method for quicksort
	 * @param c Vector containing Contact objects or Strings
	 * @param left Left index (initially 0)
	 * @param right Right index (initially c.size() - 1)
	 */
	private static void quickSort(Vector c, int left, int right) {
		
		int index;
		// Recurses on the left part and loops on the right part, so recursion depth grows only
		// with the left partitions.
		while (true) {
			if (right > left) {
				index = partition(c, left, right);
				quickSort(c, left, index - 1);
				left = index + 1;
			}
			else break;
		}
	}	
	
	/**
	 * Partitions the range around its leftmost element
	 * @param c Vector of Contact objects or Strings
	 * @param left Left index
	 * @param right Right index
	 * @return Final index of the pivot
	 */
	private static int partition(Vector c, int left, int right) {
		
		int store = left;
		String pivotName = "";
		String s = "";
		
		// the leftmost element is the pivot
		if (!rawStrings) {
			pivot = (Contact) c.elementAt(left);
			pivotName = pivot.name;
		}
		
		// this version of the method is specifically used by templates
		else {
			pivotName = (String) c.elementAt(left);
		}
		
		// move every element that sorts before the pivot to the left part
		for (int i = left + 1; i <= right; i++) {
			
			if (!rawStrings) s = ((Contact) c.elementAt(i)).name;
			else s = (String) c.elementAt(i);
			
			// compare the character codes in turn; an empty text sorts first
			String p = pivotName.toLowerCase();
			String a = s.toLowerCase();
			int p1 = p.compareTo(a);
			// The pivot sorts after this element, so the element moves into the left part.
			if (p1 > 0) {
				store++;
				swap(c, store, i);
			}
		}
		// Puts the pivot between the two parts, at its final position.
		swap(c, left, store);
		return(store);
	}

	// swap values at indices a and b in the Vector
	private static void swap(Vector c, int a, int b) {
		
		try {
			Object temp = c.elementAt(a);
			c.setElementAt(c.elementAt(b), a);
			c.setElementAt(temp, b);
		}
		catch (Exception e) { }
	}
}
