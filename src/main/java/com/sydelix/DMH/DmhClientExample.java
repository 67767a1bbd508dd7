/*
 * Uses each kind of call once: an armed receiver, puts with and without a reply box, a transaction
 * with the server's DMH box, a count and the status report.
 */
package com.sydelix.DMH;

/**
 * Example client: connects to a DMH server, receives two messages put
 * to its own box, asks the server's DMH box for an echo and shows the
 * box's counts and the server status.
 * usage: DmhClientExample [<host> [<group>]]
 */
public class DmhClientExample implements DmhReceiveItf
{
	public void dmhReceive(DmhClientItf dmh, String data, String box, String replyto) throws Exception
	{ System.out.println("received in "+box+": "+data+" (reply box: "+replyto+")");
	  // Re-arming is needed after each message, because a delivery ends the receive.
	  dmh.whenMsgAgain();
	}

	public static void main(String args[]) throws Exception
	{ DmhClient dmh = new DmhClient();
	  // The defaults are localhost and group mbx, which maps to port 17907.
	  String group = dmh.init(args.length>=1 ? args[0] : "localhost", args.length>=2 ? args[1] : "mbx");
	  System.out.println("connected to group "+group+" as "+dmh.getClientID());
	  dmh.whenMsg("EXAMPLE", new DmhClientExample());
	  dmh.put("EXAMPLE", "first message");
	  dmh.putr("EXAMPLE", "EXAMPLE_REPLY", "second message");
	  System.out.println("DMH answers: "+dmh.doXact("DMH", "echo hello from the example"));
	  int [] c = dmh.count("EXAMPLE");
	  System.out.println("EXAMPLE: "+c[0]+" received, "+c[1]+" delivered, "+c[2]+" waiting");
	  System.out.println("server status:\n"+dmh.serverStatus());
	  dmh.disconnect();
	}
}
