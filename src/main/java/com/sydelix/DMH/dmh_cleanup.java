package com.sydelix.DMH;

/**
 * A class used by the server to provide timed cleanup of a message box.
 * An instance of this class sets a timer to flush and close the box
 * after a fixed interval has elapsed.
*/
class dmh_cleanup implements HisTimeoutItf {
	DmhServer theServer;
  	String boxname;
  	HisTimer timer;

/**
 * Runs once the 600000 ms (ten minute) timer expires: flushes the box, closes it, then drops its
 * references.
 */
public void hisTimeout(Object data) throws Exception {
	theServer.flush(boxname);
  	theServer.close(this.boxname);
    
    timer = null;
  	theServer = null;
	boxname = null;
	}

public dmh_cleanup(DmhServer aTheServer, String aBoxname) {
	this.theServer = aTheServer;
  	this.boxname = aBoxname;
    
  	/*set timeout for the message box.*/
  	timer = new HisTimer(600000, this);
	}

} //EOF
