package com.sydelix.DMH;

/**
 * Local Dmh to send one message, and wait for a reason to continue 
 */
class dmh_msg implements DmhReceiveItf {
	String dest=null;
	String msg=null;
	String reply=null;

public dmh_msg() {}

public void dmhReceive(DmhClientItf dmhc,
   String amsg,
   String destbox,
   String replyto) {
  	// Fields are set under the lock before notify, so a thread waiting on this object sees all
  	// three.
  	synchronized(this) {
    	dest = destbox;
    	msg = amsg;
    	reply = replyto;
    	this.notify();
	}
}
}
//EOF
