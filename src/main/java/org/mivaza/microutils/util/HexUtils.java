/*
 * Turns a hex string into bytes, two digits per byte; an odd length returns null, and a non-hex
 * pair throws NumberFormatException.
 */
package org.mivaza.microutils.util;

public class HexUtils {
	
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        if ( len % 2 != 0 ) {
        	return null;
        }
        
        byte[] data = new byte[len / 2];
        for ( int i = 0; i < len; i += 2 ) {
            data[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
        
        return data;
    }	
}
