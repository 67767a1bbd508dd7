/*
 * Keeps one TCP connection to a DMH server and exchanges packets over it, each a token byte, a
 * length and the UTF-8 bytes of a Tcl list. init starts a listener thread that reads every packet.
 * The listener wakes a caller blocked in dp_RPC when a sync reply arrives, answers the server's
 * own requests, and hands delivered messages to the receivers in mhc_whenmsg. Receiving works by
 * sending the whole set of armed boxes with mh_clientrecv2; timedReceive and doXact arm a dmh_msg
 * and wait on it. A lost connection fails any pending call and sets state to 8.
 */
package com.sydelix.DMH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * DMH client: connects to a DmhServer over TCP and puts, receives
 * and exchanges messages through its mailboxes.
 * DmhServer extends it to serve as a client of its own mailboxes.
 */
public class DmhClient implements DmhClientItf, Runnable
{					String              groupname;      // group name given to init
					String              group;          // group of the server, host:port
					String              ClientID;       // id the server knows this client by
					Thread              listener;       // thread reading the server's packets
					int                 state;          // 0 not connected, 7 connected, 8 lost
					int                 count_in;       // messages delivered to this client
					String              id_root;        // root of temporary mailbox names
					/**
					 * Bit 8 traces async sends; bit 0x10 traces sync replies, received packets and
					 * why a connection ended.
					 */
					int                 tracebits;
	          /**
	           * Every access locks this table itself, and doXact also uses that lock for
	           * xact_count.
	           */
	          Hashtable<String,DmhReceiveItf> mhc_whenmsg = new Hashtable<String,DmhReceiveItf>();
	          dmh_client          conn;           // connection to the server
	          DmhLostServerItf    lost_server_itf = null;
	          DmhTraceItf         trace_itf       = null;
	          String              description     = " (DMH client) (java port)";
					int                 default_timeout = 30000;   // msecs
					/**
					 * Gives each temporary reply box of doXact a new number within this client.
					 */
					int                 xact_count      = 0;

	public DmhClient()
	 {
	 }

	public String init(String host, String name) throws Exception
	{ groupname = name;
	  return init(host, name_to_socket(name));
	}

	/**
	 * Only a client in state 7 is refused, so a lost or disconnected client may init again.
	 */
	public synchronized String init(String host, int port) throws Exception
	{ if (state==7)
	     throw new IOException("DMH client setup failed: dmh already initialized");
	  Socket s = new Socket(host, port);
	  s.setTcpNoDelay(true);
	  InputStream in = s.getInputStream();
	  // The greeting is read byte by byte up to its newline, so the first packet_read starts
	  // exactly at a token.
	  for (int c = in.read(); c != '\n'; c = in.read())   // "Connection accepted"
	     if (c < 0)
	        { s.close();
	          throw new IOException("DMH server closed the connection during setup");
	        }
	  conn = new dmh_client(s);
	  state = 7;
	  count_in = 0;
	  // The listener must run before the setup requests, because only it reads the replies that
	  // dp_RPC waits for.
	  listener = new Thread(this, "DMH client listener");
	  listener.start();
	  try
	   { ClientID = rpc("set dp_rpcFile");
	     group = rpc("set mh_group");
	   }
	  catch (Exception e)
	   { disconnect();
	     throw e;
	   }
	  // For example, host localhost and id localhost_3 give JC!localhost!localhost_3!, and doXact
	  // appends its counter to this.
	  id_root = "JC!"+getHostname()+"!"+ClientID+"!";
	  return group;
	}

	// a group name to its TCP port: a number is the port itself, any other
	// name maps to 10000-29999 by its characters, alike for servers and clients
	int name_to_socket(String name)
	{ try
	   { return Integer.parseInt(name.trim());
	   }
	  catch (NumberFormatException e) {};
	  // Worked example: "mbx" gives 109, then 109*31+98 = 3477, then 3477*31+120 = 107907, which
	  // is 7907 mod 20000, so the port is 17907. Taking the modulo at each step keeps sum small,
	  // so it cannot overflow.
	  int sum = 0;
	  for(int i=0; i<name.length(); i++)
	     sum = (sum*31 + name.charAt(i)) % 20000;
	  return 10000+sum;
	}

