package com.sydelix.DMH;

/**
 * DMH module 'receive' callback definition
 * 
 */

public interface DmhReceiveItf {
    public void dmhReceive(DmhClientItf client, String msgName, String mhMsg, String mqClient) throws Exception;
}
