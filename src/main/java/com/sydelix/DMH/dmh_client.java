package com.sydelix.DMH;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Per client data.
*/
class dmh_client {
	String id;
  	Socket sock;
  	Thread listener;
	int state;
  	int mh_count;
  	int dp_rpc_rc;
  	String dp_rpc;

public dmh_client(Socket aSock) {
	this.sock = aSock;
    if (aSock != null) {
      InetAddress rem = aSock.getInetAddress();
  	  // use only the smallest part of the name before the
  	  // first period should be sufficient and unique?
      try {
        String name = rem.getHostName().toLowerCase();
        int i = name.indexOf(".");
        // The host name is cut at its first dot only if that dot comes after index 2 and the name
        // starts with a letter, so a dotted address stays whole. Example: Host.example.com on port
        // 5000 gives host_5000.
        if (i > 2 && Character.isLetter(name.charAt(0))) {
          name = name.substring(0, i);
          }
  	    this.id = name+"_"+aSock.getPort();
      } catch(Exception ex) {
  	    this.id = rem.getHostAddress()+"_"+aSock.getPort();
  	  }
  	  for (int i=this.id.indexOf('.'); i>0; i=this.id.indexOf('.')) {
  	  	String head = this.id.substring(0,i);
  	  	String tail = this.id.substring(i+1);
  	  	this.id = head+"_"+tail;
        }
    } else this.id = DmhServer.server_id;
  	this.listener = null;
	this.state = 0;
  	this.mh_count = 0;
  	this.dp_rpc_rc = 0;
  	this.dp_rpc = "";
}

/**
 * Allow the client object to go away.
 */
protected void finalize() throws IOException {
	if (this.sock != null) {
  		this.sock.close();
    	}
  	this.id = null;
  	if (this.listener != null) {
		this.listener = null;
      	}
}

}
//EOF