	public int groupnamePort(String name)
	{ return name_to_socket(name);
	}

	// a packet on the wire: token byte, 4 byte length, UTF-8 bytes of the data
	void packet_write(Socket s, byte token, String data) throws IOException
	{ byte [] b = data.getBytes(StandardCharsets.UTF_8);
	  // The length counts UTF-8 bytes, not chars: "Ärger" is 5 chars but 6 bytes. The whole packet
	  // is built first, so a single write sends it.
	  ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length+5);
	  DataOutputStream out = new DataOutputStream(bo);
	  out.writeByte(token);
	  out.writeInt(b.length);
	  out.write(b);
	  s.getOutputStream().write(bo.toByteArray());
	}

	/**
	 * DataInputStream does no buffering, so a fresh one per call reads no byte past this packet.
	 * readFully blocks for the whole payload and throws at end of stream.
	 */
	dmh_packet packet_read(Socket s) throws IOException
	{ DataInputStream in = new DataInputStream(s.getInputStream());
	  dmh_packet dp = new dmh_packet();
	  dp.token = in.readByte();
	  byte [] b = new byte[in.readInt()];
	  in.readFully(b);
	  dp.data = new String(b, StandardCharsets.UTF_8);
	  return dp;
	}

	// the words as one Tcl list, the form of the commands sent to the server
	static String tcl_list(String... words) throws Exception
	{ TclList l = new TclList();
	  for (String w : words)
	     l.lappend(w);
	  return l.join();
	}

	/**
	 * If the write fails, the connection is ended and the error is rethrown; no answer is ever
	 * awaited.
	 */
	void dp_RDO(String request) throws Exception
	{ check_connection();
	  dmh_client dc = conn;
	  if ((tracebits & 8)!=0)
	     trace("async send: "+request);
	  try
	   { packet_write(dc.sock, (byte) 100, request);
	   }
	  catch (IOException e)
	   { lost_server(dc, "exception during async send: "+e);
	     throw e;
	   }
	}

	/**
	 * Only one sync request may be outstanding per connection. dc.dp_rpc holds "PENDING"
	 * meanwhile, and a second caller fails at once instead of waiting. The result comes from
	 * read_packet (rc 0 for a reply, 1 for an error), from lost_server, or from the time-out
	 * below.
	 */
	tcl_result dp_RPC(String request) throws Exception
	{ check_connection();
	  dmh_client dc = conn;
	  tcl_result tr = new tcl_result();
	  synchronized(dc)
	   { if (dc.dp_rpc=="PENDING")
	        throw new Exception("error: already in sync send, new cmd="+request);
	     dc.dp_rpc="PENDING";
	   }
	  if ((tracebits & 8)!=0)
	     trace("sync write: "+request);
	  // A failed write is not rethrown: lost_server has already stored its reason with rc 1, so
	  // the wait below ends at once and returns it.
	  try
	   { packet_write(dc.sock, (byte) 101, request);
	   }
	  catch (IOException e)
	   { lost_server(dc, "packet_write exception ended RPC: "+e);
	   }
	  // On the listener thread, for example a receiver making a sync call, no other thread would
	  // read the reply, so this thread reads packets itself and handles any messages that come
	  // first.
	  if (Thread.currentThread()==listener)
	     while (dc.dp_rpc=="PENDING")
	        read_packet(dc);
	  synchronized(dc)
	   { long end = System.currentTimeMillis()+default_timeout;
	     for (long left = default_timeout; dc.dp_rpc=="PENDING" && left>0;
	          left = end-System.currentTimeMillis())
	        dc.wait(left);
	     if (dc.dp_rpc=="PENDING")
	        { dc.dp_rpc_rc = 1;
	          dc.dp_rpc = "timeout waiting for the DMH server's reply to "+request;
	        }
	     tr.rc = dc.dp_rpc_rc;
	     tr.result = dc.dp_rpc;
	     // Resetting to "" frees the connection for the next sync request.
	     dc.dp_rpc = "";
	   }
	  if ((tracebits & 0x10)!=0)
	     trace("sync reply is "+tr.result);
	  return tr;
	}

	// a sync request whose error result is thrown
	String rpc(String request) throws Exception
	{ tcl_result tr = dp_RPC(request);
	  if (tr.rc!=0)
	     throw new Exception(tr.result);
	  return tr.result;
	}

	// the listener: reads and handles the server's packets until the connection ends
	public void run()
	{ dmh_client dc = conn;
	  while (dc!=null && dc.state!=8)
	     read_packet(dc);
	}

	void read_packet(dmh_client dc)
	{ dmh_packet dp;
	  try
	   { dp = packet_read(dc.sock);
	   }
	  catch (Exception e)
	   { lost_server(dc, "DMH receiving ending after read exception: "+e);
	     return;
	   }
	  if ((tracebits & 0x10)!=0)
	     trace("received packet "+dp.token+": "+dp.data);
	  if (dp.token == 114 || dp.token == 120)   // sync reply or sync error
	   { synchronized(dc)
	      { dc.dp_rpc_rc = (dp.token == 114) ? 0 : 1;
	        dc.dp_rpc    = dp.data;
	        dc.notifyAll();
	      }
	     return;
	   }
	  try
	   { TclList l = new TclList(dp.data);
	     // A sync request from the server always gets an answer, hostname:description or an error,
	     // so the server's call does not stay waiting.
	     if (dp.token == 101)   // sync request: only mh_client_id asks one
	        { if (dp.data.indexOf("dp_hostname")>=0)
	             packet_write(dc.sock, (byte) 114, getHostname()+":"+getDescription());
	          else packet_write(dc.sock, (byte) 120, "invalid command name \""+l.lindex(0)+"\"");
	        }
	     else if (dp.data.equals("dp_CloseRPCFile"))
	        lost_server(dc, "connection closed by the DMH server");
	     else if (dp.data.equals("exit") || dp.data.equals("after 1 exit"))
	        { disconnect();
	          // The exit command ends the whole process after disconnecting.
	          System.exit(0);
	        }
	     else if (l.lindex(0).equals("mhc_inbound_msg"))
	        { TclList msg = new TclList(l.lindex(1));
	          // The counter is raised before delivery, so a receive request sent from the receiver
	          // already carries the new count.
	          count_in++;
	          inbound_msg(msg.lindex(0), msg.lindex(1), msg.lindex(2));
	        }
	   }
	  catch (Exception e)
	   { bgerror(e, "during processing of received message");
	   }
	}

	// ends the connection; the lost server handler runs unless disconnect() ended it
	void lost_server(dmh_client dc, String why)
	{ synchronized(dc)
	   { if (dc.state == 8)
	        return;
	     // The state check makes the teardown run once per connection; a later call returns here.
	     dc.state = 8;
	     try { dc.sock.close(); } catch (Exception e) {};
	     dc.dp_rpc_rc = 1;
	     dc.dp_rpc    = why;
	     dc.notifyAll();
	   }
	  // disconnect clears conn first, so for a connection it ended, the client state and the
	  // handler are left alone.
	  if (conn != dc)
	     return;
	  state = 8;
	  if ((tracebits & 0x10)!=0)
	     trace(why);
	  if (lost_server_itf != null)
	     lost_server_itf.dmhLostServer(this);
	}

	public void disconnect()
	{ dmh_client dc = conn;
	  // Clearing conn first makes lost_server skip the handler, and the listener's read error
	  // after the close then returns quietly.
	  conn  = null;
	  state = 0;
	  if (dc == null)
	     return;
	  try
	   { packet_write(dc.sock, (byte) 100, "dp_CloseRPCFile");
	   }
	  catch (IOException e) {};
	  lost_server(dc, "disconnected");
	}

	void check_connection() throws Exception
	{ if (state!=7 || conn==null)
	     throw new Exception("No DMH server connection");
	}

	/**
	 * The first char must be a letter, a digit or _, and later chars may also be - ! : . or @. So
	 * "9-b!c:d.e" passes, while "-a", "a b" and null fail.
	 */
	void check_boxname(String box) throws Exception
	{ if (box==null || !box.matches("[\\p{L}\\p{Nd}_][\\p{L}\\p{Nd}_\\-!:.@]*"))
	     throw new Exception("\""+box+"\" is not a proper DMH mailbox name.");
	}

	// the names whose messages the server discards
	boolean boxname_is_null(String box)
	{ return box==null || box.equals("") || box.equals("{}") || box.equals("NULL")
	      || box.startsWith("NULL@") || box.startsWith("@");
	}

	void trace(String s)
	{ if (trace_itf != null)
	     trace_itf.dmhTrace(this, s);
	  else System.out.println(s);
	}

	void bgerror(Exception e, String where)
	{ trace("DMH background error: "+e+" "+where);
	}

	// hands a delivered message to the receiver armed for its box
	void inbound_msg(String box, String data, String replyto)
	{ DmhReceiveItf itf;
	  // The lookup holds the lock, but the receiver runs outside it, so it can arm, disarm or make
	  // sync calls. Its exceptions are only traced.
	  synchronized(mhc_whenmsg)
	   { itf = mhc_whenmsg.get(box);
	   }
	  if (itf == null)
	   { trace("no receiver armed for "+box+", message discarded");
	     return;
	   }
	  try
	   { itf.dmhReceive(this, data, box, replyto);
	   }
	  catch (Exception e)
	   { bgerror(e, "in the receiver for "+box);
	   }
	}

	String whenmsg_boxes() throws Exception
	{ synchronized(mhc_whenmsg)
	   { return tcl_list(mhc_whenmsg.keySet().toArray(new String[0]));
	   }
	}

	// asks the server for the next message of any armed box
	void refresh_receive() throws Exception
	{ dp_RDO(tcl_list("mh_clientrecv2", whenmsg_boxes(), Integer.toString(count_in)));
	}

	/**
	 * Arming a box again replaces its receiver. Each arm sends the full set of boxes again.
	 */
	public void whenMsg(String box, DmhReceiveItf itf) throws Exception
	{ check_connection();
	  check_boxname(box);
	  synchronized(mhc_whenmsg)
	   { mhc_whenmsg.put(box, itf);
	   }
	  refresh_receive();
	}

	public void whenMsgAgain() throws Exception
	{ refresh_receive();
	}

	public String [][] whenMsgDump()
	{ synchronized(mhc_whenmsg)
	   { String [][] d = new String[mhc_whenmsg.size()][];
	     int i = 0;
	     for (String box : mhc_whenmsg.keySet())
	        d[i++] = new String[] { box, mhc_whenmsg.get(box).toString() };
	     return d;
	   }
	}

	/**
	 * The box is dropped here first, so a message already on its way finds no receiver and
	 * inbound_msg discards it.
	 */
	public void disarm(String box) throws Exception
	{ synchronized(mhc_whenmsg)
	   { mhc_whenmsg.remove(box);
	   }
	  dp_RDO(tcl_list("mh_clientunreceive", box));
	}

	public void disarm() throws Exception
	{ String boxes = whenmsg_boxes();
	  synchronized(mhc_whenmsg)
	   { mhc_whenmsg.clear();
	   }
	  dp_RDO(tcl_list("mh_clientunreceive", boxes));
	}

	public void flush(String box) throws Exception
	{ check_connection();
	  check_boxname(box);
	  dp_RDO(tcl_list("mh_box_flush", box));
	}

	public void close(String box) throws Exception
	{ check_connection();
	  check_boxname(box);
	  synchronized(mhc_whenmsg)
	   { mhc_whenmsg.remove(box);
	   }
	  dp_RDO(tcl_list("mbx", "close", box));
	}

	// messages received, delivered and waiting in box
	public int [] count(String box) throws Exception
	{ String [] c = new TclList(rpc(tcl_list("mbx", "count", box))).split();
	  // The three numbers come in the order received, delivered, waiting, for example {2, 0, 2}
	  // after two puts to a new box.
	  return new int[] { Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]) };
	}

	public void put(String box, String data) throws Exception
	{ check_connection();
	  // A put to a null name sends nothing and returns, before the name check that would reject
	  // "".
	  if (boxname_is_null(box))
	     return;
	  check_boxname(box);
	  dp_RDO(tcl_list("mbx", "put", box, data));
	}

	public void putr(String box, String reply, String data) throws Exception
	{ check_connection();
	  if (boxname_is_null(box))
	     return;
	  check_boxname(box);
	  // With a null reply box, the message goes out as a plain put.
	  if (boxname_is_null(reply))
	     { dp_RDO(tcl_list("mbx", "put", box, data));
	       return;
	     }
	  check_boxname(reply);
	  dp_RDO(tcl_list("mbx", "putr", box, reply, data));
	}

	// waits up to timeout msecs for the message dm is armed for on box, then
	// leaves box unarmed; false after a time-out
	boolean wait_msg(String box, dmh_msg dm, int timeout) throws Exception
	{ long end = System.currentTimeMillis()+timeout;
	  synchronized(dm)
	   { for (long left = timeout; dm.dest==null && left>0; left = end-System.currentTimeMillis())
	        dm.wait(left);
	   }
	  // On time-out the box is also unarmed at the server.
	  if (dm.dest==null)
	     { disarm(box);
	       return false;
	     }
	  synchronized(mhc_whenmsg)
	   { mhc_whenmsg.remove(box);
	     if (mhc_whenmsg.isEmpty())
	        return true;
	   }
	  refresh_receive();   // the delivery ended the other boxes' receive too
	  return true;
	}

	public String timedReceive(String box, int timeout) throws Exception
	{ dmh_msg dm = new dmh_msg();
	  whenMsg(box, dm);
	  if (!wait_msg(box, dm, timeout))
	     throw new Exception("timeout: no message in "+box+" within "+timeout+" ms");
	  return dm.msg;
	}

	public String doXact(String box, String data) throws Exception
	{ return doXact(box, data, "", default_timeout);
	}

	public String doXact(String box, String data, int timeout) throws Exception
	{ return doXact(box, data, "", timeout);
	}

	public String doXact(String box, String data, String reply) throws Exception
	{ return doXact(box, data, reply, default_timeout);
	}

	// puts data to box and waits for the answer in reply, or in a
	// temporary box when reply is a null name
	public String doXact(String box, String data, String reply, int timeout) throws Exception
	{ boolean tmp = boxname_is_null(reply);
	  if (tmp)
	     synchronized(mhc_whenmsg)
	      { reply = id_root+(++xact_count);
	      }
	  dmh_msg dm = new dmh_msg();
	  // The reply box is armed before the request goes out, so the answer cannot come before its
	  // receiver exists.
	  whenMsg(reply, dm);
	  putr(box, reply, data);
	  boolean got = wait_msg(reply, dm, timeout);
	  if (tmp)
	     { String cleanup = "mh_clientunreceive "+reply+" ; mh_box_flush "+reply+" ; mbx close "+reply;
	       try
	        { dp_RDO(got ? cleanup : "after "+timeout+" {"+cleanup+"}");
	        }
	       catch (Exception e)   // the connection ended after the reply
	        { bgerror(e, "removing temporary box "+reply);
	        }
	     }
	  if (!got)
	     throw new Exception("timeout: no reply from "+box+" within "+timeout+" ms");
	  return dm.msg;
	}

	public String serverStatus() throws Exception
	{ return rpc(tcl_list("mh_server_status", ClientID));
	}

	public DmhLostServerItf setLostServer(DmhLostServerItf itf)
	{ DmhLostServerItf old = lost_server_itf;
	  lost_server_itf = itf;
	  return old;
	}

	public DmhTraceItf setTrace(DmhTraceItf itf)
	{ DmhTraceItf old = trace_itf;
	  trace_itf = itf;
	  return old;
	}

	public String getHostname()
	{ return (new Hostname()).toString();
	}

	public String getProduct()
	{ return "DMH";
	}

	public String getVersion()
	{ return "1.1";
	}

	public String getMhGroup()
	{ return group;
	}

	public String getClientID()
	{ return ClientID;
	}

	public int setDefaultTimeout(int msecs) throws Exception
	{ if (msecs <= 0)
	     throw new Exception("timeout must be positive: "+msecs);
	  int old = default_timeout;
	  default_timeout = msecs;
	  return old;
	}

	public int getDefaultTimeout()
	{ return default_timeout;
	}

	public void setDescription(String desc)
	{ description = desc;
	}

	public String getDescription()
	{ return description;
	}

	public int getState()
	{ return state;
	}

	public int setTraceBits(int bits)
	{ int old = tracebits;
	  tracebits = bits;
	  return old;
	}

	public int getTraceBits()
	{ return tracebits;
	}
}
