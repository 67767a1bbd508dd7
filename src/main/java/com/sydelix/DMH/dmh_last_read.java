package com.sydelix.DMH;

/**
 * Data of the last message read.
 */
class dmh_last_read {
  	/**
  	 * Plain holder with no constructor; fields stay null until assigned.
  	 */
  	String client_id;
  	String data;
  	String replyto;
    
}
//EOF
