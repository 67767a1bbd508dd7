/*
 * Turns each character into two uppercase hex digits and back, first XOR-ing it with the key's
 * characters in turn. encode and decode pick key characters by the same index, so decode(encode(s,
 * k), k) gives back s when every character and key character is below 256; main checks that round
 * trip without a key.
 */
package com.sydelix.DMH;

/**
 * translate to/from ASCII.  Translation is into hex strings
 * (two hex characters per byte).
 * 
 */

public class Dcc {
    /*
     * return the Hex character (0-9,A-F) for the lower nibble
     * of a byte
     */
    public static char byte2Hex(final int ii) {
	final char chars[] = {'0','1','2','3','4','5','6','7',
	    '8','9','A','B','C','D','E','F'};
	// Only the low four bits choose the digit, so byte2Hex(0x4A) gives 'A'.
	return chars[0xf & ii];
    }

    public static int hex2int(final char cc) {
	if (cc >= '0' && cc <= '9') return (cc-'0');
	if (cc >= 'A' && cc <= 'F') return (cc-'A'+10);
	if (cc >= 'a' && cc <= 'f') return (cc-'a'+10);
	// Any other character counts as 0, so bad hex decodes without an error.
	return 0;
    }
	

    static public String decode(final String ss) {
	return decode (ss, "");
    }

    static public String decode(final String ss, final String key) {
	final int klen = key.length();
	// Two hex digits make one character, and an odd last digit is ignored: "414" decodes to "A".
	final int len = ss.length()/2;
	final StringBuffer result = new StringBuffer(len);
	for (int ii = 0; ii < len; ++ii) {
	    final char cc1 = ss.charAt(2*ii);
	    final char cc2 = ss.charAt(2*ii+1);
	    final int coded = hex2int(cc1)*0x10 + hex2int(cc2);
	    // an empty key leaves the characters unchanged
	    final char keyChar = klen == 0 ? 0 : key.charAt(ii % klen);
	    result.append((char)(coded ^ keyChar));
	}
	return result.toString();
    }


    static public String encode(final String ss) {
	return encode (ss, "");
    }

    static public String encode(final String ss, final String key) {
	final int klen = key.length();
	final int len = ss.length();
	final StringBuffer result = new StringBuffer(2*len);
	for (int ii = 0; ii < len; ++ii) {
	    // an empty key leaves the characters unchanged
	    final char keyChar = klen == 0 ? 0 : key.charAt(ii % klen);
	    final int coded = ss.charAt(ii) ^ keyChar;
	    // High nibble first, then the low one: 'A' (0x41) becomes "41".
	    result.append(byte2Hex(coded >> 4));
	    result.append(byte2Hex(coded));
	}
	return result.toString();
    }


    public static void main(String argv[]) {
	final String words[] = { "admin", "PokeyJoe", "Smart123" };
	for (final String word : words) {
	    final String encoded = encode(word);
	    final String decoded = decode(encoded);
	    System.out.println(word+"|"+encoded+"|"+decoded+"|");
	    if (!word.equals(decoded)) {
		System.out.println("encode/decode error");
	    }
	}
    }
}
