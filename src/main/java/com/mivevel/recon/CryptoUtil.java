/*
 * Makes random alphanumeric keys and encodes a string against such a key. The encoder XORs each
 * code point of the input with a value taken from the key, cycling through the key, and writes
 * ASCII results as two lowercase hex digits. Results for non-ASCII input are written as '&'
 * followed by two characters chosen from a second table.
 */
package com.mivevel.recon;

import java.security.SecureRandom;

class CryptoUtil {

    /*
     * Generate random key of long ‘length’ using the digits i.e “0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz”. 
     * Use java.security.SecureRandom to pick each character of the key.
     * return type : String
     */
    protected static String generateRandonKey(int length) { 
        // There are 62 symbols, and SecureRandom picks each position on its own; a length of zero
        // gives an empty key, and a negative length makes the StringBuilder constructor throw
        // NegativeArraySizeException.
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rand = new SecureRandom();	
        StringBuilder sb = new StringBuilder(length);
        for( int i = 0; i < length; i++ ) 
            sb.append( chars.charAt( rand.nextInt(chars.length()) ) );

        return sb.toString();
    }

    protected static String getEncryptedKeyAndSignals(String key, String plain) {
        final String aBase16digitsForAscii = "0123456789abcdef";
        final String aBase16digitsForNonAscii = "#$%,-.0123456789:;<=>@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a9\u00ae\u00b5\u00b6\u00c0\u00c1\u00c2\u00c3\u00c4\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff\u0100\u0101\u0102\u0103\u0106\u0107\u0108\u0109\u010a\u010b\u010c" +
                "\u010d\u010e\u0110\u0112\u0113\u0114\u0115\u011c\u011d\u011e\u011f\u0120\u0121\u0124\u0125\u0134\u0135\u0139\u013a\u0143\u0144\u0147\u0148\u014e\u014f\u0150\u0151\u0152\u0153\u0154\u0155\u0158\u0159\u015a\u015b\u015c\u015d\u0164\u0165\u0166\u0167\u0168\u0169\u016a\u016b\u016c\u016d\u0170\u0171\u0174\u0175\u0176\u0177\u0179\u017a\u017b\u017c\u017d\u017e\u0182\u0183\u0186\u018b\u018c\u018e\u018f\u0190\u019c\u019f\u01a9\u01b1\u01b5\u01b6\u01cd\u01ce\u01cf\u01d0\u01d1\u01d2\u01d3\u01d4\u0232\u0233\u0238\u0239\u0298\u029e\u0386\u0388\u0389\u038a\u038c\u038f\u0394\u0398\u039b\u03a0\u03a6\u03a8\u03a9\u03b1\u03b2\u03b3\u03b4\u04ea\u0404\u023b\u023c";
        StringBuilder cipherBuilder = new StringBuilder();
        int keyCode, plainCode, cipherCode, keyIndex = 0;
        int keyLength = key.length();
        for (int i=0; i<plain.length(); i+=1) {
            // Masking with 10 keeps only bits 1 and 3, so keyCode is always 0, 2, 8 or 10. For
            // example, key character 'k' (107) gives 10, and plain 'a' (97) XOR 10 is 107, written
            // as "6b".
            keyCode = key.codePointAt(keyIndex)&10;
            plainCode = plain.codePointAt(i);
            cipherCode = plainCode^keyCode;
            // The key index wraps to zero at the key length, so a short key is reused across a
            // longer input.
            keyIndex+=1;
            if (keyIndex == keyLength) keyIndex = 0;
            // non-ASCII code points are escaped with '&' followed by two digits from the extended table
            if (plain.codePointAt(i) > 127) {
                cipherBuilder.append("&");
                // The high byte and then the low byte of the XOR result each pick one character
                // from the extended table.
                cipherBuilder.append(aBase16digitsForNonAscii.charAt((cipherCode >> 8) & 255));
                cipherBuilder.append(aBase16digitsForNonAscii.charAt((cipherCode) & 255));
            } else {
                cipherBuilder.append(aBase16digitsForAscii.charAt((cipherCode >> 4) & 15));
                cipherBuilder.append(aBase16digitsForAscii.charAt(cipherCode & 15));
            }
        }
        return cipherBuilder.toString();
    }
}
