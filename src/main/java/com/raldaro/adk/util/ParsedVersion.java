/*
 * Splits a dot-separated version string into a numeric part and a trailing text part per
 * component, and orders versions by those parts, with equals built on the same ordering.
 */
package com.raldaro.adk.util;

import java.util.Arrays;
import java.util.StringTokenizer;

public class ParsedVersion {
	protected int length; 
	protected int[] intComps;
	protected String[] strComps;
		
	public ParsedVersion(String text) {
		StringTokenizer tok = new StringTokenizer(text, ".");
		length = tok.countTokens();
		intComps = new int[length];
		strComps = new String[length];
		int position = 0;
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			int i = 0;
			while (i < token.length() && Character.isDigit(token.charAt(i)))
				i++;
			// A token like "3rc1" yields 3 and "rc1"; a token with no leading digits, like "beta",
			// keeps -1 and the whole token as text.
			if (i > 0) {
				try {
					intComps[position] = Integer.parseInt(token.substring(0, i));
				} catch (NumberFormatException ex) {
					// the number is too large to parse
					intComps[position] = -1;
				}
				if (i < token.length())
					strComps[position] = token.substring(i);
			} else {
				intComps[position] = -1;
				strComps[position] = token;
			}
			position++;
		}
	}
	
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(intComps);
        result = prime * result + length;
        result = prime * result + Arrays.hashCode(strComps);
        return result;
    }

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof ParsedVersion)) return false;
        ParsedVersion other = (ParsedVersion)obj;
        return compareTo(other) == 0;
    }

    public int compareTo(ParsedVersion pv) {
		int count = Math.min(this.length, pv.length);
		for (int i=0; i < count; ++i) {
			// Numeric parts sort before non-numeric ones (-1), so "1.2" precedes "1.beta"; two
			// non-numeric parts go straight to the text comparison.
			if (intComps[i] >=0) {
				if (pv.intComps[i] < 0) {
					return -1;
				} else if (intComps[i] < pv.intComps[i]) {
					return -1;
				} else if (intComps[i] > pv.intComps[i]) {
					return 1;
				}
			} else {
				if (pv.intComps[i] >= 0) {
					return 1;
				}
			}
			// A component without text sorts before one with text, so "1.2" precedes "1.2a".
			if (strComps[i] != null) {
				if (pv.strComps[i] == null) return 1;
				int cmp = strComps[i].compareTo(pv.strComps[i]);
				if (cmp != 0) return cmp;
			} else {
				if (pv.strComps[i] != null) return -1;
			}		
		}
		// With all shared components equal, the shorter version is smaller: "1.2" precedes
		// "1.2.0".
		if (pv.length > this.length)
			return -1;			
		else if (pv.length < this.length)
			return 1;			
		return 0;			
	}
}
