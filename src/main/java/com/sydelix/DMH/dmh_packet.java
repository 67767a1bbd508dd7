package com.sydelix.DMH;

/**
 * A packet in the chain
*/
class dmh_packet {
	/**
	 * No constructor: token starts at 0 and data at null.
	 */
	byte token;
  	String data;
    
}
//EOF
