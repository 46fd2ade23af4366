package com.jaltanex.templates;

import javax.microedition.rms.RecordComparator;

/**
 * Implements a compare() method for comparing RecordStore record names
 */
final class RecordNameComparator implements RecordComparator {
	
	public final int compare(byte[] b1, byte[] b2) {
		
		int result = 0;
		int a = 0;
		String arr1 = new String(b1);
		String arr2 = new String(b2);
		
		// The comparison ignores case, and the result is normalised to -1, 0 or 1.
		result = arr1.toLowerCase().compareTo(arr2.toLowerCase());
		if (result == a) return(result);

		else if (result < a) return(-1);
		else return(1);
	}
}
