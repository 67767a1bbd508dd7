package com.sydelix.DMH;

/**
 * DMH module 'lost server' callback definition
 * 
 */

public interface DmhLostServerItf {
    public void dmhLostServer(DmhClientItf itf);
}
