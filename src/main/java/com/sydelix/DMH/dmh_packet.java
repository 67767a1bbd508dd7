package com.sydelix.DMH;

/**
 * A packet in the chain
*/
class dmh_packet {
	byte token;
  	String data;
    
}
//EOF
