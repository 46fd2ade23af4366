/*
 * Orders RecordStore records case-insensitively by their text, decoded with the platform default
 * charset, returning only -1, 0 or 1 as RecordComparator expects.
 */
package com.jaltanex.templates;

import javax.microedition.rms.RecordComparator;

/**
 * Implements a compare() method for comparing RecordStore record names
 */
final class RecordNameComparator implements RecordComparator {
	
	public final int compare(byte[] b1, byte[] b2) {
		
		int result = 0;
		String name1 = new String(b1);
		String name2 = new String(b2);
		
		result = name1.toLowerCase().compareTo(name2.toLowerCase());
		if (result == 0) return(result);

		else if (result < 0) return(-1);
		else return(1);
	}
}
