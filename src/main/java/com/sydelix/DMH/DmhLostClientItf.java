package com.sydelix.DMH;

/**
 * DMH module 'lost client' callback definition
 * 
 */

public interface DmhLostClientItf {
    public void dmhLostClient(DmhServerItf itf, String clientName, boolean graceful);
}
