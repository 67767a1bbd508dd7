/*
 * Runs a mailbox message hub over TCP. An accepting thread turns each socket into a client record
 * with its own receive thread, which reads packets and passes their Tcl-style command text to
 * tcl_eval. Posted messages wait in named queues in mh_msgs. A client waiting on boxes is recorded
 * both in mh_waitclient (box to client) and in mh_waitboxes (client id to its box list), and the
 * next post to any of those boxes is pushed to it straight away, dropping its whole registration.
 * Messages for the server's own record go through a one-slot hand-off to a dedicated server
 * thread. init must come first, and shutdown tears down sockets, threads and then queues in that
 * order.
 */
package com.sydelix.DMH;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Acts both as the hub and as a client of itself. Its single run method serves three kinds of
 * thread (accepting, server and per-client receive), which it tells apart by thread identity.
 */
public class DmhServer extends DmhClient
                implements DmhServerItf, Runnable, DmhReceiveItf 
{					static final int    DMH_MAGIC  = 0xABC0BEEF;
					/**
					 * Key of the server's own entry in dmh_clients. Close and kill requests naming
					 * it are refused, and ping and identify requests naming it are answered
					 * locally.
					 */
					static final String server_id  = "__me__";
					DmhLostClientItf    app_lost_client   = null;   // application callback for failed clients 
					DmhReceiveItf       traceReceive      = null;   // application callback for trace messages
	/**
	 * Volatile because the accepting thread polls it in its loop while shutdown sets it to null
	 * from another thread.
	 */
	volatile	ServerSocket 	            serversocket; 		        // socket that accepts connections for this server
	          Hashtable<String,String>  mh_alias             = new Hashtable<String,String>();
					/**
					 * The three counters are updated under synchronized(this). The status report
					 * shows mh_msgs_in minus mh_msgs_out as the pending total.
					 */
					int                 mh_msgs_in;
					int                 mh_msgs_out;
					int                 mh_msgs_Qed;
	          String                    mh_statwin_stat; // accumulated mh_stat_args text
	          /**
	           * Last message taken from each box, keyed by box name. It is filled by mh_clientget
	           * and mh_msg_send_to_client and read by lastRead.
	           */
	          Hashtable<String, dmh_last_read> mh_last_read = new Hashtable<String, dmh_last_read>();
					Hashtable<String, dmhQ> mh_msgs;
	          String                    mh_trace_box;
	          /**
	           * mh_waitclient and mh_waitboxes are kept in step. Where both are held, mh_waitboxes
	           * is always locked first.
	           */
	          Hashtable<String,dmh_client> mh_waitclient = new Hashtable<String,dmh_client>();
	          Hashtable<String,String []>  mh_waitboxes  = new Hashtable<String,String[]>();
	          Hashtable<String, dmh_client> dmh_clients; // connected clients by id
					Thread              the_server;
					/**
					 * Used only as a monitor. Under it, server_msg and server_destbox form a
					 * one-message slot that mh_msg_send_to_client fills and the server thread
					 * empties.
					 */
					String              server_flag;
					String              server_destbox;
					dmhQmsg             server_msg;
	          dmh_client          server_dc;  // DMH server client to self 
	          SimpleDateFormat    dateformat;
  				/**
  				 * Seconds that dp_RPC waits for a reply; the default 8 becomes wait(8000).
  				 */
  				int                 rpc_timeout;

	public DmhServer( ) 
	 {
		mh_waitclient             = new Hashtable<String,dmh_client>();
		dmh_clients               = new Hashtable<String,dmh_client>();
		mh_msgs_Qed   = 0;
		mh_msgs_out   = 0;
		mh_msgs_in    = 0;
		mh_msgs       = new Hashtable<String, dmhQ>();
		mh_trace_box  = "TRACE";
		server_flag   = "";
		server_destbox= "";
		server_msg    = null;
		dateformat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    mh_statwin_stat = "";
	    rpc_timeout = 8;
		setDescription( " (DMH server) (java port)" );
	}
	
	/**
	 * The greeting line is written before the record is registered. The state field moves 4, 6, 7
	 * as the steps complete. The map entry and dc.listener are both set before the thread starts,
	 * because run finds the record by matching its own thread against dc.listener. A thread
	 * started earlier would find no record and exit at once.
	 */
	void dmh_client_add(Socket s)
	{ dmh_client dc = new dmh_client(s);
	  try 
		 { dc.state = 4;
		   s.setTcpNoDelay(true);
		   // One hour in milliseconds; socket reads blocked longer than that raise a timeout
		   // exception.
		   s.setSoTimeout(3600000);
		   s.setReceiveBufferSize(32000);
		   s.setSendBufferSize(32000);
		   byte [] msgdata = "Connection accepted\n".getBytes();
		   if ((tracebits & 2)!=0)
		      trace("New client acceptance message being sent");
		   ByteArrayOutputStream data = new ByteArrayOutputStream(msgdata.length);
		   data.write(msgdata, 0, msgdata.length);
		   OutputStream out= s.getOutputStream();
		   data.writeTo(out);
		   out.flush();
		   if ((tracebits & 2)!= 0)
		      trace("client acceptance message sent");
		   dc.state = 6;
		   synchronized(dmh_clients)
		   { dmh_clients.put(dc.id,dc);
		   }
		   dc.listener = new Thread(this, dc.id);
		   dc.listener.start();
		   dc.state = 7;
		 } 
		catch (Exception e)
		 { bgerror(e, "during acceptance of new client");
		   try {s.close();} catch (Exception e2) {};
		   synchronized(dmh_clients)
		   { dmh_clients.remove(dc.id);
		     dc=null;
		   }
		 }
	   }
	
 	/**
 	 * Linear scan under the dmh_clients lock. run uses it to find the record belonging to a
 	 * receive thread.
 	 */
 	dmh_client dmh_client_by_thread(Thread t)
 	{ synchronized (dmh_clients)
		 { Enumeration<dmh_client>  el=dmh_clients.elements();
		   dmh_client dc;
		   while( el.hasMoreElements() )
		  { dc = el.nextElement();
		    if (dc.listener==t)
		       return dc;
		  } 
		}
	  return null;
	}
	
	
    /**
     * Returns rc 1 with a message by default. A found client is first sent an async
     * dp_CloseRPCFile and then dropped through lost_client, after which rc 0 with an empty result
     * is returned.
     */
    tcl_result dmh_close(String id)
	{ tcl_result tr = new tcl_result();
	  tr.rc = 1;
	  tr.result = "client identified by \""+id+"\" not found";
	  if (server_id.equals(id))
	     { tr.result = "cannot disconnect the DMH server";
	       return tr;
	     }
	  dmh_client dc;
	  synchronized(dmh_clients)
	  	  { dc = dmh_clients.get(id);
	      }
	  if (dc==null) return tr;
	  dp_RDO(dc, "dp_CloseRPCFile");
	  lost_client(dc,false);
	  tr.rc     = 0;
	  tr.result = "";
	  return tr; 
	}

	/**
	 * A read failure ends the client unless lost_client already marked it (state 8). A processing
	 * failure is only logged, and the connection stays up.
	 */
	void  do_one_packet(dmh_client dc)
	{ dmh_packet dp;
	  try 
	     { dp = packet_read(dc.sock);
    	 } 
	  catch (Exception e)
	    { bgerror(e, "DMH receiving ending after read exception");
		  if (dc.state != 8)
		     lost_client(dc,false);
		  return;
		}
	  try 
	    { packet_process(dc, dp);
	    }
	  catch (Exception e)
	    { bgerror(e, "during processing of received message");
	    }
	}
	
	/**
	 * Keeps the name as groupname and listens on the port that name_to_socket gives for it.
	 */
	public synchronized String  init(String name) throws Exception						  
	{ groupname = name;
	  return init(name_to_socket(name));
	}
	
	public synchronized String  init(int port) throws Exception						  
	{ return init(null, port);
	}

	/**
	 * Throws if a listening socket already exists. An empty or null host binds all interfaces and
	 * reports the local host name, while a given host binds only that address. Example: port 5555
	 * on host alpha yields group "alpha:5555" and id_root "JC!alpha!__me__!". The server's own
	 * record has a null socket and state 7.
	 */
	@Override
	public synchronized String init(String host, int port) throws Exception
	{ String err_preamble = "DMH server setup failed: ";

	  if (serversocket!=null)
	  { IOException e = new IOException(err_preamble+"dmh already initialized");
        bgerror(e,"");
        throw e;
	  }

	  // shutdown sets these maps to null, so they are re-created here to allow a later init.
	  if (mh_msgs==null) mh_msgs = new Hashtable<String , dmhQ >();
	  if (mh_last_read==null) mh_last_read = new Hashtable<String, dmh_last_read>();
	  if (groupname==null) groupname = Integer.toString(port);

	  int bind_to_host = 0;
	  if (host==null || host.equals(""))
	     host = (new Hostname()).toString();
	  else bind_to_host = 1;
	  int newlistenSize = 25;

	  if (bind_to_host != 0)
		 { InetAddress hostaddr = InetAddress.getByName(host);
		   serversocket = new ServerSocket(port, newlistenSize, hostaddr);
		 }
	  else serversocket = new ServerSocket(port, newlistenSize);
      // Accept timeouts surface as IOException in the accepting loop, which logs them and keeps
      // accepting.
      serversocket.setSoTimeout(3600000);
	  group = host+":"+port;
	  ClientID = server_id;
	  if (listener==null)
	  { listener = new Thread(this, "socket listener");
	    listener.start();
	  }
	  server_dc = new dmh_client(null);
	  server_dc.state = 7;
	  state = 7;
	  count_in = 0;
	  id_root = "JC!"+host+"!"+server_id+"!";
	  if ((tracebits & 0x10)==0x10)
		  trace("Assigning unique id root="+id_root);
	  dmh_clients.put(server_id,server_dc);
	  if (the_server==null)
	     { the_server = new Thread(this, "the_server");
	       the_server.start();
	     }
	  setDescription( " (DMH server "+group+") (java port)" );
	  return group;
	}

	/**
	 * Runs at most once per record: the state 8 check and set happen under the record's lock.
	 * Clearing dc.listener and closing the socket both end the client's receive loop in run. The
	 * application callback runs outside every lock.
	 */
	void lost_client( dmh_client dc, boolean shutting_down )
	{ synchronized(dc)
	   { if (dc.state == 8)
	        return;
	     dc.listener = null;
	     dc.state = 8;
	   }
	  synchronized ( dmh_clients )
	  { dmh_clients.remove(dc.id);
	  }
	  if (app_lost_client!=null)
	   { if ((tracebits & 0x10) !=0)
	        trace("application DMHLostClient() being called for "+dc.id);
	     app_lost_client.dmhLostClient(this, dc.id, shutting_down);
	   } else   
	     if((tracebits & 0x10) != 0)
	          trace("no DMHLostClient() registered, lost client "+dc.id);
	  synchronized(dc)
	   { if (dc.sock!=null)
	       { try
	           { dc.sock.close();
	           }
	         catch (Exception e){};
		     dc.sock=null;
	       }
	     // Fails any dp_RPC still waiting on this client: it wakes with rc 1 and result "TIMEOUT".
	     dc.dp_rpc_rc  = 1;
	     dc.dp_rpc     = "TIMEOUT";
	     dc.notify();
 	  
		 synchronized(mh_waitboxes)	
	     { mh_waitboxes.remove(dc.id);
	     }

	     synchronized(mh_waitclient)
	     { String box;
	       Enumeration <String> e1 = mh_waitclient.keys();
	       // Matching boxes are gathered in one pass and removed afterwards, so the key
	       // enumeration is not walked while the table changes.
	       Vector<String> el = new Vector<String>();
	       while (e1.hasMoreElements())
		     { box=e1.nextElement();
	           if (mh_waitclient.get(box)==dc)
	              el.add(box);
	         }
		   int l = el.size();
		   for(int i=0;i<l;i++)
		   { mh_waitclient.remove(el.get(i));
		   }
		 }
	 }
	}
	
	/**
	 * Removes the local whenmsg entry and any client wait on the box. The queue and its last-read
	 * entry are deleted only when mh_count()[2] is zero, so a box that still holds messages
	 * survives a close.
	 */
	@Override
	public void close(String boxname) throws Exception
	{ check_connection();
	  check_boxname(boxname);
	  dmhQ dmhq;
	  boxname = mh_filterbox(boxname);
	  synchronized(mhc_whenmsg)
	  { mhc_whenmsg.remove(boxname);
	  }
	  mh_anyclientunreceive(boxname);
	  synchronized(mh_msgs)
	  { dmhq = mh_msgs.get(boxname);
	  }
	  if (dmhq==null)		
	      return;
	  if (dmhq.mh_count()[2]==0)
	  { synchronized(mh_msgs)
	      { mh_msgs.remove(boxname);
		  }
		synchronized(mh_last_read)
		  { mh_last_read.remove(boxname);
		  }
		}
	}

	/**
	 * Drops the box's waiting client, then rebuilds that client's box list without the box.
	 * Example: list {A,B,A} with box A counts k=1 and stores {B}. An empty array is stored when
	 * nothing remains, which the status report lists as "no whenmsg pending".
	 */
	void  mh_anyclientunreceive( String boxname )
	{ dmh_client dc;
	
	  synchronized(mh_waitclient) 
	  { dc = mh_waitclient.get(boxname);	
	    if (dc==null) return;
	    mh_waitclient.remove(boxname);
	  }
	
	  synchronized(mh_waitboxes) 
	  { String [] s = mh_waitboxes.get(dc.id); 
	    if (s==null) return;
	    mh_waitboxes.remove(dc.id);
	    int l = s.length;
	    int k = l;
	    for(int i=0; i<l; i++)
		   { if (s[i].equals(boxname)) k--; } 
	    String [] newlist = new String[k];
	    k = 0;
	    for(int i=0; i<l; i++)
		   { if (!(s[i].equals(boxname)))
		    	     newlist[k++] = s[i];
		   } 
	    mh_waitboxes.put(dc.id,newlist);
	    return;
	  }
	}
	
	/**
	 * Returns 1 only for a name that filters to "" or that mh_msgqueue_new rejects. With
	 * make_sure_exists, a missing box is created empty and nothing is flushed.
	 */
	int mh_box_flush(String boxname, boolean make_sure_exists )
	{ dmhQ dmhq;

	  boxname = mh_filterbox( boxname );
	  if (boxname.equals("")) return 1;  // fail for {} or NULL mailbox names
	  synchronized( mh_msgs )
	  { dmhq = mh_msgs.get(boxname);
      }
	  if (dmhq==null && make_sure_exists)
		 { dmhq = mh_msgqueue_new(boxname);
		   if (dmhq==null) return 1;
		   return 0;
		 }
	  if (dmhq==null) return 0;  // no such box, nothing to flush
	  int rc = dmhq.flush();
	  // The value returned by flush is added to the outbound counter.
	  synchronized(this) { mh_msgs_out += rc;}
	  return 0;
	}

	/**
	 * Returns 0 when the queue exists or was created, and 1 when the name breaks the naming rules
	 * of mh_msgqueue_new.
	 */
	int mh_box_open(String boxname)  
	{ dmhQ dmhq;
	  boxname = mh_filterbox(boxname);
	  if (boxname.equals("")) return 1;  // fail for {} or NULL mailbox names
	  synchronized(mh_msgs)
	  { dmhq = mh_msgs.get(boxname);
      }      
	  if (dmhq==null)
	     { dmhq = mh_msgqueue_new(boxname);
	     }
      if (dmhq==null)
         return 1;
      else return 0;
	}

	/**
	 * For the server it answers with its own description. For a client it runs a script on that
	 * client through a blocking dp_RPC, which reports host, program and arguments, plus the
	 * display when DISPLAY is set.
	 */
	tcl_result  mh_client_id(String client_name) throws Exception
	{ tcl_result tr = new tcl_result();
	  tr.rc=0;
	  if (client_name.equals(server_id))
	     { tr.result=" (DMH server "+group+") (java port)";
	       return tr;
	     }
	  dmh_client dc;
	  synchronized(dmh_clients)
	  { dc = dmh_clients.get(client_name);
	  }
	  if (dc==null)
	     { tr.rc=1;
	       tr.result="Client identified by \""+client_name+"\" not found.";
	       return tr;
	     }
	  String cmd="if { [info exists env(DISPLAY)] } {\n       return  \"[dp_hostname]:$argv0 $argv on $env(DISPLAY)\" } else { return \"[dp_hostname]:$argv0 $argv\" } ";
	  return dp_RPC(dc, cmd);
	}

	/**
	 * Sends "after 1 exit" asynchronously and reports success once the send has been attempted. A
	 * failed write drops the client inside dp_RDO.
	 */
	tcl_result mh_client_kill(String client_name)
	{ dmh_client dc;
	  tcl_result  tr = new tcl_result();
	  tr.rc = 1;
	  if (client_name.equals(server_id))
	     { tr.result = "cannot kill DMH server";
	       return tr;
	     }
	  synchronized(dmh_clients)
	  { dc = dmh_clients.get(client_name);
	  }
	  if (dc==null)
	     { tr.result="Client identified by \""+client_name+"\" not found.";
	       return tr;
	     }
	  dp_RDO(dc,"after 1 exit");
	  tr.rc     = 0;
	  tr.result = "";
	  return tr;
	}

    /**
     * No reply is awaited: the result is the dp_RDO return code as text, "0" when the write went
     * through and "1" when it failed.
     */
    tcl_result	mh_ping_client(String client_name)
	{ dmh_client dc;
	  tcl_result tr = new tcl_result();
	  tr.rc = 1;
	  if (client_name.equals(server_id))
	     { tr.result = "";
	       tr.rc = 0;
	       return tr;
	     }
	  synchronized(dmh_clients)
	  { dc = dmh_clients.get(client_name);
	  }
	  if (dc==null)
	     { tr.result="Client identified by \""+client_name+"\" not found.";
	     } 
	  else
		{ tr.rc = dp_RDO(dc, "info commands mbx");
	      tr.result=Integer.toString(tr.rc);
	    }
	  return tr;
	}
 
	/**
	 * Walks from dmhq.first for min(pending, 200) messages while holding the queue's lock. Each
	 * output line is a two-element list of data and replyto. The buffer is sized at 200 plus 80
	 * characters per message.
	 */
	tcl_result  mh_sw_box_view_data(String boxname)
	{ TclList dmhmsg=new TclList(""); 
	  boxname = mh_filterbox(boxname);
	  String fmt="Mailbox "+boxname+" is empty.";
	  tcl_result tr = new tcl_result();
	  tr.result = fmt;
	  tr.rc     = 0;
	  dmhQ dmhq;
	  synchronized(mh_msgs)
	  { dmhq = mh_msgs.get(boxname);
	  }
	  if (dmhq==null)
	     return tr;
	  int i;
	  StringBuffer sb;
	  synchronized(dmhq)
	   { int [] mh_count = dmhq.mh_count();
		 if (mh_count[2]<=0)
	        return tr;
	     sb=new StringBuffer(200+mh_count[2]*80);
	     i = mh_count[2];
	     if (i>200)
		    { fmt = "*** Only latest 200 messages shown ***\n";
		      sb.append(fmt);
		      i=200;
		    }
	     dmhQmsg msg = dmhq.first;
	     for(int k=0;k<i;k++)
	      { try
	           { dmhmsg.lappend(msg.data);
	             dmhmsg.lappend(msg.replyto);
	             sb.append(dmhmsg.join());
		         sb.append("\n");
		         // The list is reused, so both elements are removed after each join to leave room
		         // for the next pair.
		         dmhmsg.remove(1); // remove original 
		         dmhmsg.remove(0); // remove original 
		       }
		     catch (Exception e) {};
	         msg = msg.next;
		   }	     
	   }
	  tr.result = sb.toString();
	  return tr;
	}
	
	// returns two element list with message text and reply mailbox
	// "{} {}" when no message is available
	tcl_result  mh_clientget(String boxname, dmh_client dc)
	{ dmhQ dmhq;  
	  tcl_result tr = new tcl_result();
	  tr.rc =0;
	  
	  boxname = mh_filterbox(boxname);  
	  synchronized(mh_msgs)
	  { dmhq = mh_msgs.get(boxname);
	  }
	  if (dmhq==null)
	     tr.result = "{} {}"; 
	  else
		 { dmhQmsg msg = dmhq.get();
		   if (msg==null)
		       tr.result = "{} {}";
		   else
		      { TclList dmhmsg= new TclList(""); 
		      	try
		          { dmhmsg.lappend(msg.data);
		    	    dmhmsg.lappend(msg.replyto);
		          }
		        catch (Exception e) {};
			    tr.result = dmhmsg.join();
			    dmh_last_read dmhlr = new dmh_last_read();
			    dmhlr.client_id = dc.id;
			    dmhlr.data      = msg.data;
			    dmhlr.replyto   = msg.replyto;
			    synchronized(mh_last_read) 
			    { mh_last_read.put(boxname, dmhlr);
			    }
				synchronized ( this )
				{ mh_msgs_out++;
				}
		      }
		 }
	  return tr;
	}

	/**
	 * A box's registration is removed only when it belongs to this client. The client's list is
	 * then rebuilt without the named boxes, and the entry is dropped entirely when nothing
	 * remains.
	 */
	void  mh_clientunreceive( String boxlist, dmh_client dc )
	{ dmh_client dc1;
	  String [] newlist;
	  TclList tl = new TclList(boxlist);

	  try
	  { int l = tl.llength();
	    for(int i=0;i<l;i++)
		{ boxlist = mh_filterbox(tl.lindex(i));
		  synchronized(mh_waitclient)
		  { dc1 = mh_waitclient.get(boxlist);
		    if (dc1==dc)
		       mh_waitclient.remove(boxlist);
		   }
		}
	    synchronized(mh_waitboxes)
	    { String [] box = mh_waitboxes.get(dc.id);
	      if (box==null)
	         return;
	      mh_waitboxes.remove(dc.id);
	      TclList tl2 = new TclList("");
	      int k = box.length;
	      for(int i=0;i<k;i++)
	      { String s = box[i];
	        for(int i2=0;i2<tl.llength();i2++)
	            if (s.equals(tl.lindex(i2)))
	               { s=null;
	                 break;
	               }
	        if (s!=null) tl2.lappend(s);   
	      }
	      k = tl2.llength();
	      if (k>0)
			 { newlist=new String[k];
		       for(int i=0;i<k;i++)
			      newlist[i]=tl2.lindex(i);
		       mh_waitboxes.put(dc.id,newlist);
	         }
	    }
	  }
	  catch (Exception e) { bgerror(e,"unexpected"); }
     }
	 
	/**
	 * Name rules: the first character must be a letter, digit or underscore, and later ones may
	 * also be '-', '!', ':', '.' or '@'. Any other character returns null. Examples: "job-1"
	 * passes, "-job" and "a b" fail. An '@' only marks the name as a gateway box, which still gets
	 * an ordinary queue.
	 */
	dmhQ  mh_msgqueue_new(String room) 
	{ dmhQ dmhq;
	  boolean gateway = false;
	  int l = room.length();
	  if (l<1) return null;
	  char c = room.charAt(0);

	  if (!(Character.isLetterOrDigit(c) || c=='_'))
	     return null;
	 
	  for(int i=1;i<l;i++)
	    { c= room.charAt(i);
	      if (!(Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='!' || c==':' || c=='.'))
		    { if (c!='@')
		         return null;
		      gateway = true;
		    }
	    }

	  // Lookup and insert share one lock, so two threads creating the same box end up with one
	  // queue.
	  synchronized (mh_msgs)
	  { dmhq = mh_msgs.get(room);
	    if (dmhq!=null)
	      return dmhq;
	  
	    dmhq = new dmhQ(room);
	    mh_msgs.put(room,dmhq);
	  }
	  if (!gateway)
		   return dmhq;

	  trace("Gateway message sending using @<group> mailboxes is not supported.");
	  // not implementing
	  return dmhq;
	}
	
	/**
	 * Tokens 114 and 120 carry the reply to a pending dp_RPC; the reply is stored and the waiter
	 * woken. Token 100 is evaluated with its result discarded. Token 101 is evaluated and answered
	 * with 114 on rc 0 or 120 otherwise.
	 */
	void packet_process(dmh_client dc, dmh_packet dp)
	{ if (dp.token == 114 || dp.token == 120)   // sync reply or sync error
	     { synchronized (dc)
	       { dc.dp_rpc_rc = (dp.token == 114) ? 0 : 1;	
	 	     dc.dp_rpc    = dp.data;
		     dc.notifyAll();
		   }
	     }
	  else if( dp.token == 100)   // async request
		     { if ((tracebits & 0x10)!=0)
				   trace("received async request");
			   tcl_eval(dp.data,dc);
		     } 
	  else if( dp.token == 101 )  // sync request
	         { if ((tracebits & 0x10)!=0)
				   trace("evaluating sync request: "+dp.data);
			   tcl_result tr = tcl_eval(dp.data,dc);
			   // tcl_eval returns null for commands that produce no reply; an empty success is
			   // sent instead so the client's sync call still completes.
			   if (tr==null)
			      { trace("**** tcl_eval missed reply value:" +dp.data);
			        tr = new tcl_result();
			        tr.rc=0;
			        tr.result="";
				  }
			   int token;
					if (tr.rc == 0)
					  token =  114;
					else 
					  token =  120;
			   if ((tracebits & 0x10)!=0)
			        trace("sending sync request reply: rc="+tr.rc+" result="+tr.result);
			   try
			     { packet_write(dc.sock, (byte)token,tr.result);
			     }
			   catch (Exception e)
				 { bgerror(e,"sending RPC reply to client");
				   lost_client(dc,false);
		    	 }	        
	         }           
	  else
		  trace("unknown request token in received packet: "+dp.token);
      }
	
    /**
     * Dispatches on the current thread. The accepting thread loops until shutdown nulls
     * serversocket. The server thread drains the hand-off slot. Any other thread is a client
     * receive thread.
     */
    @Override
    public void run()
    { if ((tracebits & 0x10)==0x10)
		   trace("New thread running");
      if (Thread.currentThread()==listener)
	     {   if ((tracebits & 0x10)!=0)
	 	          trace("Accepting thread is starting "+Thread.currentThread());
			 while(serversocket!=null)
			 try
			 { dmh_client_add(serversocket.accept());
			 }
			 catch (IOException e)
			 { if (serversocket==null)
			 		 break;
		       bgerror(e,"During accepting thread accept()");
			}
		 if ((tracebits & 0x10)!=0)
			  trace("Accepting thread is exiting");
		 return;
	     }
      if (Thread.currentThread()==the_server)
        { 
		  if ((tracebits & 0x10)!=0)
			    trace("Server thread is starting "+Thread.currentThread());
	      // wait releases server_flag, letting mh_msg_send_to_client fill the slot. inbound_msg
	      // runs while the lock is held, so the next hand-off waits until it returns. shutdown
	      // clears the_server and interrupts the thread, which ends the loop.
	      synchronized(server_flag)
	      { while(Thread.currentThread()==the_server)
            { dmhQmsg msg = server_msg;
              String box = server_destbox;
	          server_msg = null;
	          server_destbox = null;
	          if (msg==null)
	             { if ((tracebits & 0x10)!=0)
	 	               trace("Server thread waiting");
	 	 		   try 
				     { server_flag.wait(); } 
	             	catch (InterruptedException e)
			     	   { if ((tracebits & 0x10)!=0)
	 	 		              trace("Server thread awakened");
		           	   }
	             }
	          else 
	             { if ((tracebits & 0x10)!=0)
	 	                  trace("Server thread has msg for "+box);
	               count_in++;
		           inbound_msg(box,msg.data,msg.replyto);
	             }     	
			}
		  }
          if ((tracebits & 0x10)!=0)
			    trace("Server thread is exiting");
		  return;
	    }
	  dmh_client dc = dmh_client_by_thread(Thread.currentThread());
	  if (dc !=null)
	    { while( dc.sock!=null && dc.listener == Thread.currentThread() )
	         {do_one_packet(dc); }
          if ((tracebits & 0x10) == 0x10)
		        trace("client receive thread is exiting");
	    }
	}

    /**
     * Requests the server addresses to itself are evaluated in place against its own record, with
     * no socket involved.
     */
    @Override
    void dp_RDO(String request)
    { if ((tracebits & 0x10)!=0)
          trace("client logic at server RDO:"+request);
      tcl_eval(request, server_dc);
    }
	
	/**
	 * The write runs under the record's lock so packets from different threads do not interleave
	 * on one socket. Returns 0 on success; a failed write drops the client and returns 1.
	 */
	int dp_RDO(dmh_client dc, String request)
	{ if ((tracebits & 8)!=0)
	    trace("async send: "+request); 
	  try 
	     { synchronized (dc)
	       { packet_write(dc.sock, (byte) 100, request);
	       }
	     }
	  catch (IOException e)
	     { bgerror(e,"exception during async send of "+request);
	       lost_client(dc,false);
	       return 1;
	     }
	  return 0;
	}
	
	@Override
	tcl_result dp_RPC(String request) throws Exception
	{ if ((tracebits & 0x10)!=0)
	      trace("client logic at server RPC:"+request);
	  return tcl_eval(request, server_dc);
	}
	
	/**
	 * Only one sync request per client may be outstanding, marked by dp_rpc "PENDING"; a second
	 * one throws. Other threads wait on the record for at most one rpc_timeout period and then
	 * force "TIMEOUT" with rc 1. The client's own receive thread cannot wait for a reply it must
	 * read itself, so it processes packets inline until the reply arrives.
	 */
	tcl_result dp_RPC(dmh_client dc, String request) throws Exception 
	{ int count = 0;
	  tcl_result tr = new tcl_result();

	  synchronized(dc)
	   { if (dc.dp_rpc=="PENDING")
	      { Exception e = new Exception("error: already in sync send, new cmd="+request);
		    bgerror(e,"");
		    throw e;
         }
      dc.dp_rpc="PENDING";
	  }  
	   
	  if ((tracebits & 8)!=0)
	      trace("sync write: "+request);
	  try 
	     { packet_write( dc.sock, (byte) 101, request);
	     }
	  catch (IOException e)
	    { bgerror(e,"packet_write exception ended RPC "+request);
		  // lost_client has already set "TIMEOUT" and rc 1, and those values are returned.
		  lost_client(dc,false);
		  synchronized (dc)
		  { tr.rc = dc.dp_rpc_rc;
		    tr.result = dc.dp_rpc;
		  }
		  return tr;
		}
	  synchronized(dc)
	  { if (Thread.currentThread()!=dc.listener)
	    { while (dc.dp_rpc=="PENDING")
	        { if ((tracebits & 0x10)==0x10)
	 	              trace("thread waiting for sync reply "+count);
	 	 	  try 
			    { dc.wait(1000*rpc_timeout); 
				  count++;
				  if (dc.dp_rpc=="PENDING")   // no reply within rpc_timeout seconds
				     { dc.dp_rpc = "TIMEOUT";
				       dc.dp_rpc_rc = 1;
				     }
	            } 
	          catch (InterruptedException e)
			    { bgerror(e,"Interrupted Exception ended waiting for sync reply");
			      dc.dp_rpc = "TIMEOUT";
			      dc.dp_rpc_rc = 1;
			      break;
			    }
		    }
	      }
	   else
		  { while (dc.dp_rpc=="PENDING")
		        { if ((tracebits & 0x10)==0x10)
	 	                 trace("listener doing nested receive on sync send"+count);
	 					do_one_packet(dc);
	 					count++;
	            } // wait only if they haven't received the reply someway
	        }
	  tr.rc = dc.dp_rpc_rc;
      tr.result = dc.dp_rpc;
  	}	  
	  if ((tracebits & 0x10) == 0x10)
		  trace("sync reply is "+tr.result);
	  return tr;
	}
	
	/**
	 * Flushing first leaves zero pending messages, so close then removes the queue.
	 */
	void	mh_box_delete(String boxname) throws Exception 
	{ mh_box_flush(boxname,false);
	  close(boxname);
	}
	
	/**
	 * Clears this client's previous registration, then scans whenlist in order for a non-empty
	 * queue. The first one found delivers one message at once; if none is found, the client is
	 * registered on every box. Both wait maps stay locked from scan to registration, and
	 * mh_send_by_client takes the same locks before looking for a waiter, so a post arriving
	 * meanwhile still finds the registration. Example: {A,B} with A empty and B holding one
	 * message delivers from B.
	 */
	void  mh_clientreceive( String []whenlist, int max_count, dmh_client dc  )
	{   dmh_client brokenbox;
	    String [] oldwait;
	    dmhQ  dmhq = null;
        boolean found = false;
        synchronized(mh_waitboxes)
	    { oldwait = mh_waitboxes.get(dc.id);
	    }
	    // mark old client superceded on all boxes that wait[client] points to
	    if (oldwait!=null)
	    { int l = oldwait.length;
	      for(int i=0; i<l; i++)
			 { String w = oldwait[i];
		       synchronized(mh_waitclient)
		       { brokenbox = mh_waitclient.get(w);
		       }
			   if (brokenbox != null && brokenbox != dc)
					mh_superseded_client( brokenbox ); // mark it as superseded
		       synchronized(mh_waitclient) 
		       { mh_waitclient.remove(w);
		       }
		     }
		}
	    synchronized(mh_waitboxes)
	    { mh_waitboxes.remove(dc.id);
	    }
	    
	    // are any queues already loaded, if not register the client
	    int i = 0;
	    int l = whenlist.length;
	    // Both wait maps stay locked from the scan through the registration below.
	    synchronized(mh_waitboxes)
	    {	synchronized(mh_waitclient)
		    {  for(i=0;i<l;i++)
			    { synchronized(mh_msgs) 
				  { dmhq = mh_msgs.get(whenlist[i]);
				  }
				  if (dmhq==null)
				      continue;
				  synchronized (dmhq)
				  { if(dmhq.first != null) 
				     { found = true;
					   break;
				     }
			      }
			   }
			  
		 // no queues where found to be active, register the client
			if(!found) 
			{ mh_waitboxes.put(dc.id,whenlist);
		      for(i=0; i<l; i++)
			  { mh_waitclient.put(whenlist[i],dc);
			  }
			}
		}
		}

	    if (!found)
	    { if ((tracebits & 0x10) != 0)
	      { StringBuffer sb = new StringBuffer();
	        sb.append("client_receive: registered: ");
	        for(i=0; i<l; i++)
	        { sb.append(whenlist[i]);
	          sb.append(" ");
	        }
	        trace(sb.toString());
	      }
	      return;
	    }
	    
	    if ((tracebits & 0x10) != 0)
	       trace("client_receive: pulled from pending, box="+whenlist[i]);
        mh_msg_send_to_client(dc,dmhq);
	}

	// answers mh_count requests with "queued delivered pending" counts
	tcl_result  mh_count( String box ) 
	{ int[]  counts;
	  tcl_result tr = new tcl_result();
	  tr.rc = 0;
	  box = mh_filterbox(box);
	  try
	    { counts = count(box);
	      tr.result = counts[0]+" "+counts[1]+" "+counts[2];
	    }
	  catch (Exception e)
	    { tr.rc=1;
	      tr.result=e.toString();
	      bgerror(e,"unexpected exception in Count()");
	    } 
	  return tr;
	}
								   
	void mh_send_by_client(String box, String data   )
	{
	  mh_send_by_client( box, data, "");
	}

	/**
	 * Names are filtered first, and a box that filters to "" is discarded. The TRACE box skips
	 * queuing and counts the message in and out at once. A box with an invalid name silently drops
	 * the message.
	 */
	void mh_send_by_client(String box, String data, String replyto)
	{ dmh_client dc;
	  dmhQ dmhq;	
	  replyto = mh_filterbox(replyto);

	  box = mh_filterbox(box);
	  // messages to mailbox "NULL" or "" are discarded
	  if (box.equals(""))
	     return;
		  	
	  if (box.equals(mh_trace_box))
	  { synchronized(this)
	    { mh_msgs_in++;
	      mh_msgs_out++;
	    }
	    mh_trace_msg(data, replyto);
	    return;
	  }

	  synchronized(mh_msgs)
	  { dmhq = mh_msgs.get(box);
      }   
	
	  if (dmhq == null)
	     { dmhq = mh_msgqueue_new(box);
	       if (dmhq==null)  // ignore errors
	          return;
	     }
	  dmhq.append(data,replyto);
	  synchronized(this) { mh_msgs_in++; }

	  // A waiting client gets one message, and its whole registration (every box it waited on) is
	  // removed first, so it must register again to receive more. Delivery happens after the locks
	  // are released.
	  synchronized(mh_waitboxes)
	  { synchronized(mh_waitclient)
	    { dc = mh_waitclient.get(box);
	      if (dc==null) return;
		  synchronized(dmhq)
	          { if (dmhq.first==null)
	       		  { return;
	              }
		  }
	      String [] oldwait = mh_waitboxes.get(dc.id);
	      mh_waitboxes.remove(dc.id);
	      if(oldwait!=null)
	        { for(int i=0; i<oldwait.length; i++)
	           {
		            mh_waitclient.remove(oldwait[i]);
	           }
	          }
	        }
	      }	
	  mh_msg_send_to_client(dc,dmhq);
	}

	
	// delivers the next message of dmhq to client dc;
	// the message is put back when delivery to a remote client fails
	void  mh_msg_send_to_client( dmh_client dc, dmhQ dmhq )
	{ dmhQmsg msg = dmhq.get();
	  if (msg==null)
		 { trace("send_to_client without data");
	       return;      
	     }
	  synchronized ( this)
	     { mh_msgs_out++;
	     }
	  String client_id;
	  
	  synchronized(dc)
	   { dc.mh_count++;       
	     client_id = dc.id;
	   }
	  dmh_last_read dmhlr = new dmh_last_read();
	  dmhlr.client_id = client_id;
	  dmhlr.data = msg.data;
	  dmhlr.replyto = msg.replyto;
	  mh_last_read.put(dmhq.boxname,dmhlr);
	  int rc = 0;
	  if (!client_id.equals(server_id))
	     { // communication is to a remote client
	       TclList dmhmsg=new TclList("");  
	       try
	        { dmhmsg.lappend(dmhq.boxname);
		      dmhmsg.lappend(msg.data);
		      dmhmsg.lappend(msg.replyto);
		      // The client receives "mhc_inbound_msg {box data replyto} group".
		      TclList rdocmd = new TclList("");
		      rdocmd.lappend("mhc_inbound_msg");
		      rdocmd.lappend(dmhmsg.toString());
		      rdocmd.lappend(group);
		      rc = dp_RDO(dc, rdocmd.toString());
		    }
		  catch (Exception e) { rc = 1; };
	      if (rc!=0)
		     { dmhq.prepend(msg);
		       synchronized(this) { mh_msgs_out--; }
		       synchronized(dc) {dc.mh_count--;}
		     }
	    }
	  else
	   { // inbound message for us, handed to the server thread
		 synchronized(server_flag)
		 { server_msg = msg;
		   server_destbox = dmhq.boxname;
		   server_flag.notifyAll();
	     }
        }
	} 
  
	// status window support
	tcl_result  mh_server_status(String box  )
	{ tcl_result tr = new tcl_result();
	  TclList ls = new TclList("");
	  TclList tl = new TclList(""); 
	  tr.rc = 0;
  	  try
  	 { tl.lappend(group);
  	   synchronized(this)
  	   {
	     tl.lappend(Integer.toString(mh_msgs_in));
	     tl.lappend(Integer.toString(mh_msgs_out));
	     tl.lappend(Integer.toString(mh_msgs_in-mh_msgs_out));
       }
  	   tl.lappend("8.3");
  	   ls.lappend(tl.join());
  	 
  	   // build list of data for queued boxes
  	   Hashtable<String,String> queue = new Hashtable<String,String>();
  	   String room;
  	   int [] c;
  	   Enumeration<String> e;
  	   synchronized(mh_msgs)
  	   { e = mh_msgs.keys();
  	   }
  	   while (e.hasMoreElements())
  	     { room = e.nextElement();
  	       tl = new TclList("");
  	       tl.lappend(room);
  	       dmhQ q;
  	       synchronized(mh_msgs)
  	       { q = mh_msgs.get(room);
  	       }
	       c = q.mh_count();
		   tl.lappend(Integer.toString(c[0]));
		   tl.lappend(Integer.toString(c[1]));
           tl.lappend(Integer.toString(c[2]));
           dmh_client lc;
           synchronized(mh_waitclient)
           { lc = mh_waitclient.get(room);
           }
           if (lc != null)
           { tl.lappend(lc.id);
           }
           queue.put(room,tl.toString());
	  	 }
  	
  	   // classify box/clients by inactive or superceded
	  	Hashtable<String,String> inactive = new Hashtable<String,String>();
	  	Enumeration<String> e1;
	  	synchronized(mh_waitboxes)
	  	{ e1 = mh_waitboxes.keys();
	  	}
	  	while (e1.hasMoreElements())
	  	    { room = e1.nextElement();
		  	    String [] allbox;
		  	    String superseded_room;
   		  	    synchronized(mh_waitboxes)
		  	      { allbox = mh_waitboxes.get(room);
      		      }
		  	    int l = allbox.length;
		  	    for(int i=0; i<l; i++)
	            { box = allbox[i];
		          // A waited-on box with no queue gets a zero-count row naming the client that
		          // currently owns the wait.
		          if (queue.get(box) == null)
	                { superseded_room = room;
                      dmh_client lc;
                      synchronized(mh_waitclient)
                      { lc = mh_waitclient.get(box);
                      }
                      if (lc != null)
                        superseded_room = lc.id;
		              if (superseded_room != room)
		                { tl = new TclList("");
		                  tl.lappend("{superseded on "+box+"}");
		                  tl.lappend("-"); // no messages queued
		                  tl.lappend("-"); // no messages delivered
		                  tl.lappend("-"); // no messages delivered
		                  tl.lappend(room);  
		                  inactive.put(room+" "+box,tl.toString());
			            }
		              tl = new TclList("");
		              tl.lappend(box);  // name of inactive box
		              tl.lappend("0"); // no messages queued
		              tl.lappend("0"); // no messages delivered
		              tl.lappend("0");
		              tl.lappend(superseded_room);
		              queue.put(box,tl.toString());
		            }
	 		      else
		            { dmh_client lc;
		              synchronized(mh_waitclient)
		              { lc = mh_waitclient.get(box);
		              }
		              if (lc != null && lc.id != room)
		                { tl = new TclList("");
		                  tl.lappend("{superseded on " + box + "}");
		                  tl.lappend("-"); // no messages queued
		                  tl.lappend("-"); // no messages delivered
		                  tl.lappend("-"); 
		                  tl.lappend(room);
		                  inactive.put(room+" "+box,tl.toString());
		                } 
		            }
		         }
      		  // An empty stored list means every box was unreceived, but the client entry remains.
      		  if (allbox.length == 0)
	            { tl = new TclList("");
	              tl.lappend("{no whenmsg pending}");
	              tl.lappend("-");
	              tl.lappend("-");
	              tl.lappend("-");
	              tl.lappend(room);
	              inactive.put(room,tl.toString());
	            }
		    }
  	
  	    // find clients with no whenmsg pending
  	    Enumeration <String> e2;
  	    synchronized(dmh_clients)
  	    { e2 = dmh_clients.keys();
  	    }
  	    String clid;
  	    while (e2.hasMoreElements())
  	      { clid = e2.nextElement();
  	        synchronized(mh_waitboxes) 
  	        { if (null == mh_waitboxes.get(clid))
  	          { tl = new TclList("");
  	            tl.lappend("{no whenmsg pending}");
  	            tl.lappend("-");
  	            tl.lappend("-");
  	            tl.lappend("-");
  	            tl.lappend(clid);
  	            inactive.put(clid, tl.toString());
  	          }
  	        }
  	      }
  	
  	    // sort boxes for Tcl
  	    TreeSet<String> queuesort = new TreeSet<String>();
  	    queuesort.addAll(queue.keySet());
  	    for(String key : queuesort)
  	    { ls.lappend(queue.get(key));
  	    }
  	    TreeSet<String> inactivesort = new TreeSet<String>();
  	    inactivesort.addAll(inactive.keySet());
  	    for(String key: inactivesort)
  	    { ls.lappend(inactive.get(key));
  	    }
  	    tr.result=ls.toString();
  	}
  	catch (Exception e)
     { tr.rc=1;
       tr.result=e.toString();
       bgerror(e, "unexpected in mh_server_status");
     }
     return tr;
	}

	/**
	 * Hook called when another client takes over a box's wait; it does nothing.
	 */
	void  mh_superseded_client( dmh_client badbox )
	{ // nothing to do for a superseded client
	  return;
      }

	// process DMH commands received from clients or from the server itself
	tcl_result tcl_eval(String tcl, dmh_client dc) 
	{ TclList l;
	
	  if ((tracebits & 0x10) != 0)
	        trace("tcl_eval("+tcl+","+dc.id+")");
	  tcl_result tr = new tcl_result();
	  tr.rc     = 0;
	  tr.result = "";
	  if (tcl==null||tcl.equals("")) return tr;
	  int l_size;
	  String cmd,sub;
	  try 
	   { l = new TclList(tcl);
	     cmd = l.lindex(0);
		 l_size = l.llength();  
       } 
	   catch (Exception e)
	    { System.out.println("tcl code is not a proper list: "+tcl);
		  StringTokenizer st = new StringTokenizer(tcl);
		  cmd = st.nextToken();
		  l_size = -1;
		  l = new TclList("");
		}
	  if (cmd==null || cmd.equals(""))
	      return tr;
	
	  
	  // mh_clientrecv2 {boxes} max_count. A positive max_count below the client's delivery count
	  // marks the request as stale. Example: max 3 with 5 deliveries is ignored, while max 5 with
	  // 5 deliveries proceeds.
	  if ( cmd.equals("mh_clientrecv2"))
	   { String [] whenlist;
	     int max_count;
	     try 
	      { whenlist = (new TclList(l.lindex(1))).split();
			max_count = Integer.parseInt(l.lindex(2));
		  }
		 catch (Exception e)
		  { tr.rc = 1;
			tr.result = "tcl code is not a proper list: "+tcl;
			return tr;
		  }
  	     
  	     if ((tracebits & 0x10)!=0)
  	         trace("checking sync count");
  	     int mh_count;
		 synchronized(dc)
		  { mh_count = dc.mh_count;
		  }
		 if (max_count>0 && max_count<mh_count)
		   { if ((tracebits & 0x10)!=0)
		   	     trace("sync count - receive request already fulfilled"); 
			 return null;
   	       }
	     mh_clientreceive(whenlist, max_count, dc);
	     return null;
	  } 
	  // mh_msg_send_by_client box data [replyto].
	  if ( cmd.equals("mh_msg_send_by_client") && 3<=l_size && l_size<=4)
	   { 
  	  	 try 
		  { if (l_size==3)
			  mh_send_by_client(l.lindex(1), l.lindex(2));
			else mh_send_by_client(l.lindex(1), l.lindex(2), l.lindex(3));
		  }
		 catch (Exception e) { bgerror(e, "mh_msg_send_by_client");
		                       e.printStackTrace();
		                     }
		 return null;
	   }  
	  // mbx put, putr, count, open and close. putr takes box, reply and data, in that order. Any
	  // other mbx form, or one that throws, returns rc 1 with "eval failure".
	  if (cmd.equals("mbx"))
	   { try 
		 { sub = l.lindex(1);
	       if (l_size==4 && sub.equals("put"))
	         { mh_send_by_client(l.lindex(2),l.lindex(3));
	           return null;
	         }
	       if (l_size==5 && sub.equals("putr"))
	         { mh_send_by_client(l.lindex(2),l.lindex(4),l.lindex(3));
	           return null;
	         }
	       if (l_size==3 && sub.equals("count"))
	         { return mh_count( l.lindex(2) );
	         }
	       if (l_size==3 && sub.equals("open"))
	         { String box = l.lindex(2); 
	           if (mh_box_open(box)!=0)
		          { tr.result="\""+box+"\" is not a proper DMH mailbox name.";
	                tr.rc=1;
	                return tr;
		          }
	          tr.result="0";
	          return tr;
	         }
	       if (l_size==3 && sub.equals("close"))
	         { close( l.lindex(2) );
	           return null;
	         }
           } 
         catch (Exception e)
         { bgerror(e,"tcl="+tcl);
         }
	     tr.rc=1;
	     tr.result="eval failure: "+tcl;
	     if ((tracebits & 0x10)!=0)
	            trace(tr.result);
	     return tr;
	     }
	  
	  if ( cmd.equals("mh_count") && l_size==2)
	     { try
	        { return mh_count( l.lindex(1) );
	        } 
	       catch (Exception e)
	        { bgerror(e,"tcl="+tcl);
	          tr.rc = 1;
	          tr.result = "unexpected error";
	          return tr;
	        }
	      }
	  
	  // close <id> disconnects another client through dmh_close.
	  if (cmd.equals("close") && l_size==2)
	  { try
	     { String del_id;
	       del_id=l.lindex(1);
	       if (del_id!=dc.id)
	        return dmh_close(del_id);
	       else lost_client(dc,false);
	     }
	    catch (Exception e) {};
	    tr.rc   =1;
	    tr.result="unexpected error";
	    return tr;  
	  }   

	  //{ dp_CloseRPCFile } 
	  if (cmd.equals("dp_CloseRPCFile") && l_size==1 )
	     { lost_client(dc,false);
	       return null;
	     }
	  
	  // Appends the text after "args " to mh_statwin_stat, with one pair of outer braces stripped.
	  // Example: "mh_stat_args {a b}" appends " a b".
	  if (cmd.equals("eval") && tcl.startsWith("eval mh_stat_args ") ||
	      cmd.equals("mh_stat_args")
	     )
	   { 
	    String stat;
	    stat = tcl.substring(tcl.indexOf("args ")+5);
	    if (stat.startsWith("{"))
	         stat = stat.substring(1,stat.lastIndexOf("}"));
	    mh_statwin_stat += (" "+stat);
	    return null;
	   }
	   
	  if ((cmd.equals("if") && tcl.indexOf("mh_server_status")>0) ||
		   cmd.equals("mh_server_status")
	      )
	   { try
	   	   { String clid;
	   	     if (cmd.equals("mh_server_status")) 
		         clid = l.lindex(1);
		     else clid=TclList.listElement(tcl,4,1);
			 return mh_server_status(clid);
		   }
		 catch (Exception e)
		   { bgerror(e,tcl);
		   }
		 return tr;
	   }
		   
	  // { set mh_group } 
	  if (cmd.equals("set") && l_size==2)
	    { try 
	      { sub=l.lindex(1);
	        if (sub.equals("dmh_version"))
		        tr.result="1.1";
		    else if (sub.equals("dp_rpcFile"))
			    tr.result=dc.id;
		    else if (sub.equals("mh_group"))
			    tr.result=group;
		    else {  trace("unhanded set command "+tcl);
			        tr.rc = 1;
			        tr.result = "can't read \""+sub+"\": no such variable";
		         }
		   }
		  catch (Exception e)
		   { bgerror(e,tcl);
		   }	
		 return tr;
	    }

	  // { lset {group ...} {mh_alias(name) ...} }
	  if (cmd.equals("lset") && l_size==3 && tcl.indexOf("mh_alias(")>0) 
        { try
		  { TclList aka = new TclList(l.lindex(2));
          	TclList grp = new TclList(l.lindex(1));
    	    int max_aka=aka.llength();
            synchronized(mh_alias)
	        { for(int i=0; i<max_aka; i++)
	          { String s = aka.lindex(i);
	            // Skips the 9 characters of "mh_alias(" and drops the closing ")". Example:
	            // "mh_alias(foo)" becomes "foo".
	            s=s.substring(9,s.length()-1);   // strip "mh_alias(" and ")"
                String v = grp.lindex(i);
                mh_alias.put(s,v);  
                if ((tracebits & 0x10)!=0)
                    	trace("setting alias definition:"+s+" -> "+v);
		      }
	        }
		  }
		catch (Exception  e)
		  { bgerror(e, tcl);
		  }
	    return tr;
	   }
	  if (cmd.equals("mh_box_flush") && l_size==2)
	     { try 
	       { mh_box_flush( l.lindex(1), true);
	       }
	       catch (Exception e)
	       { bgerror(e,tcl);
	       }
	       return null;
	     }
	  if (cmd.equals("mh_clientget") && l_size==2)
	    { try
	    	 { return mh_clientget( l.lindex(1), dc);
	    	 }
	    	catch (Exception e)
	    	{ bgerror(e,tcl);
	    	  tr.rc=1;
	    	  tr.result="unexpected error";
	    	  return tr;
	    	}
	    } 
	  // The two-element form unregisters the caller from the listed boxes. The longer form,
	  // containing both mh_box_flush and mbx close, deletes the box named by its second element.
	  if (cmd.equals("mh_clientunreceive")) 
	    { if (l_size==2)
	      { try
	        {	mh_clientunreceive( l.lindex(1), dc);
	        }
	        catch (Exception e) {};
	        return null;
	      } 
	      if (tcl.indexOf("mh_box_flush")>0 && tcl.indexOf("mbx close")>0)
	      { try
	         { mh_box_delete( l.lindex(1));
	         }
	         catch (Exception e) {};
	         return null;
	      }
	    }
		if (cmd.equals("mh_client_id") && l_size==2)
		   { try 
		      { return mh_client_id(l.lindex(1));
		      } 
		     catch (Exception e)
		      { tr.rc = 1;
		        tr.result = e.toString();
		        return tr;
		      }
		   }
		if (cmd.equals("mh_client_kill") && l_size==2)
		   { try 
		       { return mh_client_kill(l.lindex(1));
		       } 
		     catch (Exception e)
		       { tr.rc = 1;
		         tr.result = e.toString();
		         return tr;
		       } 
		   }
		if (cmd.equals("mh_ping_client") && l_size==2)
		   { try 
		       { return mh_ping_client(l.lindex(1));
		       } 
		     catch (Exception e)
		       { tr.rc = 1;
		         tr.result = e.toString();
		         return tr;
		       } 
		   }
		if (cmd.equals("mh_sw_box_view_data") && l_size==2)
		   { try 
		      { return mh_sw_box_view_data(l.lindex(1));
		      } 
		     catch (Exception e)
		      { tr.rc = 1;
		        tr.result = e.toString();
		        return tr;
		      } 
		   }
		// The box name is the second word of the command's third element; a dmh_cleanup is built
		// for it.
		if ( cmd.equals("after") && l_size==3 
	         && tcl.indexOf("mh_box_flush")>0 && tcl.indexOf("mbx close")>0 )
		     { try
		         { String tmpbox = TclList.lindex(l.lindex(2),1);
		           new dmh_cleanup(this, tmpbox);
		           if ((tracebits & 0x10)!=0)
		        		  trace("cleanup for temporary mailbox "+tmpbox+" registered.");
		         }
		       catch (Exception e) {};
		       return null;
		     }
		
		if (tcl.equals("exit")|| tcl.equals("after 1 exit"))
		{ shutdown();
		  System.exit(0);
		  return tr;
		}		
    	return tr;  	
	}
	
	
	/**
	 * Exits the process with status 3.
	 */
	static
	void panic()
	{ System.out.println("panic: message or queue data structures have been corrupted");
	  System.exit(3);
	}
	
	String mh_filterbox( String boxname )
	{ if (boxname.equals("{}") ||             // meaningless mailbox name
			boxname.equals("NULL") ||         // Unix compatible
			boxname.startsWith("NULL@") ||    // Unix compatible
			boxname.startsWith("@") )         // Unix compatible
			return "";
	   int at;
	   if ((at = boxname.lastIndexOf('@'))>0)
	  	// strip the @group suffix when it names this group or an alias of it
		{ String box_group = boxname.substring(at+1);
	      String alias_group=null;
          if (box_group.equals(group))
	          boxname = boxname.substring(0,at);
          else
		    { alias_group = mh_alias.get(box_group);
	          if (alias_group != null)
	              { if(alias_group.equals(group))
	            	    boxname=boxname.substring(0,at);
			      }
		    }
	  	}
	  return boxname;
	} 
		
	/**
	 * Hands the message to the registered trace callback when there is one; otherwise prints it to
	 * stdout with a millisecond timestamp.
	 */
	void  mh_trace_msg(String data, String replyto) 
	{ if (traceReceive!=null)
	    { try 
		     { traceReceive.dmhReceive(this, data, mh_trace_box, replyto);
		     } catch (Exception e) 
		     { bgerror(e,"handling TRACE message");
			 }
	    }
	  else
		{ String date = dateformat.format(new Date());
	      System.out.println("TRACE "+date+" "+data);
		}
	 }
	
	// throws an exception when the server is not running
	@Override
	void  check_connection() throws Exception
	{ if (the_server==null)
		  throw new Exception("No DMH server connection");
	}

	
	
	/**
	 * Returns zeros for a box with no queue.
	 */
	@Override
	public int [] count( String box) throws Exception
	{ check_connection();       
	  box = mh_filterbox(box);
	  int [] ret= new int[3];
	  dmhQ q;
	  synchronized(mh_msgs)
	  { q = mh_msgs.get(box);
	  }
	  if (q==null)
		  { ret[0] = 0;
		    ret[1] = 0;
		    ret[2] = 0;
		  }
	  else
	     { synchronized(q)
		    { ret = q.mh_count();
		    }
	     }
	  return ret;
	}
		
	/**
	 * A null box name is dropped silently and not treated as an error.
	 */
	@Override
	public void put(String box, String data) throws Exception
	{ check_connection(); 
      if (boxname_is_null( box ))
		 { return; }      
	  check_boxname( box );
	  mh_send_by_client(box,data);
	}
	
	/**
	 * The reply box is checked only when it is given; otherwise the message is sent without one.
	 */
	@Override
	public void putr( String box, String reply, String data) throws Exception
	{ check_connection();
      if (boxname_is_null( box ))
        return;
      check_boxname( box );
      if (!boxname_is_null( reply ))
         { check_boxname( reply );
           mh_send_by_client(box,data,reply);
         }
      else 
         mh_send_by_client(box,data);  
	}
	
	// nothing to do until the mh_whenmsg is used
   @Override
   void refresh_receive()
   { String []box;
     synchronized(mhc_whenmsg)
     { int i = mhc_whenmsg.size();
       if (i == 0)
          return; 
       box=new String [i];
       Enumeration <String> e = mhc_whenmsg.keys();
       int j = 0;
       while(e.hasMoreElements())
          { box[j++] = e.nextElement(); }
  	   }
   if (server_dc==null)
      return;
   int mh_count;
   if ((tracebits & 0x10)!=0)
  	      trace("checking server sync count");
   synchronized(server_dc)
   { mh_count = server_dc.mh_count;
   }
   if (count_in>0 && count_in<mh_count) 
      { if ((tracebits & 0x10)!=0)
  	  	       trace("server sync count - receive request already fulfilled"); 
	    return;
 	  }	   
   mh_clientreceive(box,count_in,server_dc);
   }
	
    /**
     * dmhReceive is used for messages directed to this DMH group
     */
    public void dmhReceive(DmhClientItf dmh, String msg, String box, String replyTo) throws Exception 
    { if ((tracebits & 0x10)!=0)
	  trace("Received message to box "+box+" msg="+msg);
      dmh.whenMsgAgain();
      if(msg.startsWith("addAlias"))
       { TclList l = new TclList(msg);
         try
           { if (l.llength() == 2)
               { addAlias(l.lindex(1));
                 dmh.put(replyTo,l.lindex(1));
                 return;
               }
          }
         catch (Exception e) {}; // through to next
       }
      if(msg.startsWith("echo"))
        { dmh.put(replyTo,msg);
          return;
        }
      if(msg.startsWith("getAlias"))
        { String [] aka = getAliases();
          try 
          { TclList l = new TclList("");
            for(int i=0; i<aka.length; i++)
              l.lappend(aka[i]);
            dmh.put(replyTo,l.join());
            return;
          } catch(Exception e) {}; // fall to next
        }
      // The box defaults to replyTo. The answer is the id of the client waiting on that box, or ""
      // when none waits.
      if(msg.startsWith("getClientID"))
        { String s=replyTo;
          dmh_client dc=null;
          String id="";    
          TclList l = new TclList(msg);
          try
	      { if (l.llength()==2)
	          s = l.lindex(1);
	        synchronized(mh_waitclient)
	        { dc = mh_waitclient.get(s);
	        }
	        if (dc != null) id=dc.id;
	        dmh.put(replyTo,id);
	      } catch (Exception e) {};
          return;
        }
      if(msg.startsWith("lastRead"))
      { TclList l = new TclList(msg);
        try 
          { if (l.llength() == 2)
              { dmh.put(replyTo, lastRead(l.lindex(1)));
                return;
              }
          } catch (Exception e) {}; // fall to next
      }
      if(msg.startsWith("mh_msgs"))
      { TclList l = new TclList(msg);
        try
          { if (l.llength() == 2)
              { dmh.put(replyTo, getMhMsgs(l.lindex(1)));
                return; 
              }
          } catch (Exception e) {};
      }
      // With a value, sets the trace bits and echoes the value. Without one, reports the current
      // bits. Any other shape gets a usage reply.
      if(msg.startsWith("set tracebits"))
        { TclList l = new TclList(msg);
          try
          { if (l.llength() == 3) 
            { setTraceBits(Integer.parseInt(l.lindex(2)));
              dmh.put(replyTo,l.lindex(2));
              return;
            }
            if (l.llength() == 2)
            { dmh.put(replyTo,Integer.toString(getTraceBits()));
              return;
            } 
          }
          catch (Exception e) {};
          dmh.put(replyTo,"usage: set tracebits [<n>]"); 
          return;
        }
      if (msg.equals("shutdown"))
      { dmh.put(replyTo,"//c 0 SHUTDOWN: shutdown of DMH initiated");
        shutdown( );
        return;
      }
      if (msg.equals("exit") || msg.equals("after 1 exit"))
         { dmh.put(replyTo,"//c 0 EXIT: orderly process exit initiated");
           shutdown();
           System.exit(0);
         }
       dmh.put(replyTo,
    "DMH Messages Understood:\n"+
    "addAlias <name>\n"+
    "echo [<arg>]*\n"+
    "exit\n"+
    "getAliases\n"+
    "getClientID [<boxname>]\n"+
    "lastRead <boxname>\n"+
    "mh_msgs <boxname>\n"+
    "set tracebits [<n>]\n"
    +"shutdown\n");
    }
    
    public String [] getAliases()
    { synchronized( mh_alias )
      { return mh_alias.keySet().toArray(new String[]{}); 
      }
    }
    /**
     * Maps the alias to the current group, so "box@alias" then filters to "box".
     */
    public void addAlias(String alias)
    { synchronized( mh_alias )
      { mh_alias.put(alias, group);  
      }
    }
    
    public String lastRead(String boxname)
    { boxname = mh_filterbox(boxname);
      dmh_last_read dlr;
      synchronized(mh_last_read)
      { dlr = mh_last_read.get(boxname);
      }
      if (dlr==null) return "";
      return dlr.data;
    } 
    
    /**
     * Like mh_sw_box_view_data but returns every pending message, with no 200 limit, as a list of
     * {data replyto} pairs.
     */
    public String getMhMsgs(String boxname)
    { boxname = mh_filterbox(boxname);
      TclList l=new TclList(""); 
      TclList dmhmsg=new TclList("");  
      dmhQ q;
      synchronized(mh_msgs)
      { q = mh_msgs.get(boxname);
      }
      if (q==null) return "";
      dmhQmsg msg;
      synchronized(q)
      { int []mh_count=q.mh_count();
        if (mh_count[2]<=0) return "";
        int i = mh_count[2];
        msg=q.first;
        for(int k=0;k<i;k++)
        { try
            { dmhmsg.lappend(msg.data);
              dmhmsg.lappend(msg.replyto);
              l.lappend(dmhmsg.join());
              dmhmsg.remove(1); // remove original 
              dmhmsg.remove(0); // remove original 
            }
          catch (Exception e) {}; 
          msg=msg.next;
        }
      }
      return(l.join());
    }
    
    public void clientDisconnect(String clid)
    { dmh_close(clid);
    }
    
    public String clientIdentify(String clid)
    { try 
      { return mh_client_id(clid).result;
      }
      catch (Exception e) { return e.toString(); }
    }
    
    public void clientPing(String clid)
    { mh_ping_client(clid);
    }
    
    public void clientTerminate(String clid)
    { mh_client_kill(clid);
    }

    /**
     * Nulls serversocket before closing it so the accepting thread leaves its loop, then joins
     * that thread. Each client is then closed, and dmh_close refuses the server's own id. Next the
     * server thread is stopped by clearing the_server and interrupting it. Finally the local state
     * is cleared; mh_msgs and mh_last_read become null until the next init.
     */
    public synchronized void shutdown()
    {  
       if (listener != null)
	    { if (serversocket!=null)
		      { ServerSocket ss = serversocket;
		        serversocket=null;   // first, so the accepting thread sees it end
		        try
		         { ss.close();
		           listener.join();   // the port is let go once the accepting thread has left accept()
		         }
		        catch (Exception e) {};
		      }
	      listener=null;
	    }
      Enumeration<String>  el;
      synchronized(dmh_clients)
      { el = dmh_clients.keys(); 
      }
	    while (el.hasMoreElements())
	    { dmh_close(el.nextElement());
	    }
	    Thread ts = the_server;
	    the_server=null;
	    ts.interrupt();   // wakes the server thread from its wait, so it ends
	    server_dc.state=8;
	    server_dc=null;
	    dmh_clients.remove(server_id);
	    disconnect();
	    synchronized(mhc_whenmsg)
	    { mhc_whenmsg.clear();
	    }
	    groupname = null;
	    mh_statwin_stat = "";
	    ClientID  = "";
	    mh_last_read = null;
	    mh_msgs = null;
	    mh_msgs_Qed = 0;
	    mh_msgs_out = 0;
	    mh_msgs_in  = 0;
	}
	
    /**
     * Replaces the lost-client callback and returns the previous one, which may be null.
     */
    public DmhLostClientItf setLostClient(DmhLostClientItf app)
    { DmhLostClientItf old= app_lost_client;
      app_lost_client = app;
   	  return old;
    }
    
    public DmhReceiveItf	setTraceMsg(DmhReceiveItf app)
    { DmhReceiveItf old = traceReceive;
      traceReceive   = app;
      return old;
    }
   
	@Override
	public String toString()
  	{ return("DMH Server "+group);
  	}
	
	@Override
	public String getVersion()
	{ return("1.1 {$Id: DmhServer.java,v 1.2 2006/01/17 22:40:26 builder Exp $}");
	}
	
	/**
	 * Arguments are an optional group name (default "mbx") and optional trace bits. The server
	 * watches its own "DMH" box through dmhReceive, and the started threads keep the process
	 * running after main returns.
	 */
	public static void main(String args [] )
	{ System.out.println("DmhServer [<group> [<Tracebits>]]");
	  String grp;
	  if (args.length>=1)
	     grp = args[0];
	  else  grp="mbx";
	  int tb;
	  if (args.length>=2)
	     tb = Integer.parseInt(args[1]);
	  else tb=0;
	  DmhServer server = new DmhServer();
	  server.setTraceBits(tb);
	  try 
	  { server.init(grp);
	    server.whenMsg("DMH", server);
	  } 
	  catch (Exception e)
	   { PrintWriter pw=new PrintWriter(System.out, true);
		 System.out.println("Exception in static main: "+e.toString());
		 e.printStackTrace(pw);
		}
	}
	
}
