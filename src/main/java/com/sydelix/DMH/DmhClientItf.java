/*
 * Declares a client contract with no behavior of its own. Two init overloads take a host plus
 * either a group name or a port and return a string. put and putr send message text under a name,
 * and putr adds a reply name. whenMsg ties a message name to a DmhReceiveItf. The doXact overloads
 * take a message name and text, with an optional reply name and timeout.
 */
package com.sydelix.DMH;

/**
 * client interface definition
 * 
 */

public interface DmhClientItf {
    public String init(String mhHost, String mhGroup) throws Exception;
    public String init(String mhHost, int mhPort) throws Exception;
    public void put(String msgname, String mhMsg) throws Exception;
    public void putr(String msgname, String replyName, String mhMsg) throws Exception;
    /**
     * The DmhReceiveItf handed in receives, by its own signature, a DmhClientItf, the message
     * text, the message name and a reply name.
     */
    public void whenMsg(String msgname, DmhReceiveItf itf)throws Exception;
    public String [][] whenMsgDump();
    public void whenMsgAgain() throws Exception;
    public void disarm(String msg) throws Exception;
    public void disarm() throws Exception;
    public void flush(String msgname) throws Exception;
    public void close(String msgname) throws Exception;
    public int [] count(String msg) throws Exception;
    public void disconnect();
    public int groupnamePort(String groupname);
    public DmhLostServerItf setLostServer (DmhLostServerItf itf);
    public DmhTraceItf setTrace (DmhTraceItf itf);
    public String getHostname();
    public String getProduct();
    public String getVersion();
    public String getMhGroup();
    public String timedReceive(String msg, int timeout) throws Exception;
    public String doXact( String msg,  String mhMsg) throws Exception;
    public String doXact( String msg,  String mhMsg,  int timeout) throws Exception;
    public String doXact( String msg,  String mhMsg,  String reply) throws Exception;
    public String doXact( String msg,  String mhMsg,  String reply,int timeout) throws Exception ;
    public String getClientID();
    public int setDefaultTimeout(int msecs) throws Exception;
    public int getDefaultTimeout();
    public void setDescription(String desc);
    public String getDescription();
    public int getState();
    public int setTraceBits(int bits);
    public int getTraceBits();
    public String serverStatus() throws Exception;
}
