package com.sydelix.DMH;

/**
 * DMH module 'receive' callback definition
 * 
 */

public interface DmhReceiveItf {
    public void dmhReceive(DmhClientItf client, String mhMsg, String msgName, String replyName) throws Exception;
}
