/*
 * Looks up the local host once, when the class loads, and keeps the address and a short name in
 * public static fields; the name is empty if the lookup fails, and toString returns it.
 */
package com.sydelix.DMH;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * find the hostname
 * 
 */

public class Hostname {
    public static InetAddress myIP;
    public static String hostname;

    public Hostname() {
    }

    public String toString() {
	return hostname;
    }
    
    static {
	try {
	    myIP = InetAddress.getLocalHost();
	    hostname = myIP.getHostName();
	    // Skipped when the name is only the numeric address, which must stay whole; otherwise
	    // alpha.beta is cut to alpha.
	    if (hostname.compareTo(myIP.getHostAddress()) != 0) {
		final int idot = hostname.indexOf(".");
		if (idot > -1)  hostname = hostname.substring(0, idot);
	    }
	    }
	catch (UnknownHostException e) {
	    hostname = "";
	}
    }
}
