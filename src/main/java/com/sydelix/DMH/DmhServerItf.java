package com.sydelix.DMH;

/**
 * DMH module server interface definition
 * 
 */

public interface DmhServerItf {
    public String init(String argv) throws Exception;
    public String init(int argc) throws Exception;
    public String [] getAliases();
    public void addAlias(String alias);
    public String lastRead(String mqClient);
    public String getMhMsgs(String  mqClient);
    public void clientDisconnect(String  mqClient);
    public String clientIdentify(String  mqClient);
    public void clientPing(String  mqClient);
    public void shutdown();
    public DmhLostClientItf setLostClient (DmhLostClientItf itf);
    public DmhReceiveItf setTraceMsg (DmhReceiveItf itf);
}
