package com.sydelix.DMH;

/**
 * Data of the last message read.
 */
class dmh_last_read {
  	String client_id;
  	String data;
  	String replyto;
    
}
//EOF
