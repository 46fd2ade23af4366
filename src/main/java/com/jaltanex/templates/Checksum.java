package com.jaltanex.templates;

/**
 * Generates a checksum of at least five digits from a string
 */
public final class Checksum {
    
    public static String checksum(String number) {
    
        if (number == null) return(null);
        
        String result = "";
        long runner = 0;
        
        // get up to the first 5 and last 5 characters
		String parsedNumber = number; 
		// Strings longer than 10 characters use only their first 5 and last 5 characters.
		if (number.length() > 10) parsedNumber = number.substring(0, 5) + number.substring(number.length() - 5, number.length());
		
		// get intermediate value
		int i = 0;
		do {
			runner += (long) parsedNumber.charAt(i);
			i++;
		} while (i < parsedNumber.length());
    	// The sum of the character codes times 5 plus 5177. For "12" this is (49 + 50) * 5 + 5177
    	// = 5672, padded to "05672".
    	runner = (runner * 5L) + 5177L;
    	
    	// get the final checksum as a string
    	result = Long.toString(runner);
    	if (result.length() < 5) {
    		int l = 5 - result.length();
    		for (int j = 0 ; j < l; j++) result = "0" + result;
    	}
    	return(result);
    }
}
