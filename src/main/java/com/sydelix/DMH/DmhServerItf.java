/*
 * Declares a server contract with no behavior of its own: init by group name or port returning a
 * string, aliases, per-client disconnect, identify and ping keyed by a client name, shutdown, and
 * setters for a DmhLostClientItf and a DmhReceiveItf.
 */
package com.sydelix.DMH;

/**
 * DMH module server interface definition
 * 
 */

public interface DmhServerItf {
    public String init(String group) throws Exception;
    public String init(int port) throws Exception;
    public String [] getAliases();
    public void addAlias(String alias);
    public String lastRead(String msgName);
    public String getMhMsgs(String  msgName);
    public void clientDisconnect(String  mqClient);
    public String clientIdentify(String  mqClient);
    public void clientPing(String  mqClient);
    public void shutdown();
    public DmhLostClientItf setLostClient (DmhLostClientItf itf);
    public DmhReceiveItf setTraceMsg (DmhReceiveItf itf);
}
