package com.sydelix.DMH;

/**
 * Interface for specifying what happens when a timer pops
 * 
 */

public interface HisTimeoutItf
{
    public void hisTimeout(Object timer) throws Exception;
}
